/*
 * A dialog-free server action that acts only when its defining context is a device, hands the copy
 * to IpSlaHelper, and returns no result either way.
 */
package com.renretec.linkserver.plugin.context.ipsla.actions;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaHelper;

/**
 * Copies the running configuration of the defining device to its startup configuration; other
 * context kinds are ignored.
 */
public class CopyConfigurationAction extends ServerAction
{
	@Override
	protected ActionResult execute(ServerActionInput parameters) throws ContextException
	{
		ServerContext definingContext = getDefiningContext();
		if (definingContext instanceof DeviceContext)
		{
			DeviceContext dc = (DeviceContext)definingContext;
			// Unlike the create and delete actions, which call
			// copyRunningConfToStartupIfNecessary, this always requests the copy.
			IpSlaHelper.copyRunningConfToStartup(dc);
		}
		// Null is returned whether or not a copy was made.
		return null;
	}
}
