/*
 * Builds the device's flow settings value by combining what is stored with the device's current
 * interfaces. The stored value comes from the default getter and supplies the sensor-level enable
 * flag and per-interface flags. One row is then produced for each entry of the device's "ifTable"
 * variable. Interfaces without a stored flag default to enabled.
 */
package com.renretec.linkserver.plugin.context.netflow;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;

public class SensorInterfacesGetter implements VariableGetter
{
    
    @Override
    public DataTable get(Context aCon, VariableDefinition aDef, CallerController aCaller,
            RequestController aRequest) throws ContextException
    {
        BaseServerContext bsc = (BaseServerContext) aCon;
        // executeDefaultGetter returns the stored settings, not this getter's result, so calling
        // it here does not recurse.
        DataTable defaultSettings = bsc.executeDefaultGetter(NetFlowContextPlugin.V_NETFLOW_SETTINGS, Server.getCallerController());
        
        Boolean sensorEnabled = defaultSettings.rec().getBoolean(NetFlowContextPlugin.VF_NETFLOW_SETTINGS_ENABLE_COLLECTION);
        
        DataTable defaultIfTable = defaultSettings.rec().getDataTable(NetFlowContextPlugin.VF_NETFLOW_SETTINGS_INTERFACES);

        DataTable table = new DataTable(aDef.getFormat());
        DataTable subTable = new DataTable(NetFlowContextPlugin.VFT_SETTINGS_INTERFACE);
        
        DeviceContext deviceContext = (DeviceContext) aCon;
        DataTable ifTable = null;
        try
        {
            // If the interface table cannot be read, the whole settings value is null rather than
            // a partial table.
            ifTable = deviceContext.getVariable("ifTable", Server.getCallerController());
        }
        catch (ContextException ex)
        {
            return null;
        }
        // Rows follow the live interface table. Stored entries for interfaces no longer present
        // are dropped. For example, with stored index 3 disabled and device indexes 1, 2 and 3,
        // the result is 1 true, 2 true and 3 false.
        for (DataRecord ifRec : ifTable.getRecords())
        {
            Integer ifIndex = ifRec.getInt("ifIndex");
            String ifDescr = ifRec.getString("ifDescr");
            Boolean ifEnabled = getDefaultIfEnableValue(defaultIfTable, ifIndex);
            
            subTable.addRecord(ifIndex, ifDescr, ifEnabled);
        }
        
        table.addRecord(sensorEnabled, subTable);
        
        return table;
    }

    /**
     * Linear scan of the stored interface rows by index. It returns true when no row matches,
     * including when the requested index is null.
     */
    private Boolean getDefaultIfEnableValue(DataTable aDefaultIfTable, Integer aIfIndex)
    {
        for (DataRecord rec : aDefaultIfTable)
        {
            if (rec.getInt(NetFlowContextPlugin.VF_INTERFACE_INDEX).equals(aIfIndex))
            {
                return rec.getBoolean(NetFlowContextPlugin.VF_INTERFACE_ENABLE);
            }
        }
        return true;
    }
    
}
