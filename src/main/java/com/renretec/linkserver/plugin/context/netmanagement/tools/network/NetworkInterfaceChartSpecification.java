/*
 * Shared specification for per-interface charts. fillParametersTable seeds the parameter rows from
 * the device's ifTable. createBuilder later turns the enabled rows into an index-to-description
 * map and hands it to the subclass's builder factory. Subclasses supply only that factory and
 * isSupported.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.network;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.ChartSpecification;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class NetworkInterfaceChartSpecification extends ChartSpecification
{
  public NetworkInterfaceChartSpecification(String nameString, String descriptionString)
  {
    super(nameString, descriptionString, NetworkInterfaceChartBuilder.PARAMETERS_FORMAT);
  }
  
  @Override
  public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
  {
    // A HashMap, so the order of chart series is not tied to the row order; a repeated ifIndex
    // keeps the last enabled row's description.
    Map<Integer, String> interfacesMap = new HashMap<Integer, String>();

    DataTable interfacesTable = specificationDataRecord.getDataTable("parameters");
    
    for (DataRecord interfaceRecord : interfacesTable)
    {
      // Rows whose enabled flag is false are dropped, so only checked interfaces get series.
      if (interfaceRecord.getBoolean(NetworkInterfaceChartBuilder.ENABLED_FIELD))
      {
        interfacesMap.put(interfaceRecord.getInt("ifIndex"), interfaceRecord.getString("ifDescr"));
      }
    }
    
    // Calls the abstract overload, which receives the filtered map instead of the caller
    // controller.
    return createBuilder(specificationDataRecord, aDeviceContext, interfacesMap);
  }
  
  public abstract ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, Map<Integer, String> interfacesMap);
  
  /**
   * Adds one parameters row per ifTable row with a non-empty ifDescr and copies matching fields
   * into it. Any exception is logged, and rows added before the failure stay in the table.
   */
  @Override
  public void fillParametersTable(DataTable parametersDataTable, DeviceContext aDeviceContext, CallerController aCallerController)
  {
    try
    {
      DataTable source = aDeviceContext.getVariable("ifTable", aCallerController);
      
      for (DataRecord src : source)
      {
        if (src.getString("ifDescr") != null && src.getString("ifDescr").length() > 0)
        {
          // The target row is appended before copying, so a failure during copy leaves a partly
          // filled row.
          DataRecord tgt = parametersDataTable.addRecord();
  
          DataTableReplication.copyRecord(src, tgt, true, true, null);
        }
      }
      
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.netmanagement").error("Unable to create parameters table for NetworkInterfaceTrafficChart in context " + aDeviceContext, ex);
    }
  }
}
