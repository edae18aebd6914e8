package com.renretec.linkserver.plugin.context.deviceserver;

import com.renretec.aggregate.common.communication.Command;
import com.renretec.aggregate.common.communication.ReplyMonitor;

/**
 * This class is for Monitoring Inband communication. It is an extension of
 * ReplyMonitor.
 */
public class InbandReplyMonitor extends ReplyMonitor {
  /**
   * ID taken off the command before sending, put back onto the reply.
   */
  protected String preservedId;
  /**
   * When false the queue drain keeps going after this command without blocking on a reply.
   */
  protected boolean waitReply;

  /**
   * Creates a new instance of InbandReplyMonitor
   * 
   * @param command
   *                    Command object
   * @param preservdId
   *                    Preserved Id
   * @param waitReply
   *                    Waitreply
   */
  public InbandReplyMonitor(Command command, String preservdId, boolean waitReply) {
    super(command);
    this.preservedId = preservdId;
    this.waitReply = waitReply;
  }

  /**
   * The method that returns Preserved ID.
   * 
   * @return String object
   */
  public String getPreservedId() {
    return preservedId;
  }

  /**
   * The method to check if Wait Reply is on.
   * 
   * @return true if Waitreply is on
   */
  public boolean isWaitReply() {
    return waitReply;
  }
}
