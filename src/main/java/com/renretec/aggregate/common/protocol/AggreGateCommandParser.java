/*
 * Turns the frames read from a byte channel into IncomingAggreGateCommand objects, using the
 * protocol's own start and end markers unless the caller passes others.
 */
package com.renretec.aggregate.common.protocol;

import com.renretec.aggregate.common.communication.SimpleCommandParser;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.nio.channels.ReadableByteChannel;

/**
 * Reads protocol commands framed by startChar and endChar.
 */
public class AggreGateCommandParser extends SimpleCommandParser<IncomingAggreGateCommand>
{
  public AggreGateCommandParser(ReadableByteChannel channel)
  {
    this(channel, AggreGateCommand.START_CHAR, AggreGateCommand.END_CHAR);
  }
  
  public AggreGateCommandParser(ReadableByteChannel channel, byte startChar, byte endChar)
  {
    super(channel, startChar, endChar);
  }
  
  @Override
  protected IncomingAggreGateCommand createCommandFromBufferContent() throws SyntaxErrorException
  {
    // Called by the base parser once a frame is complete, and builds the command from the buffered
    // content that getData returns.
    return new IncomingAggreGateCommand(getData());
  }
}
