/*
 * Reports no device modification time, so any logic that compares the device and server times gets
 * none from the device.
 */
package com.renretec.linkserver.device.sync;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;

import java.util.Date;

public class IgnoreModtimeSynchronizationHandler extends SynchronizationHandler
{
    @Override
    public Date getDeviceModificationTime() throws ContextException
    {
        return null;
    }
}
