/*
 * Defines the traceroute alert tool that raises an alert when the traceroute result changes, and
 * plugs it into the network-management tool set. isSupported offers the tool only for a context
 * with an enabled traceroute service. createBuilder then makes a variable-trigger builder that
 * watches that service's result variable. The builder runs in change mode with a fixed trigger
 * expression and a localized message, while period, delay and level come from the parameters table
 * that AlertSpecification assembles.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.traceroute;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ServiceAccessHelpers;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableTriggerAlertBuilder;

public class TracerouteHopsNumberChangedAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification
{
  private final static String NAME = "tracerouteHopsNumberChangedAlert";
  private final static String DESCRIPTION = Lres.get().getString("tracerouteHopsNumberChanged");
  private final static long DEFAULT_PERIOD = 300000;
  private final static long DEFAULT_DELAY = 1;
  private final static int DEFAULT_LEVEL = 3;
  
  public TracerouteHopsNumberChangedAlertSpecification()
  {
    // Uses the five-argument constructor, so monitorStateChanges is false and the delay field is
    // not hidden in this tool's parameters table.
    super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL);
  }

  @Override
  public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
  {
    Service service = ServiceAccessHelpers.getService("traceroute", aDeviceContext);
    // The false passed here only sets the builder's stored flag. The getMonitorStateChange
    // override below returns true, so createTrigger still picks VariableTrigger.MODE_CHANGES for
    // this alert.
    return new VariableTriggerAlertBuilder(specificationDataRecord, service.getResultVariableName(), false)
    {

      @Override
      public boolean getMonitorStateChange()
      {
        return true;
      }
      
      @Override
      public String getVariableTriggerExpression(DeviceContext aDeviceContext)
      {
        return "{tracerouteDetails#records}";
      
      }

      @Override
      public String getVariableTriggerMessage(DeviceContext aDeviceContext)
      {
        return Lres.get().getString("tracerouteHopsNumberChangedMess");
      }
    };
  }

  @Override
  public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController)
  {
    // Has no fields of its own, so every parameter comes from the period, delay and level fields
    // that getDefaultParametersDataTable appends.
    TableFormat tableFormat = new TableFormat(1, 1);
    return new DataTable(tableFormat, true);
  }

  @Override
  public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
  {
    Service service = ServiceAccessHelpers.getService("traceroute", aContext);
    // A missing service and a disabled one both make the tool unavailable.
    if (service != null && service.isEnabled())
    {
      return true;
    }
    
    return false;
  }

}
