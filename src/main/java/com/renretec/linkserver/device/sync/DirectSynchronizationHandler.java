/*
 * Reads a variable straight from the device rather than serving a cached value, and inherits the
 * direct device write path from its parent.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.sync.SynchronizationResult;
import com.renretec.linkserver.Lsres;

public class DirectSynchronizationHandler extends DirectWriteSynchronizationHandler
{
    
    public DirectSynchronizationHandler()
    {
        setCustomStatus(new VariableStatus("vs_sync_direct", Lsres.get().getString("devDirectAccess")));
    }
    
    @Override
    public DataTable readFromCache(CallerController caller, RequestController request) throws ContextException
    {
        // When the request comes from the device controller, readSynchronously returns null and no
        // check is made. A failed result becomes a ContextException holding the result's text. The
        // return value is null either way.
        SynchronizationResult res = ServerSynchronizationHelper.readSynchronously(getDeviceContext(), getVariable(), caller, request);
        if (res != null && !res.isSuccessful())
        {
            throw new ContextException(res.toString());
        }
        
        return null;
    }
    
}
