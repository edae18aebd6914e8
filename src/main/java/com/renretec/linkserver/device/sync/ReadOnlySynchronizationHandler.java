/*
 * Limits a variable to device-to-server synchronization, with a status text saying so. The
 * definition it persists is never writable.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.linkserver.Lsres;

public class ReadOnlySynchronizationHandler extends SynchronizationHandler
{
    
    public ReadOnlySynchronizationHandler()
    {
        setCustomStatus(new VariableStatus("vs_sync_read_only", Lsres.get().getString("devSyncDeviceToServer")));
    }
    
    @Override
    public VariableDefinition getPersistentDefinition(VariableDefinition vd)
    {
        // A clone of vd is marked non-writable, and vd itself is left untouched.
        VariableDefinition res = vd.clone();
        res.setWritable(false);
        return res;
    }
    
    @Override
    public int getDirectionOverride()
    {
        return 1;
    }
}
