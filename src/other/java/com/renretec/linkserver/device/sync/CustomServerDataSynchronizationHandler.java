/*
 * Synchronization handler whose server-side value is built by the subclass in constructTable on
 * every read. It reports the current time as the server modification time and never reports the
 * value as updated on the server. The direction override is fixed at 2.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.AbstractValueReader;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.aggregate.common.device.sync.ValueReader;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.DefaultDeviceContext;

import java.util.Date;

public abstract class CustomServerDataSynchronizationHandler extends SynchronizationHandler {

	public CustomServerDataSynchronizationHandler() {
		super(LinkServer.getCallerController(), DefaultDeviceContext.DEVICE_CONTROLLER_REQUEST);
	}

	public abstract DataTable constructTable() throws ContextException;

	@Override
	public int getDirectionOverride() {
		return 2;
	}

	@Override
	public ValueReader createServerReader() {
		// Each read calls constructTable anew, so the value reflects the subclass's state at read
		// time.
		return new AbstractValueReader() {
			@Override
			public DataTable read() throws ContextException, DeviceException, DisconnectionException {
				return constructTable();
			}
		};
	}

	@Override
	public Date getServerModificationTime() throws ContextException {
		return new Date();
	}

	@Override
	public boolean isUpdatedOnTheServer() throws ContextException {
		return false;
	}
	
}
