/*
 * Contract for a CCM agent function: it exposes its FunctionDefinition and runs on a parameter
 * table, returning a result table or throwing DeviceException.
 */
package com.renretec.linkserver.plugin.device.ip.ccm.functions;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;

/**
 * Interface of CCM agent functions
 */

public interface CCMFunctionInterface
{
    public FunctionDefinition getFunctionDefinition();

    public DataTable execute(DataTable parameters) throws DeviceException;
}
