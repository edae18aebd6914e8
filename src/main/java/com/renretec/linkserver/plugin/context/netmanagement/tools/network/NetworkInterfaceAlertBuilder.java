/*
 * Base class for alerts on a single network interface. It reads the chosen interface index from
 * the alert parameters. It resolves that index to a description by scanning the device's ifTable.
 * The static lookup is also used by the alert specifications to fill their interface pickers.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.network;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class NetworkInterfaceAlertBuilder extends VariableTriggerAlertBuilder
{
  protected static final String INTERFACE_INDEX = "ifIndex";
  protected static final String INTERFACE_DESCRIPTION = "ifDescr";
  
  /**
   * Keeps ifTable row order because of the LinkedHashMap. Rows with null or empty ifDescr are
   * skipped, and a repeated index overwrites the earlier description. If reading ifTable fails,
   * the error is logged and the map collected so far is returned.
   */
  public static Map<Integer, String> getInterfaceNamesByIndex(DeviceContext aDeviceContext, CallerController aCallerController)
  {
    Map<Integer, String> map = new LinkedHashMap<>();
    
    DataTable interfacesTable;
    try
    {
      interfacesTable = aDeviceContext.getVariable("ifTable", aCallerController);
      for (DataRecord src : interfacesTable)
      {
        String descr = src.getString(INTERFACE_DESCRIPTION);
        if (descr != null && !descr.isEmpty())
        {
          map.put(src.getInt(INTERFACE_INDEX), src.getString(INTERFACE_DESCRIPTION));
        }
      }
    }
    catch (ContextException e)
    {
      Logger.getLogger("ag.netmanagement").error("Unable to get ifTable in " + aDeviceContext
          + " while building NetworkInterfaceUtilizatoinAlert parameters table format", e);
    }
    
    return map;
  }

  /**
   * Both fields are set once in the constructor and read by subclasses when building trigger
   * expressions and messages.
   */
  protected Integer interfaceIndex;
  protected String interfaceDescription;

  public NetworkInterfaceAlertBuilder(DataRecord alertDataRecord, String variableTriggerVariableString, DeviceContext aDeviceContext, CallerController aCallerController)
  {
    super(alertDataRecord, variableTriggerVariableString);
    // Depends on the parameters record having an ifIndex field, as produced by
    // getDefaultSpecificParameters.
    interfaceIndex = getParametersDataRecord(alertDataRecord).getInt(INTERFACE_INDEX);
    // Re-reads ifTable on each construction; the result is null if the index is missing or its
    // description is empty.
    interfaceDescription = getInterfaceNamesByIndex(aDeviceContext, aCallerController).get(interfaceIndex);
  }
}
