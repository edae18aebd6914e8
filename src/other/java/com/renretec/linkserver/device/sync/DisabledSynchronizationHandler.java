/*
 * Turns synchronization off for its variable and labels it with a custom disabled status;
 * everything else comes from the base handler.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.device.DefaultDeviceContext;

public class DisabledSynchronizationHandler extends SynchronizationHandler {

	public DisabledSynchronizationHandler() {
		super(LinkServer.getCallerController(), DefaultDeviceContext.DEVICE_CONTROLLER_REQUEST);
		setCustomStatus(new VariableStatus("vs_sync_disabled", Lsres.get().getString("devSyncDisabled")));
		setSynchronizationEnabled(false);
	}

}
