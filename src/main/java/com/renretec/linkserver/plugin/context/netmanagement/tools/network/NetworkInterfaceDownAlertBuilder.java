/*
 * Defines an alert that fires when a chosen network interface is operationally down. getType
 * returns a specification that creates the builder, offers an interface picker as the alert's
 * parameter, and reports support only for contexts defining ifTable. The builder watches the
 * ifTable variable. Its trigger expression checks the chosen row's ifOperStatus against a fixed
 * value. Index and description come from the shared base class.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.network;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;

import java.text.MessageFormat;

/**
 * Builds network interface down alert
 * 
 */
public class NetworkInterfaceDownAlertBuilder  extends NetworkInterfaceAlertBuilder
{
  /**
   * Compared against the ifOperStatus field of the selected interface row in the trigger
   * expression.
   */
  private static final int INTERFACE_OPER_STATUS_DOWN = 2;

  public static NetworkManagementToolSpecification getType()
  {
    return new AlertSpecification(
        "networkInterfaceDown",
        Lres.get().getString("alertNetworkInterfaceDown"), 10000, 1000, 3)
    {
      @Override
      public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext,
          CallerController aCallerController)
      {
        // Passes "ifTable" as the trigger variable, so the expression built below is evaluated
        // against that table.
        return new NetworkInterfaceDownAlertBuilder(alertDataRecord, "ifTable", aDeviceContext, aCallerController);
      }
      
      @Override
      public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController)
      {
        // One-record table with a single integer ifIndex field, read back by the base constructor
        // when the alert is built.
        TableFormat tf = new TableFormat(1, 1);
        FieldFormat ff = FieldFormat.create(INTERFACE_INDEX, 'I', Lres.get().getString("interface"));
        // Choices are index-to-description pairs from the live ifTable; interfaces without a
        // description are left out, and the list is empty if ifTable cannot be read.
        ff.setSelectionValues(getInterfaceNamesByIndex(aDeviceContext, aCallerController));
        tf.addField(ff);
        return new DataTable(tf, true);
      }
      
      // Only contexts defining ifTable can use this alert.
      @Override
      public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
      {
        //  Checking if context supports network interfaces
        if (aContext.getVariableDefinition("ifTable", aCallerController) != null)
          return true;
        else
          return false;
      }
    };
  }
  
  public NetworkInterfaceDownAlertBuilder(DataRecord alertDataRecord, String variableTriggerVariableString, 
      DeviceContext aDeviceContext, CallerController aCallerController)
  {
    super(alertDataRecord, variableTriggerVariableString, aDeviceContext, aCallerController);
  }
  
  @Override
  public String getVariableTriggerExpression(DeviceContext aDeviceContext)
  {
    StringBuilder sb = new StringBuilder();
    
    // For interfaceIndex 5 this yields select({}, 'ifOperStatus', 'ifIndex', 5) == 2, selecting
    // the status of the row whose ifIndex matches.
    sb.append("select({}, '").append("ifOperStatus").append("', '").append(INTERFACE_INDEX);
    sb.append("', ").append(interfaceIndex).append(") == ").append(INTERFACE_OPER_STATUS_DOWN);
    
    return sb.toString();
  }
  
  @Override
  public String getVariableTriggerMessage(DeviceContext aDeviceContext)
  {
    // Shows null as the name if the selected index has vanished from ifTable.
    return MessageFormat.format(Lres.get().getString("interfaceIsDown"), interfaceDescription);
  }
}
