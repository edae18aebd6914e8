/*
 * Adapts a socket's blocking streams to the NIO ByteChannel interface by copying through temporary
 * byte arrays. The open flag, cleared by close(), gates reads and writes, and isOpen() also checks
 * the socket itself.
 */
package com.renretec.aggregate.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;

/**
 * A byte channel over the streams of a socket (plain or SSL). Reads block until some data comes
 * and give -1 at the end of the stream; a read timeout of the socket ends a read with the
 * SocketTimeoutException.
 */
public class BlockingChannel implements ByteChannel
{
  private Socket socket;
  private InputStream input;
  private OutputStream output;
  private volatile boolean open;
  
  /**
   * Leaves every field null and open false, so isOpen() reports false and reads and writes throw
   * ClosedChannelException.
   */
  protected BlockingChannel()
  {
  }
  
  public BlockingChannel(Socket socket) throws IOException
  {
    this.socket = socket;
    this.input = socket.getInputStream();
    this.output = socket.getOutputStream();
    this.open = true;
  }
  
  public Socket getSocket()
  {
    return socket;
  }
  
  @Override
  public int read(ByteBuffer dst) throws IOException
  {
    if (!open)
    {
      throw new ClosedChannelException();
    }
    
    if (!dst.hasRemaining())
    {
      return 0;
    }
    
    // Reads at most the buffer's remaining space. InputStream.read blocks until at least one byte
    // arrives and returns -1 at the end of the stream, in which case nothing is put into dst.
    byte[] buf = new byte[dst.remaining()];
    int n = input.read(buf);
    if (n > 0)
    {
      dst.put(buf, 0, n);
    }
    return n;
  }
  
  @Override
  public int write(ByteBuffer src) throws IOException
  {
    if (!open)
    {
      throw new ClosedChannelException();
    }
    
    int n = src.remaining();
    byte[] buf = new byte[n];
    src.get(buf);
    output.write(buf);
    // Flushes on every write, so the bytes are handed to the socket before the call returns and
    // the full remaining count is reported.
    output.flush();
    return n;
  }
  
  @Override
  public boolean isOpen()
  {
    return open && socket != null && !socket.isClosed();
  }
  
  @Override
  public void close() throws IOException
  {
    // The flag is cleared before the socket is closed, so later calls fail even if close() throws.
    open = false;
    if (socket != null && !socket.isClosed())
    {
      socket.close();
    }
  }
}
