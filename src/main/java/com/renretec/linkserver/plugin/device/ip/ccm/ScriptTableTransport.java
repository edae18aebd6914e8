/*
 * Common contract for transports that run a script table against a device address and return
 * results in the requested format.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceException;

public interface ScriptTableTransport {
    public DataTable execute(String address, DataTable script, DataTable scriptParameters, TableFormat resultFormat) throws DeviceException;
}
