/*
 * Reports null as the device modification time for its variable and leaves all other
 * synchronization behavior to the base handler.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.DefaultDeviceContext;

import java.util.Date;

public class IgnoreModtimeSynchronizationHandler extends SynchronizationHandler {

	public IgnoreModtimeSynchronizationHandler() {
		super(LinkServer.getCallerController(), DefaultDeviceContext.DEVICE_CONTROLLER_REQUEST);
	}

	@Override
	public Date getDeviceModificationTime() throws ContextException {
		return null;
	}

}
