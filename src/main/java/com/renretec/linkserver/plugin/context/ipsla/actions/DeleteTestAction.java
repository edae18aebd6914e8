/*
 * Deletes an IP SLA test context after the user confirms. A second confirmation can also remove
 * the test from its source device: the matching row of rttMonCtrlAdminTable gets status 6, the
 * table is written back synchronously, and running configuration is copied to startup where
 * needed. The test context is then removed by calling its parent's "delete" function with the
 * context's name.
 */
package com.renretec.linkserver.plugin.context.ipsla.actions;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaCashingProxy;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaContextPlugin;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaHelper;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaTest;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaTestContext;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaUtils;
import com.renretec.linkserver.plugin.context.ipsla.Lres;

import java.text.MessageFormat;

public class DeleteTestAction extends ServerAction
{
	@Override
	protected ActionResult execute(ServerActionInput parameters) throws ContextException
	{
		IpSlaContextPlugin.LOGGER.debug("Start delete test action");
		IpSlaCashingProxy proxy = new IpSlaCashingProxy();
		ServerContext definingContext = getDefiningContext();
		// Declining this first confirmation ends the action with nothing changed.
		boolean delete = getProcessor().confirm(MessageFormat.format(Lsres.get().getString("acDeleteConfirm"), definingContext.toString()));
		if (delete)
		{
			// The defining context is cast to IpSlaTestContext to get the test's source device and
			// test number.
			IpSlaTest test = ((IpSlaTestContext)definingContext).getIpSlaTest();
			
			String deviceSource = test.getSource();
			// This confirmation is independent of the first: declining it skips the device and
			// still deletes the context.
			boolean deleteFromDevice = getProcessor().confirm(MessageFormat.format(Lres.get().getString("confirmDeleteTestFromDevice"), definingContext.toString(), deviceSource));
			if (deleteFromDevice)
			{
				Context deviceContext = Server.getContextManager().get(deviceSource, Server.getCallerController());
				// An unknown source device throws, so the context deletion below is not reached.
				if (deviceContext == null)
				{
					String message = String.format(Lres.get().getString("deviceContextNotFound"), deviceSource);
					throw new ContextException(message);
				}
				DataTable rttMonCtrlAdminTable = proxy.getVariable(deviceContext, "rttMonCtrlAdminTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER);
				DataRecord deleteRecord = null;
				try
				{
					// Locates the row by the test's number in the table just read through the
					// proxy.
					deleteRecord = IpSlaUtils.findRecordIn(rttMonCtrlAdminTable, test.getTestNumber());
				}
				catch (ContextException ex)
				{
					// treated as a missing record
				}
				if (deleteRecord != null)
				{
					// Only the matched record is changed, but the whole table is written back to
					// the device.
					deleteRecord.setValue("rttMonCtrlAdminStatus", Integer.valueOf(6));
					proxy.setVariable(deviceContext, "rttMonCtrlAdminTable", IpSlaContextPlugin.SYNCHRONOUS_REQUEST_CONTROLLER, rttMonCtrlAdminTable);
					IpSlaHelper.copyRunningConfToStartupIfNecessary((DeviceContext)deviceContext);
				}
			}
			// Removal happens through the parent context's "delete" function, with this context's
			// name as its only argument.
			if (definingContext != null)
			{
				((Context)definingContext).getParent().callFunction("delete", Server.getCallerController(), new Object[] {((Context)definingContext).getName()});
			}
		}
		return null;
	}
}
