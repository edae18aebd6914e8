/*
 * Sends each write of a variable straight to the device as a synchronous server-to-device
 * synchronization, and fails the write whenever that synchronization reports failure.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.aggregate.common.device.sync.SynchronizationResult;
import com.renretec.linkserver.Lsres;

public class DirectWriteSynchronizationHandler extends SynchronizationHandler
{
    protected final long TIMEOUT = 10000;
    
    public DirectWriteSynchronizationHandler()
    {
        setCustomStatus(new VariableStatus("vs_sync_direct_write", Lsres.get().getString("devDirectDeviceWrite")));
    }
    
    @Override
    public void writeToCache(CallerController caller, RequestController request, DataTable value) throws ContextException
    {
        
        // A successful result returns with nothing stored locally. Any other result becomes a
        // ContextException carrying the result's text.
        SynchronizationResult res = ServerSynchronizationHelper.writeSynchronously(getDeviceContext(), getVariable(), caller, request, value);
        if (res.isSuccessful())
        {
            return;
        }
        else
        {
            throw new ContextException(res.toString());
        }
    }
    
}
