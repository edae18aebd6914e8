/*
 * Defines the service state chart for IP host devices. getDefaultParametersDataTable builds a
 * one-field choice of the device's enabled services, keyed by result variable name. createBuilder
 * reads the chosen variable and its description back from the tool record. The returned chart
 * builder plots that variable's successful field as a 0 or 1 series, and the tool is offered only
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
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.AbstractNetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ServiceAccessHelpers;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolSpecificationRegistry;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolType;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.ChartBuilder;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ServiceStateChartSpecification extends AbstractNetworkManagementToolSpecification implements NetworkManagementToolSpecification
{
  /**
   * This key is shared by the parameter table built in getDefaultParametersDataTable and the
   * lookup in createBuilder. Renaming it on one side only stops saved choices being read back.
   */
  private String FIELD_SERVICE_VARIABLE = "service";
  
  public ServiceStateChartSpecification()
  {
    super("serviceState", Lres.get().getString("chartServiceState"), ToolSpecificationRegistry.CHART);
  }
  
  @Override
  public ToolBuilder createBuilder(DataRecord toolRecord, DeviceContext deviceContext, CallerController caller)
  {
    String serviceVariable = toolRecord.getDataTable("parameters").rec().getString(FIELD_SERVICE_VARIABLE);
    // The description is looked up in the stored field's selection values by the chosen variable.
    // The anonymous builder captures it together with serviceVariable.
    final String serviceDescription = (String) toolRecord.getDataTable("parameters").getFormat(FIELD_SERVICE_VARIABLE).getSelectionValues().get(serviceVariable);
    
    return new ChartBuilder(toolRecord)
    {
      @Override
      public List <VariableSeries> getSeries()
      {
        List <VariableSeries> result = new LinkedList <VariableSeries> ();
        String successfulField = "successful";
        // This maps the boolean to a number the chart can plot: a successful check gives 1 and a
        // failed one gives 0.
        String successfulExpression = "{" + successfulField + "}" + " ? 1 : 0";
        String name = MessageFormat.format(Lres.get().getString("chartServiceStateSeries"), serviceDescription);
        // The series reads the chosen service's variable rather than ping, from the context "." at
        // index 0.
        result.add(new VariableSeries(name, ".", serviceVariable, successfulExpression, 0));
        return result;
      }
    };
  }
  
  @Override
  public DataTable getDefaultParametersDataTable(DeviceContext aDeviceContext, CallerController aContext)
  {
    IpHostDeviceDriver driver = ServiceAccessHelpers.getDriver(aDeviceContext);
    
    Map <String, String> services = new HashMap <String, String> ();
    
    // Only enabled services with a result variable become choices. A later service sharing a
    // variable replaces the earlier description.
    for (Service eachService : driver.getServices())
    {
      if (!eachService.isEnabled())
      {
        continue;  
      }
      
      String serviceDescription = eachService.getDescription();
      String serviceVariable = eachService.getResultVariableName();
      
      if (serviceVariable == null)
      {
        continue;
      }
      
      services.put(serviceVariable, serviceDescription);
    }
    
    TableFormat parameterFormat = new TableFormat(1, 1);
    
    parameterFormat.addField(FieldFormat.create(FIELD_SERVICE_VARIABLE, 'S', Lres.get().getString("serviceName")).setSelectionValues(services));
    
    return new DataTable(parameterFormat, true);
  }
  
  @Override
  public ToolType getType()
  {
    // Returns the same CHART type that was passed to the superclass constructor.
    return ToolSpecificationRegistry.CHART;
  }
  
  @Override
  public boolean isSupported(Context context, CallerController <ServerCallerData> aCaller)
  {
    // Support follows from a driver being found for the context, and a null driver hides the tool.
    if (ServiceAccessHelpers.getDriver(context) != null)
    { 
      return true;
    }
    
    return false;
  }
}
