/*
 * Turns the bytes read from a channel into commands, one byte at a time, keeping state between
 * calls so that a command may span several reads. Bytes go into a fixed 4096-byte buffer that
 * stays in read mode between calls. processByte collects content through the inherited addData. At
 * an end marker, finish() lets the subclass build the command and then clears the collected data.
 * started and endCharSeen carry the framing state across calls, and reset() clears them.
 */
package com.renretec.aggregate.common.communication;

import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

/**
 * Reads commands framed by a start byte (optional) and one or two end bytes. Bytes before a start
 * byte are dropped, and a new start byte restarts the command. With needBoth, a command ends only
 * at endChar followed by endChar2; otherwise either end byte ends it.
 */
public abstract class SimpleCommandParser<C extends Command> extends AbstractCommandParser<C>
{
  private static final int BUFFER_SIZE = 4096;
  
  private final ReadableByteChannel channel;
  private final Byte startChar;
  private final Byte endChar;
  private final Byte endChar2;
  private final boolean needBoth;
  
  private final ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
  
  private boolean started;
  private boolean endCharSeen;
  
  public SimpleCommandParser(ReadableByteChannel channel, Byte startChar, Byte endChar)
  {
    this(channel, startChar, endChar, null, false);
  }
  
  public SimpleCommandParser(ReadableByteChannel channel, Byte startChar, Byte endChar, Byte endChar2, boolean needBoth)
  {
    this.channel = channel;
    this.startChar = startChar;
    this.endChar = endChar;
    this.endChar2 = endChar2;
    // needBoth is dropped when there is no second end byte, so a parser given needBoth without
    // endChar2 ends commands on endChar alone.
    this.needBoth = needBoth && endChar2 != null;
    // Flipping the empty buffer leaves nothing remaining, so the first readCommand() goes straight
    // to reading the channel.
    buffer.flip();
  }
  
  /**
   * Builds the command from getData(); implementations call clearCommand() once they have the
   * bytes.
   */
  protected abstract C createCommandFromBufferContent() throws SyntaxErrorException;
  
  public C readCommand() throws IOException, DisconnectionException, SyntaxErrorException
  {
    while (true)
    {
      while (buffer.hasRemaining())
      {
        // Bytes after a completed command stay in the buffer and are parsed by the next call.
        C cmd = processByte(buffer.get());
        
        if (cmd != null)
        {
          return cmd;
        }
      }
      
      buffer.clear();
      int read;
      
      try
      {
        read = channel.read(buffer);
      }
      finally
      {
        // Also after a read timeout, so that no stale bytes are taken as new
        buffer.flip();
      }
      
      if (read == -1)
      {
        throw new DisconnectionException("Connection closed by peer");
      }
      
      if (read == 0)
      {
        // Nothing was read: this call returns null and keeps the partial command for the next
        // call.
        return null;
      }
    }
  }
  
  private C processByte(byte b) throws SyntaxErrorException
  {
    if (startChar != null && b == startChar.byteValue())
    {
      clearCommand();
      started = true;
      endCharSeen = false;
      return null;
    }
    
    if (startChar != null && !started)
    {
      return null;
    }
    
    if (needBoth)
    {
      // Example with endChar X and endChar2 Y: input aXb stores a, holds back X, then on b adds
      // the X and then b, giving aXb; input aXY finishes the command with content a.
      if (endCharSeen)
      {
        endCharSeen = false;
        
        if (b == endChar2.byteValue())
        {
          return finish();
        }
        
        addData(endChar.byteValue());
      }
      
      if (b == endChar.byteValue())
      {
        endCharSeen = true;
        return null;
      }
    }
    else if ((endChar != null && b == endChar.byteValue()) || (endChar2 != null && b == endChar2.byteValue()))
    {
      if (getDataLength() == 0 && startChar == null)
      {
        // Line ends following each other give no empty commands
        return null;
      }
      
      // With a start byte, even an empty command between the start and end byte is handed to the
      // subclass.
      return finish();
    }
    
    addData(b);
    return null;
  }
  
  private C finish() throws SyntaxErrorException
  {
    // started is cleared first, so with a start byte every byte after this end is dropped until
    // the next start byte.
    started = false;
    
    try
    {
      return createCommandFromBufferContent();
    }
    finally
    {
      // Runs even when the subclass throws, so the bytes of a malformed command never leak into
      // the next one.
      clearCommand();
    }
  }
  
  @Override
  public void reset()
  {
    super.reset();
    started = false;
    endCharSeen = false;
  }
}
