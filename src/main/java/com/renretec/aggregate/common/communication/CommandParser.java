package com.renretec.aggregate.common.communication;

import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.io.IOException;

/**
 * Cuts a byte stream into commands.
 */
public interface CommandParser<C extends Command>
{
  /**
   * Returns the next complete command, or null if none is complete yet (e.g. the read timed out).
   * Throws DisconnectionException when the stream has ended.
   */
  public C readCommand() throws IOException, DisconnectionException, SyntaxErrorException;
  
  /**
   * Drops any partly read command.
   */
  public void reset();
}
