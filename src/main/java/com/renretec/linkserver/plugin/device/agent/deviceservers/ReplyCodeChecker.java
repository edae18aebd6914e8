/*
 * Declares a check over a sent command and its reply, each typed by its own Command subtype,
 * returning a boolean.
 */
package com.renretec.linkserver.plugin.device.agent.deviceservers;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.communication.Command;

public interface ReplyCodeChecker<C extends Command, A extends Command> {
	
	boolean check(C sentCommand, A reply) throws InterruptedException, AggreGateException;

}
