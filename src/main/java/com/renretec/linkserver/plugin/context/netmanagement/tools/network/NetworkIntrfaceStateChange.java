/*
 * Defines an alert that fires when a network interface's operational status changes. getType
 * returns an alert specification. Its builders watch the "ifTable" variable, its default
 * parameters offer an "ifIndex" field listing the device's interfaces, and it counts as supported
 * only where the context defines "ifTable". Each builder turns on state-change monitoring and
 * supplies a trigger expression over ifOperStatus for its interfaceIndex, plus a quoted localized
 * message naming interfaceDescription.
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

public class NetworkIntrfaceStateChange extends NetworkInterfaceAlertBuilder  {

  
  public static NetworkManagementToolSpecification getType ()
  {
    return new AlertSpecification ("networkInterfaceStateChanged", Lres.get ().getString ("alertNetworkInterfaceStateChanged"), 10000L, 1000L, 3)
    {
      @Override
      public ToolBuilder createBuilder (DataRecord alertDataRecord, DeviceContext aDeviceContext, @SuppressWarnings("rawtypes") CallerController aCallerController)
      {
        return new NetworkIntrfaceStateChange (alertDataRecord, "ifTable", aDeviceContext, aCallerController);
      }
      

      @Override
      
      public DataTable getDefaultSpecificParameters (DeviceContext aDeviceContext, @SuppressWarnings("rawtypes") CallerController aCallerController)
      {
        TableFormat tf = new TableFormat (1, 1);
        FieldFormat ff = FieldFormat.create ("ifIndex", 'I', Lres.get ().getString ("interface"));
        // The selection values come from getInterfaceNamesByIndex for this device, so the
        // "ifIndex" choices reflect that device's interfaces.
        ff.setSelectionValues (NetworkInterfaceAlertBuilder.getInterfaceNamesByIndex (aDeviceContext, aCallerController));
        tf.addField (ff);
       
        return new DataTable (tf, true);
      }
      
      @Override
      public boolean isSupported (Context aContext, CallerController<ServerCallerData> aCallerController)
      {
        // Support is tied to the same "ifTable" variable that createBuilder passes as the trigger
        // variable.
        return aContext.getVariableDefinition ("ifTable", aCallerController) != null;
      }
    };
  }

  public NetworkIntrfaceStateChange (DataRecord alertDataRecord, String variableTriggerVariableString, DeviceContext aDeviceContext, @SuppressWarnings("rawtypes") CallerController aCallerController)
  {
    super (alertDataRecord, variableTriggerVariableString, aDeviceContext, aCallerController);
    // Set after the super call, so the flag holds once the base constructor has run.
    monitorStateChange = true;
  }
  @Override
  public String getVariableTriggerExpression (DeviceContext aDeviceContext)
  {
    // For interfaceIndex 3 this yields select({}, 'ifOperStatus', 'ifIndex', 3), watching only
    // that interface's ifOperStatus.
    return "select({}, '" + "ifOperStatus" + "', '" + "ifIndex" + "', " + interfaceIndex + ")";
  }

  @Override
  public String getVariableTriggerMessage (DeviceContext aDeviceContext)
  {
    // The formatted text is wrapped in single quotes so it is returned as a quoted string.
    return "'" + MessageFormat.format (Lres.get ().getString ("interfaceStateChanged"), interfaceDescription) + "'";
  }
    
}
