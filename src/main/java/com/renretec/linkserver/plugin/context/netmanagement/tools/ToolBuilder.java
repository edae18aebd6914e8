/*
 * Turns a specification's parameter record into a tool. It exposes a name and description, and
 * derives the parameter record and table from the specification record; create builds the
 * resulting context on the device and may fail with MonitoringEntityCreationError.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;

public interface ToolBuilder
{
    Context create(DeviceContext deviceContext, CallerController callerController) throws MonitoringEntityCreationError;

    String getName();

    String getDescription();

    DataRecord getParametersDataRecord(DataRecord specificationDataRecord);

    DataTable getParametersDataTable(DataRecord specificationDataRecord);
}
