/*
 * Opens client sockets with a connect timeout, and reads whatever a peer has sent within a time
 * limit, polling every POLL_PERIOD milliseconds.
 */
package com.renretec.aggregate.common.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketHelper
{
  private static final long POLL_PERIOD = 10;
  
  /**
   * A socket connected to the host and port, waiting at most timeout milliseconds for the
   * connection.
   */
  public static Socket createSocket(String host, int port, long timeout) throws IOException
  {
    Socket socket = new Socket();
    try
    {
      // The timeout is clamped to 0..Integer.MAX_VALUE, and Socket.connect takes 0 as no limit, so
      // a timeout of 0 or below waits indefinitely.
      socket.connect(new InetSocketAddress(host, port), (int) Math.min(Math.max(timeout, 0), Integer.MAX_VALUE));
      return socket;
    }
    catch (IOException ex)
    {
      // Closes the unconnected socket so that a failed attempt leaves nothing open.
      socket.close();
      throw ex;
    }
  }
  
  /**
   * What the peer sent: waits at most timeout milliseconds for the first characters, then reads
   * everything that is ready. Gives an empty text if nothing came in time.
   */
  public static String readSocketInput(BufferedReader reader, int timeout) throws IOException
  {
    // A timeout of 0 returns "" at once unless data is already ready; a timeout of 100 allows
    // about ten 10 ms polls.
    long deadline = System.currentTimeMillis() + timeout;
    
    while (!reader.ready())
    {
      if (System.currentTimeMillis() >= deadline)
      {
        return "";
      }
      
      try
      {
        Thread.sleep(POLL_PERIOD);
      }
      catch (InterruptedException ex)
      {
        Thread.currentThread().interrupt();
        throw new IOException("Interrupted while waiting for data", ex);
      }
    }
    
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[1024];
    // Stops the moment nothing is ready, so text arriving later is left for the next call.
    while (reader.ready())
    {
      int n = reader.read(buf);
      if (n < 0)
      {
        break;
      }
      sb.append(buf, 0, n);
    }
    return sb.toString();
  }
}
