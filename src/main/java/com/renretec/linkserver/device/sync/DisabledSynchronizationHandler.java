/*
 * Switches synchronization off for a variable and gives it a disabled status text taken from the
 * resource bundle.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.linkserver.Lsres;

public class DisabledSynchronizationHandler extends SynchronizationHandler
{
    
    public DisabledSynchronizationHandler()
    {
        setCustomStatus(new VariableStatus("vs_sync_disabled", Lsres.get().getString("devSyncDisabled")));
        setSynchronizationEnabled(false);
    }
}
