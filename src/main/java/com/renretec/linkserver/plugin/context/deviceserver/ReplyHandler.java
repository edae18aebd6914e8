package com.renretec.linkserver.plugin.context.deviceserver;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.communication.Command;

import java.io.IOException;

/**
 * The interface that is used for Monitoring incoming commands from Device
 * Server.
 */
public interface ReplyHandler<T extends Command> {
  /**
   * Called with a reply from the Device Server; may block or throw.
   */
  public void handle(T reply) throws IOException, InterruptedException, AggreGateException;
}
