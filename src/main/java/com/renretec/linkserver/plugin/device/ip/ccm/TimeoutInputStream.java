/*
 * Wraps a blocking InputStream so callers can wait a limited time for each byte. On the first
 * read, a daemon thread starts and copies every byte, then an end marker or the IOException, into
 * an unbounded queue; read() polls that queue with the timeout. A TimeoutException leaves the
 * queue as it is, so a later read still gets the bytes that arrive afterwards.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Reads a stream byte by byte, giving up with a TimeoutException when no byte arrives within the
 * timeout (milliseconds). A daemon thread reads the underlying stream ahead, so a blocking stream
 * (a socket, an SSH channel) never blocks the caller longer than the timeout.
 */
public class TimeoutInputStream
{
  /**
   * Sentinel put on the queue at end of stream; it is compared by identity.
   */
  private static final Object EOF = new Object();
  
  private final InputStream in;
  private final long timeout;
  private final BlockingQueue<Object> buffer = new LinkedBlockingQueue<Object>();
  
  private Thread reader;
  /**
   * Once set, by end of stream, a failure or close, read returns -1 at once without touching the
   * queue.
   */
  private boolean finished;
  
  public TimeoutInputStream(InputStream in, long timeout)
  {
    this.in = in;
    this.timeout = timeout;
  }
  
  /**
   * The next byte (0 to 255), or -1 at the end of the stream.
   */
  public synchronized int read() throws IOException, TimeoutException
  {
    if (finished)
    {
      return -1;
    }
    
    startReader();
    
    Object next;
    try
    {
      // A timeout of zero or less waits with no limit; poll returns null when the time runs out.
      next = timeout > 0 ? buffer.poll(timeout, TimeUnit.MILLISECONDS) : buffer.take();
    }
    catch (InterruptedException ex)
    {
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted while reading", ex);
    }
    
    if (next == null)
    {
      throw new TimeoutException("No data received within " + timeout + " ms");
    }
    
    if (next == EOF)
    {
      finished = true;
      return -1;
    }
    
    if (next instanceof IOException)
    {
      finished = true;
      // The reader thread's IOException is rethrown on the caller's thread.
      throw (IOException) next;
    }
    
    return (Integer) next;
  }
  
  private void startReader()
  {
    if (reader != null)
    {
      return;
    }
    
    reader = new Thread("Timeout input stream reader")
    {
      @Override
      public void run()
      {
        try
        {
          byte[] chunk = new byte[1024];
          int count;
          while ((count = in.read(chunk)) != -1)
          {
            for (int i = 0; i < count; i++)
            {
              // Masking turns the signed byte into 0 to 255; for example byte -1 becomes 255, so
              // -1 is never a data value.
              buffer.add(chunk[i] & 0xFF);
            }
          }
          buffer.add(EOF);
        }
        catch (IOException ex)
        {
          buffer.add(ex);
        }
      }
    };
    // Daemon, so a reader blocked on a silent stream does not keep the JVM alive.
    reader.setDaemon(true);
    reader.start();
  }
  
  public void close() throws IOException
  {
    finished = true;
    in.close();
  }
}
