/*
 * While the device is online, reads and writes bypass the cache and go straight to the device
 * driver using the variable's definition. Driver failures are rethrown as ContextException. While
 * the device is offline, both calls fall back to the base cache behavior. The constructor sets a
 * custom status naming direct device access.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.device.DefaultDeviceContext;

public class DirectSynchronizationHandler extends SynchronizationHandler {

	public DirectSynchronizationHandler() {
		super(LinkServer.getCallerController(), DefaultDeviceContext.DEVICE_CONTROLLER_REQUEST);
		setCustomStatus(new VariableStatus("vs_sync_direct", Lsres.get().getString("devDirectDeviceAccess")));
	}

	@Override
	public DataTable readFromCache(CallerController caller) throws ContextException {
		if (getDeviceContext().isOnline()) {
			try {
				return getDeviceContext().getDriver().readVariableValue(getDeviceContext().getVariableDefinition(getVariable()));
			} catch (Exception ex) {
				throw new ContextException(ex);
			}
		} else {
			return super.readFromCache(caller);
		}
	}

	@Override
	public void writeToCache(CallerController caller, DataTable value) throws ContextException {
		// The online check is made on each call, so a value written while the device is offline
		// lands in the base cache rather than on the device.
		if (getDeviceContext().isOnline()) {
			try {
				getDeviceContext().getDriver().writeVariableValue(getDeviceContext().getVariableDefinition(getVariable()), value, null);
			} catch (Exception ex) {
				throw new ContextException(ex);
			}
		} else {
			super.writeToCache(caller, value);
		}
	}

}
