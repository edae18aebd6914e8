/*
 * Makes its variable read-only on the server. The persistent definition is a clone marked not
 * writable, the direction override is fixed at 1, and a custom read-only status is set.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.device.DefaultDeviceContext;

public class ReadOnlySynchronizationHandler extends SynchronizationHandler {

	public ReadOnlySynchronizationHandler() {
		super(LinkServer.getCallerController(), DefaultDeviceContext.DEVICE_CONTROLLER_REQUEST);
		setCustomStatus(new VariableStatus("vs_sync_read_only", Lsres.get().getString("devSyncDeviceToServer")));
	}

	@Override
	public VariableDefinition getPersistentDefinition(VariableDefinition vd) {
		// Clones vd instead of calling the base method, so the caller's own definition stays
		// writable.
		VariableDefinition res = vd.clone();
		res.setWritable(false);
		return res;
	}
		
	@Override
	public int getDirectionOverride() {
		return 1;
	}
	
}
