/*
 * Defines an alert that fires when a chosen network interface has been shut down administratively.
 * getType returns a specification that creates the builder, offers an interface picker as the
 * alert's parameter, and reports support only for contexts defining ifTable. The builder watches
 * the ifTable variable. Its trigger expression checks the chosen interface row's ifAdminStatus
 * against a fixed value. Interface index and description come from the shared base class.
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
 * Builds network interface administrative shutdown alert
 * 
 */
public class NetworkInterfaceAdministrativeShutdownAlertBuilder extends NetworkInterfaceAlertBuilder
{
  /**
   * Compared against the ifAdminStatus field of the selected interface row in the trigger
   * expression.
   */
  private static final int INTERFACE_ADMIN_STATUS_DOWN = 2;
  
  public static NetworkManagementToolSpecification getType()
  {
    return new AlertSpecification(
        "networkInterfaceAdministrativeShutdown",
        Lres.get().getString("alertNetworkInterfaceAdministrativeShutdown"), 10000, 1000, 3)
    {
      @Override
      public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext,
          CallerController aCallerController)
      {
        // Passes "ifTable" as the trigger variable, so the expression from
        // getVariableTriggerExpression is evaluated against that table.
        return new NetworkInterfaceAdministrativeShutdownAlertBuilder(alertDataRecord, "ifTable", aDeviceContext, aCallerController);
      }
      
      @Override
      public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController)
      {
        // One-record table holding a single integer ifIndex field, which the constructor of the
        // base class later reads back.
        TableFormat tf = new TableFormat(1, 1);
        FieldFormat ff = FieldFormat.create(INTERFACE_INDEX, 'I', Lres.get().getString("interface"));
        // The choices map interface indexes to descriptions from the device's live ifTable, so
        // only interfaces with a non-empty ifDescr can be picked; if ifTable cannot be read the
        // list is empty.
        ff.setSelectionValues(getInterfaceNamesByIndex(aDeviceContext, aCallerController));
        tf.addField(ff);
        
        return new DataTable(tf, true);
      }
      
      // Supported only when the context defines an ifTable variable; other contexts never get this
      // alert offered.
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
  
  public NetworkInterfaceAdministrativeShutdownAlertBuilder(DataRecord alertDataRecord, String variableTriggerVariableString,
      DeviceContext aDeviceContext, CallerController aCallerController)
  {
    super(alertDataRecord, variableTriggerVariableString, aDeviceContext, aCallerController);
  }
  
  @Override
  public String getVariableTriggerExpression(DeviceContext aDeviceContext)
  {
    StringBuilder sb = new StringBuilder();
    
    // Builds a lookup of one row's field; for interfaceIndex 3 the result is select({},
    // 'ifAdminStatus', 'ifIndex', 3) == 2, and a null index is appended as the text null.
    sb.append("select({}, '").append("ifAdminStatus").append("', '").append(INTERFACE_INDEX);
    sb.append("', ").append(interfaceIndex).append(") == ").append(INTERFACE_ADMIN_STATUS_DOWN);
    
    return sb.toString();
  }
  
  @Override
  public String getVariableTriggerMessage(DeviceContext aDeviceContext)
  {
    // interfaceDescription is null when the chosen index is no longer present in ifTable, so the
    // message then shows null in place of the name.
    return MessageFormat.format(Lres.get().getString("interfaceIsShutDownAdministratively"), interfaceDescription);
  }
}
