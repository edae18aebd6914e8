/*
 * Keeps the base behavior unchanged, built with the server's caller controller and
 * DefaultDeviceContext.DEVICE_CONTROLLER_REQUEST.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.DefaultDeviceContext;

public class NormalSynchronizationHandler extends SynchronizationHandler {

	public NormalSynchronizationHandler() {
		super(LinkServer.getCallerController(), DefaultDeviceContext.DEVICE_CONTROLLER_REQUEST);
	}
	
}
