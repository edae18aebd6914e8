/*
 * Declares the side a synchronization pulls one variable value from, returned as a DataTable. The
 * caller and request controllers passed in are used for the read. A failure may surface as a
 * context, device or disconnection exception.
 */
package com.renretec.aggregate.common.device.sync;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;

/**
 * One side (server cache or device) that a synchronization reads a variable value from.
 */
public interface ValueReader
{
  public DataTable read(CallerController callerController, RequestController requestController) throws ContextException, DeviceException, DisconnectionException;
}
