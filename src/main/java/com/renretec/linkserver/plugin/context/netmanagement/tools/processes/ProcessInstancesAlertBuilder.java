/*
 * Defines an alert that counts the entries in a device's hrSWRunPerfTable that match a process
 * name, and optionally a path and start parameters. It fires when that count is less than or
 * greater than a threshold. The TYPE specification adds a "<" or ">" choice to the shared process
 * parameter format and offers the alert only on devices that define hrSWRunPerfTable. Its builder
 * reads the comparison from the record and builds a query-based trigger expression and a message
 * that depends on the direction.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.processes;

import java.text.MessageFormat;
import java.util.HashMap;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.NetworkManagementToolSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.AlertSpecification;

/**
 * This is an Alert builder that checks for process instances greater or lower
 * than given value.
 * <p>
 * Builder parameters that can be configured by user:
 * <li>path - path filter of process to be selected.
 * <li>parameters - start parameters of process to be selected.
 */
public class ProcessInstancesAlertBuilder extends AbstractProcessAlertBuilder
{
  /**
   * Field name shared by the parameter format and the constructor, which reads the operator back
   * from it.
   */
  public static final String VF_ALERT_CONFIG_COMPARISON = "comparison";

  public static final NetworkManagementToolSpecification TYPE =
      new AlertSpecification("processInstances", Lres.get().getString("alertProcessInstances"), 10000, 1000, 3)
      {
        @Override
        public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext,
                                         CallerController aCallerController)
        {
          // Passes "processList" as the trigger variable name to the base builder.
          return new ProcessInstancesAlertBuilder(alertDataRecord, "processList");
        }

        @Override
        public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext,
                                                      CallerController aCallerController)
        {

          // The result is a parameter table with one default record, and the comparison field is
          // inserted at index 3 among the shared process fields.
          TableFormat tf = AbstractProcessAlertBuilder.createSpecificDefaultParametersTableFormat(aDeviceContext, aCallerController);

          // Only "<" and ">" can be chosen, because the choice list is not extendable.
          tf.addField(FieldFormat.create(VF_ALERT_CONFIG_COMPARISON, 'S', Lres.get().getString("compare"))
              .setExtendableSelectionValues(false).setSelectionValues(new HashMap<String, String>()
              {
                {
                  put("<", Lres.get().getString("less"));
                  put(">",
                      Lres.get().getString("greater"));
                }
              }), 3);

          return new DataTable(tf, true);
        }
        
        @Override
        public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
        {
          // Offered only on devices that define hrSWRunPerfTable.
          if (aContext.getVariableDefinition("hrSWRunPerfTable", aCallerController) != null)
          {
            return true;
          }
          return false;
        }
      };

  /**
   * Return specification that will be used to choose correct builder for given
   * parameter record
   */
  public static NetworkManagementToolSpecification getType()
  {
    return TYPE;
  }

  protected String comparison;

  public ProcessInstancesAlertBuilder(DataRecord alertDataRecord, String variableTriggerVariableString)
  {
    super(alertDataRecord, variableTriggerVariableString);
    // Holds the operator text "<" or ">" that is pasted directly into the trigger expression.
    comparison = getParametersDataRecord(alertDataRecord).getString(VF_ALERT_CONFIG_COMPARISON);
  }

  public String getAlertRequest(DefaultDeviceContext aDeviceContext)
  {
    // Path and parameters conditions are added only when those values are non-null. Example: name
    // "java", path null, parameters "-server" gives ... hrSWRunName = 'java' AND hrSWRunParameters
    // = '-server'. Each value is escaped twice because it is nested inside two levels of quoting.
    return "SELECT COUNT(*) as value FROM " + aDeviceContext.getPath() + ":" + "hrSWRunPerfTable" + " as data WHERE " + "hrSWRunPerfTable"
        + "$" + "hrSWRunName" + " = " + "'"
        + ExpressionUtils.escapeStringLiteral(ExpressionUtils.escapeStringLiteral(processName)) + "'"
        + (path == null ? ""
            : " AND hrSWRunPerfTable$hrSWRunPath = '"
                + ExpressionUtils.escapeStringLiteral(ExpressionUtils.escapeStringLiteral(path)) + "'")
        + (parameters == null ? ""
            : " AND hrSWRunPerfTable$hrSWRunParameters = '"
                + ExpressionUtils.escapeStringLiteral(ExpressionUtils.escapeStringLiteral(parameters)) + "'");
  }

  @Override
  public String getValueName()
  {
    // The count has no named value, so an empty name is returned.
    return "";
  }

  @Override
  public String getVariableTriggerExpression(DeviceContext aDeviceContext)
  {
    // Casts to DefaultDeviceContext, so the device context passed in must be of that class.
    // Example: a count of 0 with "<" and threshold 1 gives 0<1, which is true.
    String expression = "cell({:executeQuery(\"" + getAlertRequest((DefaultDeviceContext)aDeviceContext) + " \" )}, \"value\") "
        + comparison + threshold;
    return expression;
  }

  @Override
  public String getVariableTriggerMessage(DeviceContext aDeviceContext)
  {
    String msg;
    // Any operator other than "<" falls through to the "more instances" message.
    if (comparison.equals("<"))
    {
      msg = Lres.get().getString("processLessInstancesAlertMessage");
    }
    else
    {
      msg = Lres.get().getString("processMoreInstancesAlertMessage");
    }
    return MessageFormat.format(msg, processName, aDeviceContext.toString(), threshold);
  }
}
