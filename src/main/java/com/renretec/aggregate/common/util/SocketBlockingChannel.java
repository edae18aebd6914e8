/*
 * Adds nothing to BlockingChannel: both constructors pass straight through, so any IOException
 * from the socket constructor comes from there.
 */
package com.renretec.aggregate.common.util;

import java.io.IOException;
import java.net.Socket;

/**
 * The blocking channel of a client connection. Made without a socket it is not connected: it is
 * closed from the start, for controllers that are driven directly (as tests do).
 */
public class SocketBlockingChannel extends BlockingChannel
{
  public SocketBlockingChannel()
  {
    super();
  }
  
  public SocketBlockingChannel(Socket socket) throws IOException
  {
    super(socket);
  }
}
