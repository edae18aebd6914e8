/*
 * Defines the service-offline alert tool for IP host devices. getDefaultSpecificParameters offers
 * a choice among the device's enabled services, keyed by each service's result variable.
 * createBuilder reads the chosen variable back from the tool record and returns an alert builder
 * whose trigger fires when that variable's successful field is false. The tool is offered only
 * where a driver is found for the context.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.availability;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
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
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class ServiceIsOfflineAlertSpecification extends AlertSpecification implements NetworkManagementToolSpecification
{
  private static final String NAME = "serviceIsOffline";
  private static final String DESCRIPTION = Lres.get().getString("alertServiceIsOffline");
  private static final long DEFAULT_PERIOD = 300000;
  private static final long DEFAULT_DELAY = 1;
  private static final int DEFAULT_LEVEL = 3;
  
  /**
   * This is the name of the single parameter field. getDefaultSpecificParameters writes this key
   * and createBuilder reads it.
   */
  private String FIELD_SERVICE_VARIABLE = "service";
  
  public ServiceIsOfflineAlertSpecification()
  {
    super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL);
  }
  
  @Override
  public ToolBuilder createBuilder(DataRecord toolRecord, DeviceContext deviceContext, CallerController caller)
  {
    String serviceVariable = toolRecord.getDataTable("parameters").rec().getString(FIELD_SERVICE_VARIABLE);
    // The readable service name comes from the field's selection values, which map result variable
    // names to descriptions. It is resolved once here and captured for the message.
    final String serviceDescription = (String) toolRecord.getDataTable("parameters").getFormat(FIELD_SERVICE_VARIABLE).getSelectionValues().get(serviceVariable);
    
    return new VariableTriggerAlertBuilder(toolRecord, serviceVariable)
    {
      @Override
      public String getVariableTriggerExpression(DeviceContext deviceContext)
      {
        // The negation makes the trigger fire when the service check reports no success.
        return "!{successful}";
      }
      
      @Override
      public String getVariableTriggerMessage(DeviceContext deviceContext)
      {
        return MessageFormat.format(Lres.get().getString("alertServiceIsOfflineMessage"), serviceDescription);
      }
    };
  }
  
  @Override
  public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aContext)
  {
    IpHostDeviceDriver driver = ServiceAccessHelpers.getDriver(aDeviceContext);
    
    // Keys are result variable names and values are descriptions. Two services with the same
    // variable leave the later description in the map.
    Map <String, String> services = new HashMap <String, String> ();
    
    for (Service eachService : driver.getServices())
    {
      if (!eachService.isEnabled())
      {
        continue;  
      }
      
      String serviceDescription = eachService.getDescription();
      String serviceVariable = eachService.getResultVariableName();
      
      // A service with no result variable gives nothing to bind a trigger to, so it is not
      // offered.
      if (serviceVariable == null)
      {
        continue;
      }
      
      services.put(serviceVariable, serviceDescription);
    }
    
    TableFormat parameterFormat = new TableFormat(1, 1);
    
    // The string field's allowed values are the collected services. With no usable services, the
    // map is empty.
    parameterFormat.addField(FieldFormat.create(FIELD_SERVICE_VARIABLE, 'S', Lres.get().getString("serviceName")).setSelectionValues(services));
    
    return new DataTable(parameterFormat, true);
  }
  
  @Override
  public boolean isSupported(Context context, CallerController <ServerCallerData> aCaller)
  {
    if (ServiceAccessHelpers.getDriver(context) != null)
    { 
      return true;
    }
    
    return false;
  }
}
