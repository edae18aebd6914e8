/*
 * Wraps application bytes into SSL records with the SSLEngine and writes them to the socket
 * channel, and unwraps records read back into appIn for callers. netIn, appIn and netOut carry
 * partial records, unread plaintext and unsent records between calls. runHandshake() produces
 * handshake messages whenever a read or write reports that the engine needs them, and a write that
 * leaves the engine waiting on the peer reads until the handshake is done. read, write and close
 * are synchronized, so only one runs at a time per object.
 */
package com.renretec.aggregate.common.util;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

/**
 * A byte channel that runs SSL over a socket channel, blocking or not. The handshake happens on
 * the first reads and writes. In non-blocking mode a read gives 0 while no whole record has come;
 * a write always sends all it takes.
 */
public class SslByteChannel implements ByteChannel
{
  private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);
  /**
   * The number of milliseconds to sleep when a non-blocking channel takes or gives nothing.
   */
  private static final long WAIT_PERIOD = 5;
  
  private final SocketChannel channel;
  private final SSLEngine engine;
  
  // All three buffers stay in write mode between calls
  private ByteBuffer netIn;
  /**
   * Holds decrypted bytes not yet handed out; read() serves them before touching the channel
   * again.
   */
  private ByteBuffer appIn;
  private ByteBuffer netOut;
  
  // Set once the first read or write has touched the engine
  private boolean started;
  
  public SslByteChannel(SocketChannel channel, SSLEngine engine)
  {
    this.channel = channel;
    this.engine = engine;
    // The network buffers are sized for one record, and the application buffer for one record's
    // content; each may grow later through enlarge().
    netIn = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
    appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
    netOut = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
  }
  
  @Override
  public synchronized int read(ByteBuffer dst) throws IOException
  {
    if (!channel.isOpen())
    {
      throw new ClosedChannelException();
    }
    
    // Returns -1 only if nothing was buffered, the stream ended and fill() left nothing either;
    // when nothing is available yet, it goes on and returns 0.
    if (appIn.position() == 0 && fill() < 0 && appIn.position() == 0)
    {
      return -1;
    }
    
    appIn.flip();
    int n = Math.min(appIn.remaining(), dst.remaining());
    for (int i = 0; i < n; i++)
    {
      dst.put(appIn.get());
    }
    appIn.compact();
    return n;
  }
  
  /**
   * Reads and unwraps records until application data comes, nothing more can be read now (0) or
   * the stream ends (-1).
   */
  private int fill() throws IOException
  {
    if (!started)
    {
      started = true;
      // A client must start the handshake itself; a server engine starts it when the peer's first
      // record is unwrapped.
      if (engine.getUseClientMode() && engine.getHandshakeStatus() == HandshakeStatus.NOT_HANDSHAKING)
      {
        engine.beginHandshake();
        runHandshake(engine.getHandshakeStatus());
      }
    }
    
    while (true)
    {
      if (netIn.position() == 0)
      {
        // Reads only when nothing is left to unwrap; 0 (non-blocking, nothing arrived) and -1 (end
        // of stream) go straight back to the caller.
        int n = channel.read(netIn);
        if (n <= 0)
        {
          return n;
        }
      }
      
      netIn.flip();
      SSLEngineResult res = engine.unwrap(netIn, appIn);
      netIn.compact();
      
      HandshakeStatus hs = runHandshake(res.getHandshakeStatus());
      
      switch (res.getStatus())
      {
        case OK:
          if (appIn.position() > 0)
          {
            return appIn.position();
          }
          // Nothing was consumed and no handshake unwrap is pending, so more bytes must come from
          // the channel before another unwrap can progress.
          if (res.bytesConsumed() == 0 && hs != HandshakeStatus.NEED_UNWRAP)
          {
            int n = channel.read(netIn);
            if (n <= 0)
            {
              return n;
            }
          }
          break;
        
        case BUFFER_UNDERFLOW:
          // A partial record that fills netIn needs a larger buffer before the rest of it can be
          // read.
          if (netIn.position() == netIn.capacity())
          {
            netIn = enlarge(netIn, engine.getSession().getPacketBufferSize());
          }
          int n = channel.read(netIn);
          if (n <= 0)
          {
            return n;
          }
          break;
        
        case BUFFER_OVERFLOW:
          // enlarge() keeps the bytes already in appIn, and the same record, still in netIn, is
          // unwrapped again.
          appIn = enlarge(appIn, engine.getSession().getApplicationBufferSize());
          break;
        
        case CLOSED:
        default:
          return -1;
      }
    }
  }
  
  @Override
  public synchronized int write(ByteBuffer src) throws IOException
  {
    if (!channel.isOpen())
    {
      throw new ClosedChannelException();
    }
    
    // Marks the engine as used so that a later fill() does not begin a second handshake; wrap()
    // starts the first one by itself.
    started = true;
    int written = 0;
    
    do
    {
      SSLEngineResult res = engine.wrap(src, netOut);
      // Counts plaintext taken from src, not bytes sent; during the handshake a wrap may consume
      // nothing, and the loop goes on.
      written += res.bytesConsumed();
      
      switch (res.getStatus())
      {
        case OK:
          flush();
          if (runHandshake(res.getHandshakeStatus()) == HandshakeStatus.NEED_UNWRAP)
          {
            // Blocks, pausing between attempts, until the peer's handshake messages are in, so the
            // loop can go on wrapping src.
            completeHandshake();
          }
          break;
        
        case BUFFER_OVERFLOW:
          if (netOut.position() > 0)
          {
            flush();
          }
          else
          {
            netOut = enlarge(netOut, engine.getSession().getPacketBufferSize());
          }
          break;
        
        default:
          throw new ClosedChannelException();
      }
    }
    while (src.hasRemaining());
    
    return written;
  }
  
  /**
   * Reads until the peer's part of the handshake is in; application data that comes meanwhile is
   * kept for the next read.
   */
  private void completeHandshake() throws IOException
  {
    while (engine.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP)
    {
      int n = fill();
      if (n < 0)
      {
        throw new EOFException("Connection closed during SSL handshake");
      }
      if (n == 0)
      {
        // Zero means a non-blocking channel had nothing yet, so it waits WAIT_PERIOD and reads
        // again.
        pause();
      }
    }
  }
  
  /**
   * Drives the engine until it needs the peer's data or is done, and returns that status for the
   * caller to act on; it never reads the channel itself.
   */
  private HandshakeStatus runHandshake(HandshakeStatus hs) throws IOException
  {
    while (true)
    {
      switch (hs)
      {
        case NEED_TASK:
          Runnable task;
          while ((task = engine.getDelegatedTask()) != null)
          {
            task.run();
          }
          hs = engine.getHandshakeStatus();
          break;
        
        case NEED_WRAP:
          SSLEngineResult res = engine.wrap(EMPTY, netOut);
          if (res.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
          {
            if (netOut.position() > 0)
            {
              flush();
            }
            else
            {
              netOut = enlarge(netOut, engine.getSession().getPacketBufferSize());
            }
            break;
          }
          flush();
          if (res.getStatus() == SSLEngineResult.Status.CLOSED)
          {
            return res.getHandshakeStatus();
          }
          hs = res.getHandshakeStatus();
          break;
        
        default:
          return hs;
      }
    }
  }
  
  private void flush() throws IOException
  {
    netOut.flip();
    while (netOut.hasRemaining())
    {
      // A non-blocking channel may take nothing while its send buffer is full; pausing and
      // retrying makes flush() send everything before it returns.
      if (channel.write(netOut) == 0)
      {
        pause();
      }
    }
    netOut.clear();
  }
  
  private static void pause() throws IOException
  {
    try
    {
      Thread.sleep(WAIT_PERIOD);
    }
    catch (InterruptedException ex)
    {
      Thread.currentThread().interrupt();
      throw new IOException("Interrupted", ex);
    }
  }
  
  private static ByteBuffer enlarge(ByteBuffer buffer, int extra)
  {
    // E.g. a buffer of capacity 100 holding 60 bytes, with extra 50, becomes capacity 150 with the
    // 60 bytes at the front and position 60; the old buffer is left flipped and must be dropped.
    ByteBuffer res = ByteBuffer.allocate(buffer.capacity() + extra);
    buffer.flip();
    res.put(buffer);
    return res;
  }
  
  @Override
  public boolean isOpen()
  {
    return channel.isOpen();
  }
  
  @Override
  public synchronized void close() throws IOException
  {
    try
    {
      engine.closeOutbound();
      // Sends the closing record; a wrap that produces nothing ends the loop, and the peer's reply
      // is not awaited.
      while (channel.isOpen() && !engine.isOutboundDone())
      {
        SSLEngineResult res = engine.wrap(EMPTY, netOut);
        flush();
        if (res.bytesProduced() == 0)
        {
          break;
        }
      }
    }
    catch (IOException ex)
    {
      // The peer may be gone already
    }
    finally
    {
      channel.close();
    }
  }
}
