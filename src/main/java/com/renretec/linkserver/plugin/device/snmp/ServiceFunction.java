/*
 * Contract that pairs a function definition with its execution, which maps an input table to an
 * output table and may throw DeviceException.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;

public interface ServiceFunction {

	FunctionDefinition getFunctionDefinition();

	DataTable execute(DataTable inputData) throws DeviceException;
}
