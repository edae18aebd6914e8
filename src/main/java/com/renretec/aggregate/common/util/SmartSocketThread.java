/*
 * Gives a thread managed by a ThreadManager ownership of one socket; shutdown() runs the thread's
 * own shutdown first and then closes the socket.
 */
package com.renretec.aggregate.common.util;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import org.apache.log4j.Logger;

/**
 * A connection thread that owns its socket: prepareSocket() makes it ready (keep-alive, and the
 * handshake of an SSL socket) and shutdown() closes it.
 */
public class SmartSocketThread extends AggreGateThread
{
  private final Socket socket;
  
  public SmartSocketThread(ThreadManager threadManager, Socket socket)
  {
    super(threadManager);
    this.socket = socket;
  }
  
  public Socket getSocket()
  {
    return socket;
  }
  
  public void prepareSocket() throws IOException
  {
    socket.setKeepAlive(true);
    // Disables Nagle's algorithm so small writes go out at once.
    socket.setTcpNoDelay(true);
    
    // The handshake blocks until done and throws if it fails.
    if (socket instanceof SSLSocket)
    {
      ((SSLSocket) socket).startHandshake();
    }
  }
  
  @Override
  public void shutdown()
  {
    super.shutdown();
    
    try
    {
      if (!socket.isClosed())
      {
        socket.close();
      }
    }
    catch (IOException ex)
    {
      // A failed close is only logged, so shutdown() does not throw for it.
      Logger.getLogger("ag.clients").debug("Error closing socket: " + ex.getMessage(), ex);
    }
  }
}
