package com.renretec.linkserver.plugin.context.deviceserver;

import java.io.ByteArrayOutputStream;

/**
 * Holds an inband command waiting in a queue.
 */
public class QueuedInband {
  /**
   * Raw command bytes as collected from the stream.
   */
  protected ByteArrayOutputStream cmd;
  /**
   * True when the server itself issued the command rather than a client.
   */
  protected boolean ownCommand;

  /**
   * The standard constructor.
   * 
   * @param cmd
   *                      ByteArrayOutputStream object
   * @param ownCommand
   *                      True if command is own
   */
  QueuedInband(ByteArrayOutputStream cmd, boolean ownCommand) {
    this.cmd = cmd;
    this.ownCommand = ownCommand;
  }

  public ByteArrayOutputStream getCmd() {
    return cmd;
  }

  public boolean isOwnCommand() {
    return ownCommand;
  }

}
