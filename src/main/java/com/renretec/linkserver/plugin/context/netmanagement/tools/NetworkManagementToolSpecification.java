package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.ServerCallerData;

/**
 * Contract for one kind of monitoring tool. It exposes an id, a name, a type and a description for
 * a given device. It supplies a default parameters table, and from an edited parameter record it
 * produces a ToolBuilder that does the actual creation. isSupported decides whether the tool
 * applies to a given context.
 */
public interface NetworkManagementToolSpecification
{
    public ToolBuilder createBuilder(DataRecord aRecord, DeviceContext deviceContext, CallerController callerController);
    
    public DataTable getDefaultParametersDataTable(DeviceContext deviceContext, CallerController callerController);
    
    String getDescription(DeviceContext deviceContext);
    
    String getId();
    
    String getName();
    
    public ToolType getType();
    
    // NB: no need to check for permissions here, only device driver & other
    // similar
    public boolean isSupported(Context context, CallerController<ServerCallerData> callerController);
}
