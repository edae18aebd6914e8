/*
 * Builds a chart that plots how many instances of one selected Windows process are running on a
 * device, based on the Win32_Process WMI variable. getType creates a chart specification whose
 * parameter format starts from the shared process-alert fields and puts the process picker from
 * ProcessInstanceCountWmiAlertSpecification first. The specification creates this builder from a
 * saved record. The builder then produces a single series whose expression runs a counting query
 * against the device's Win32_Process table.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.processes;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.ChartBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.ChartSpecification;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * This chart displays the number of instances of a selected Windows
 * WMI process for a device variable.
 * <p>
 * Builder parameters that can be configured by user:
 * <li>processName - name of process to be selected.
 */
public class ProcessInstanceCountWmiChartBuilder extends ChartBuilder
{

  private static final String VARIABLE = ProcessInstanceCountWmiAlertSpecification.VARIABLE;
  /**
   * All four fields are set once in the constructor, and the device context supplies the path used
   * in the query.
   */
  protected String processName;
  protected String path;
  protected String parameters;
  protected DeviceContext deviceContext;

  public static TableFormat createParameterTableFormat(DefaultDeviceContext aDeviceContext, CallerController aCallerController)
  {
    // An empty map is passed because this chart needs no aspect choices from the base format.
    TableFormat tf = AbstractProcessAlertBuilder.createBaseAlertParametersTableFormat(aDeviceContext, new HashMap<String,String>());
    tf.removeField(ProcessInstanceCountWmiAlertSpecification.FIELD_PROCESS);
    // Removes the base process field and inserts the WMI picker at index 0, so it becomes the
    // first field.
    tf.addField(ProcessInstanceCountWmiAlertSpecification.createProcessNameFieldFormat(aDeviceContext, aCallerController), 0);
    return tf;
  }

  /**
   * Return specification that will be used to choose correct builder for given parameter record
   */
  public static NetworkManagementToolSpecification getType(final DefaultDeviceContext aDeviceContext, final CallerController aCallerController)
  {
    // Each call builds a new specification, and its parameter format is built at that moment from
    // the device's current process list.
    return new ChartSpecification("wmiProcessInstanceCount", Lres.get().getString("chartWmiProcessInstanceCount"),
        ProcessInstanceCountWmiChartBuilder.createParameterTableFormat(aDeviceContext, aCallerController))
    {

      @Override
      public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController callerController)
      {
        return new ProcessInstanceCountWmiChartBuilder(specificationDataRecord, aDeviceContext);
      }

      @Override
      public void fillParametersTable(DataTable parametersDataTable, DeviceContext aDeviceContext, CallerController aCallerController)
      {
        // Adds one record of default values so the parameter table is never empty.
        parametersDataTable.addRecord();
      }
      
      @Override
      public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
      {
        // Offered only on devices that define Win32_Process.
        if (aContext.getVariableDefinition(VARIABLE, aCallerController) != null)
        {
          return true;
        }
        return false;
      }
    };

  }

  public ProcessInstanceCountWmiChartBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext)
  {
    super(specificationDataRecord);
    deviceContext = aDeviceContext;
    // Path and parameters are used only in the series title, not in the query.
    processName = getParametersDataRecord(specificationDataRecord).getString(ProcessInstanceCountWmiAlertSpecification.FIELD_PROCESS);
    path = getParametersDataRecord(specificationDataRecord).getString("path");
    parameters = getParametersDataRecord(specificationDataRecord).getString("parameters");
  }

  public String getExpression()
  {
    // Runs the query and takes the "value" cell of its result, which is the COUNT(*) column.
    String expression = "cell({:executeQuery(\"" + getRequest() + " \" )}, \"value\") ";
    return expression;
  }

  public String getRequest()
  {
    // Example: device path "users.admin.devices.pc" and process "svchost" give a query that counts
    // users.admin.devices.pc:Win32_Process rows where Win32_Process$Name = 'svchost'. The name is
    // escaped twice because it sits in a query string that is itself quoted inside the expression.
    return "  SELECT COUNT(*) as value FROM " + deviceContext.getPath() + ":" + VARIABLE + " as data " +
    "    WHERE " + "      " + VARIABLE + "$"
        + ProcessInstanceCountWmiAlertSpecification.PROCESS_NAME_FIELD + " = " + "'"
        + ExpressionUtils.escapeStringLiteral(ExpressionUtils.escapeStringLiteral(processName)) + "'";
  }

  @Override
  public List<VariableSeries> getSeries()
  {
    List<VariableSeries> series = new LinkedList<VariableSeries>();

    // The localized title is formatted with the process name, path and parameters as arguments 0
    // to 2.
    series.add(new VariableSeries(MessageFormat.format(Lres.get().getString("processInstanceCount"), processName, path, parameters),
        ".", VARIABLE, getExpression(), 0));
    return series;
  }
}
