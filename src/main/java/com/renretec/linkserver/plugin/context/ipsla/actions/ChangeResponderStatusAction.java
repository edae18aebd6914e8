/*
 * Toggles the IP SLA responder on the device this action is defined on and tells the user the new
 * state. Through one caching proxy it reads the current state and writes its inverse. Contexts
 * that are not devices are left untouched, and the action always returns null.
 */
package com.renretec.linkserver.plugin.context.ipsla.actions;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaCashingProxy;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaContextPlugin;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaUtils;
import com.renretec.linkserver.plugin.context.ipsla.Lres;

import java.text.MessageFormat;

public class ChangeResponderStatusAction extends ServerAction
{
	@Override
	protected ActionResult execute(ServerActionInput parameters) throws ContextException
	{
		IpSlaContextPlugin.LOGGER.debug("Start change responder status action");
		IpSlaCashingProxy proxy = new IpSlaCashingProxy();
		ServerContext definingContext = getDefiningContext();
		if (definingContext instanceof DeviceContext)
		{
			DeviceContext dc = (DeviceContext)definingContext;
			// The new status is the negation of the state just read, so a disabled responder gives
			// true, gets enabled, and produces the "enabled" message with the device filled into
			// the localized pattern.
			boolean status = !IpSlaUtils.isResponderEnabled(proxy, dc);
			IpSlaUtils.enableResponder(proxy, dc, status);
			String message = status ? MessageFormat.format(Lres.get().getString("messageResponderEnabled"), dc) : MessageFormat.format(Lres.get().getString("messageResponderDisabled"), dc);
			getProcessor().showMessage(message);
		}
		return null;
	}
}
