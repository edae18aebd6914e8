/*
 * Turns each framed message read from the channel into an IncomingDSCommand.
 */
package com.renretec.linkserver.plugin.context.deviceserver;

import com.renretec.aggregate.common.communication.SimpleCommandParser;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.linkserver.plugin.device.agent.deviceservers.IncomingDSCommand;

import java.nio.channels.ReadableByteChannel;

public class DeviceServerCommandParser extends SimpleCommandParser<IncomingDSCommand> {
  public DeviceServerCommandParser(
        ReadableByteChannel channel, byte startChar, byte endChar,
        byte endChar2, boolean needBoth) {
    super(channel, startChar, endChar, endChar2, needBoth);
  }

  @Override
  protected IncomingDSCommand createCommandFromBufferContent() throws SyntaxErrorException {
    IncomingDSCommand cmd = new IncomingDSCommand(getData());
    // Clears the buffered data after building the command so the next frame starts empty; if the
    // constructor throws, this clear is not reached.
    clearCommand();
    return cmd;
  }
}
