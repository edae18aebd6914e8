/*
 * Receives UDP datagrams on one port in a daemon thread and hands each one to a UdpProcessor. The
 * thread is built in the constructor but runs only after start, which clears finished first
 * because run reads it as the loop condition. stop sets finished again. The socket timeout keeps
 * receive from blocking forever, so the loop sees a stop request within about one timeout period.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.linkserver.plugin.context.netflow.interfaces.UdpProcessor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

final class UdpListener implements Runnable
{
  private UdpProcessor processor;
  private Thread thread;
  /**
   * Null until start; it is also set to true when the socket cannot be opened, which ends run at
   * once.
   */
  private Boolean finished = null;
  private final int port;
  private final long timeout;
  private byte[] buffer;
  private final int bufferSizeInt;


  public UdpListener(int portInt, long timeoutMillisecondsLong, UdpProcessor aUdpProcessor, int bufferSizeInt)
  {
    this(portInt, timeoutMillisecondsLong, bufferSizeInt);
    setProcessor(aUdpProcessor);
  }
  

  public UdpListener(int portInt, long timeoutMillisecondsLong, int bufferSizeInt)
  {
    this.port = portInt;
    this.bufferSizeInt = bufferSizeInt;
    this.timeout = timeoutMillisecondsLong;

    createThread();
  }

  public void setProcessor(UdpProcessor aUdpProcessor)
  {
    this.processor = aUdpProcessor;
  }

  private void createThread()
  {
    thread = new Thread(null, this, "UDP port " + port + " listener");
    thread.setPriority(Thread.MAX_PRIORITY);
    thread.setDaemon(true);
  }

  @Override
  public void run()
  {
    DatagramSocket socket = null;
    try
    {
      socket = new DatagramSocket(port);
    }
    catch (Exception ex)
    {
      NetFlowContextPlugin.LOGGER.error("NetFlow unable to create UDP socket at port " + port + ": " + ex.getMessage(), ex);
      finished = true;
      return;
    }

    // main loop
    while (! finished)
    {
      // A fresh buffer per datagram, because the processor may keep the packet after receive
      // returns, and a shared array would be overwritten by the next datagram.
      buffer = new byte [bufferSizeInt];
      DatagramPacket p = new DatagramPacket(buffer, buffer.length);

      try
      {
        // A timeout throws an IOException subclass, which sends the loop back to recheck finished.
        socket.setSoTimeout((int) timeout);
        socket.receive(p);
      }
      catch (IOException ex)
      {
        // no packets
        continue;
      }
      // Without a processor, received datagrams are dropped.
      if (processor != null)
      {
        processor.process(p);
      }
    }
    socket.close();
  }

  public void start()
  {
    finished = false;
    thread.start();
  }

  public Thread getThread()
  {
    return thread;
  }

  public void stop()
  {
    finished = true;
    thread.interrupt();
  }
}
