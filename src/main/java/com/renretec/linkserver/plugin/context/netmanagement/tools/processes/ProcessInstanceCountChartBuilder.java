/*
 * Chart that plots how many instances of one chosen process a device runs. getType builds the
 * specification with the alert builders' base form, filled with the device's current process
 * names. The constructor reads process, path and parameters from the chart's parameter record and
 * keeps the device context. getSeries plots getExpression, whose query from getRequest counts the
 * matching rows.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.processes;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProcessInstanceCountChartBuilder extends ChartBuilder
{
   /**
    * Read using the same field names as AbstractProcessAlertBuilder, since the form comes from
    * that class.
    */
   protected String processName;
   protected String path;
   protected String parameters;

   /**
    * Supplies the device path for the FROM clause in getRequest.
    */
   protected DeviceContext deviceContext;

   /**
    * Needs the device so the process-name choices can be read while the specification is built; if
    * the table cannot be read, the choice list is simply empty.
    */
   public static NetworkManagementToolSpecification getType(DefaultDeviceContext aDeviceContext, CallerController aCallerController)
   {
      Map processNames = AbstractProcessAlertBuilder.getProcessNamesAsMap(aDeviceContext, aCallerController);

      return new ChartSpecification(
         "processInstanceCount",
         Lres.get().getString("chartProcessInstanceCount"),
         AbstractProcessAlertBuilder.createBaseAlertParametersTableFormat(aDeviceContext, processNames))
      {
         @Override
         public ToolBuilder createBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext, CallerController aCallerController)
         {
            return new ProcessInstanceCountChartBuilder(specificationDataRecord, aDeviceContext);
         }

         @Override
         public void fillParametersTable(DataTable parametersDataTable, DeviceContext aDeviceContext, CallerController aCallerController)
         {
            // Adds one record holding the format's defaults, so the form has a row to edit.
            parametersDataTable.addRecord();
         }

         @Override
         public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
         {
            if(aContext.getVariableDefinition("hrSWRunPerfTable", aCallerController) != null)
            {
               return true;
            }
            else
            {
               return false;
            }
         }
      };
   }

   public ProcessInstanceCountChartBuilder(DataRecord specificationDataRecord, DeviceContext aDeviceContext)
   {
      super(specificationDataRecord);

      this.deviceContext = aDeviceContext;

      processName = getParametersDataRecord(specificationDataRecord).getString(AbstractProcessAlertBuilder.VF_ALERT_CONFIG_PROCESS);
      path = getParametersDataRecord(specificationDataRecord).getString(AbstractProcessAlertBuilder.VF_ALERT_CONFIG_PATH);
      parameters = getParametersDataRecord(specificationDataRecord).getString(AbstractProcessAlertBuilder.VF_ALERT_CONFIG_PARAMETERS);
   }

   public String getExpression()
   {
      // Unlike the alert expression there is no comparison; the expression yields the count
      // itself.
      String expression = "cell({:executeQuery(\"" + getRequest() + " \" )}, \"value\") ";

      return expression;
   }

   public String getRequest()
   {
      // Counts rows of hrSWRunPerfTable instead of summing a processList column. Example: with
      // process java and null path and parameters, the WHERE clause is only
      // hrSWRunPerfTable$hrSWRunName = 'java'. Values are escaped twice for the query literal and
      // the surrounding expression string.
      return "  SELECT COUNT(*) as value FROM " +
                      deviceContext.getPath() + ":" + "hrSWRunPerfTable" + " as data " +
                      "    WHERE " +
                      "      " + "hrSWRunPerfTable" + "$" + "hrSWRunName" + " = " + "'" + (processName == null ? null : ExpressionUtils.escapeStringLiteral(ExpressionUtils.escapeStringLiteral(processName))) + "'" +
              (path == null ? "" : " AND " + "hrSWRunPerfTable" + "$" + "hrSWRunPath" + " = " + "'" + ExpressionUtils.escapeStringLiteral(ExpressionUtils.escapeStringLiteral(path)) + "'") +
              (parameters == null ? "" : " AND " + "hrSWRunPerfTable" + "$" + "hrSWRunParameters" + " = " + "'" + ExpressionUtils.escapeStringLiteral(ExpressionUtils.escapeStringLiteral(parameters)) + "'");
   }

   @Override
   public List<VariableSeries> getSeries()
   {
      List<VariableSeries> series = new LinkedList<VariableSeries>();
      // The series title fills the processInstanceCount pattern with process name, path and
      // parameters in that order.
      series.add(new VariableSeries(MessageFormat.format(Lres.get().getString("processInstanceCount"),
         processName, path, parameters), ".", "hrSWRunPerfTable", getExpression(), 0));

      return series;
   }
}
