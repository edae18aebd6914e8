/*
 * Collects the raw bytes of the command being parsed in a growing buffer. Subclasses append with
 * addData(), read the bytes back with getData() or getDataLength(), and call clearCommand() once a
 * command is complete; reset() empties the buffer too.
 */
package com.renretec.aggregate.common.communication;

import java.io.ByteArrayOutputStream;

/**
 * Keeps the bytes of the command being read.
 */
public abstract class AbstractCommandParser<C extends Command> implements CommandParser<C>
{
  private final ByteArrayOutputStream data = new ByteArrayOutputStream();
  
  protected void addData(int b)
  {
    data.write(b);
  }
  
  protected void addData(byte[] bytes)
  {
    data.write(bytes, 0, bytes.length);
  }
  
  /**
   * Returns a new copy on each call, so callers cannot change the buffer.
   */
  protected byte[] getData()
  {
    return data.toByteArray();
  }
  
  protected int getDataLength()
  {
    return data.size();
  }
  
  protected void clearCommand()
  {
    data.reset();
  }
  
  public void reset()
  {
    clearCommand();
  }
  
  /**
   * The bytes read so far, as text.
   */
  @Override
  public String toString()
  {
    return new String(data.toByteArray(), Command.CHARSET);
  }
}
