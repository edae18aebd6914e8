/*
 * Builds the server-side value of a variable on demand through a subclass and fixes
 * synchronization to run from server to device only. Each read through the server reader calls
 * constructTable afresh, with nothing cached between reads. The server modification time is taken
 * at the moment of asking, and the server never reports a pending update. A subclass needs to
 * supply only constructTable.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.AbstractValueReader;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.aggregate.common.device.sync.ValueReader;

import java.util.Date;

public abstract class CustomServerDataSynchronizationHandler extends SynchronizationHandler
{
    /**
     * Called once for every server read, so each read returns a newly built table; a
     * ContextException thrown here propagates out of the reader.
     */
    public abstract DataTable constructTable() throws ContextException;
    
    /**
     * Copies server data to the device only.
     */
    @Override
    public int getDirectionOverride()
    {
        return 2;
    }
    
    @Override
    public ValueReader createServerReader()
    {
        return new AbstractValueReader()
        {
            
            @Override
            public DataTable read(CallerController callerController, RequestController requestController) throws ContextException, DeviceException, DisconnectionException
            {
                return constructTable();
                
            }
        };
    }
    
    @Override
    public Date getServerModificationTime() throws ContextException
    {
        // A new timestamp is made on every call, so the server value always carries the time of
        // the check and no stored change time.
        return new Date();
    }
    
    @Override
    public boolean isUpdatedOnTheServer(CallerController caller) throws ContextException
    {
        return false;
    }
}
