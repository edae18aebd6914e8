/*
 * Defines an alert that counts the running instances of one chosen Windows process and compares
 * that count with a threshold. The specification fixes the defaults: a check period of 900000,
 * comparison ">" and threshold 1. It reads the Win32_Process variable to offer the running process
 * names as choices in the alert parameters. The nested builder reads the chosen name back from the
 * alert record and turns it into a trigger expression. The static field format helper is also used
 * by ProcessInstanceCountWmiChartBuilder, so the alert and the chart list processes in the same
 * way.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.processes;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.expression.ExpressionUtils;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.OperationSpecification;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ThresholdComparisonExplanator;
import com.renretec.linkserver.plugin.context.netmanagement.tools.ToolBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableAgainstThresholdComparisonAlertBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts.VariableAspectThresholdComparisonAlertSpecification;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This Alert checks the number of instances of a Windows Process.
 */
public class ProcessInstanceCountWmiAlertSpecification extends VariableAspectThresholdComparisonAlertSpecification
{
  /**
   * This ToolBuilder builds the concrete WMI Process Instance Count Alert.
   */
  private final class ProcessInstanceCountWmiAlertBuilder extends VariableAgainstThresholdComparisonAlertBuilder
  {

    /**
     * Process name chosen by the user, read once from the parameters record when the builder is
     * constructed.
     */
    private String processName;

    private ProcessInstanceCountWmiAlertBuilder(DataRecord alertDataRecord, String variableTriggerVariableString,
        OperationSpecification anOperationSpecification, Map<String, String> aspectsMap, String unitsString)
    {
      super(alertDataRecord, variableTriggerVariableString, anOperationSpecification, aspectsMap, unitsString);
      // Reads the same field name that createSpecificDefaultParameterTableFormat adds to the
      // parameter format, so the record must have been built from that format.
      processName = getParametersDataRecord(alertDataRecord).getString(FIELD_PROCESS);
    }

    @Override
    public String getVariableTriggerExpression(DeviceContext aDeviceContext)
    {
      // Counts matching rows by folding over the variable table from 0 and adding 1 for each row
      // whose Name equals the process. For example, processName "svchost" with three matching rows
      // gives 0+1+1+1 = 3, and "> 1" makes the alert fire. The name is escaped twice because it
      // sits in a quoted literal inside the quoted expression argument of aggregate.
      return "aggregate({}, \"{env/previous} + ({" + PROCESS_NAME_FIELD + "} == '"
          + ExpressionUtils.escapeStringLiteral(ExpressionUtils.escapeStringLiteral(processName)) + "' ? 1 : 0)\", 0) "
          + comparison.getValue()
          + threshold;
    }
  }

  private static final String NAME = "wmiProcessInstanceCount";
  private static final String DESCRIPTION = Lres.get().getString("alertWmiProcessInstanceCount");
  private static final long DEFAULT_PERIOD = 900000;
  private static final long DEFAULT_DELAY = 1;
  private static final int DEFAULT_LEVEL = 3;
  /**
   * Default comparison operation to create an Alert.
   */
  static final String DEFAULT_COMPARISON = ">";
  /**
   * Default threshold to create an Alert.
   */
  static final int DEFAULT_THRESHOLD = 1;

  /**
   * This is hardcoded common object that holds all information about the WMI variable to retrieve the required data
   */
  public static final String VARIABLE = "Win32_Process";
  /**
   * This is hardcoded common object that holds all information about the WMI variable aspects to retrieve the
   * required data
   */
  public static final Map<String, String> ASPECTS = new HashMap<String, String>()
  {
    {
      // Holds a single entry, so the base specification has exactly one aspect to work with; the
      // aspect field is hidden when the parameter format is built.
      put("", "");
    }
  };

  /**
   * Operation to create an Alert.
   */
  static final OperationSpecification OPERATION_SPEC = new OperationSpecification("comparison",
      Lres.get().getString("compare"), OperationSpecification.NUMERICAL_COMPARISON,
      new ThresholdComparisonExplanator());

  /**
   * FIELD_PROCESS names the parameter field in alert and chart records, while PROCESS_NAME_FIELD
   * names the column of Win32_Process rows that supplies and matches process names.
   */
  public static final String FIELD_PROCESS = "processName";
  public static final String PROCESS_NAME_FIELD = "Name";

  /**
   * Create a field format for selecting a running process.
   */
  public static FieldFormat<String> createProcessNameFieldFormat(DeviceContext aDeviceContext,
      CallerController aCallerController)
  {
    // Insertion order is kept, so choices appear in sorted order, and several instances of one
    // process collapse into a single key.
    Map<String, String> processSelectionValues = new LinkedHashMap<>();

    // When the device does not define Win32_Process, no query is made and the field is built with
    // an empty choice list.
    if (aDeviceContext.getVariableDefinition(VARIABLE, aCallerController) != null)
    {
      try
      {
        DataTable processesTable = aDeviceContext.getVariable(VARIABLE, aCallerController);
        List<String> processes = new LinkedList<>();

        for (DataRecord each : processesTable)
        {
          String name = each.getString(PROCESS_NAME_FIELD);
          processes.add(name);
        }

        // Example: rows named svchost, explorer, svchost sort to explorer, svchost, svchost, and
        // this leaves the two choices explorer and svchost.
        Collections.sort(processes);

        for (String each : processes)
        {
          processSelectionValues.put(each, each);
        }
      } catch (ContextException ex)
      {
        // A failed read is only logged, and the field is still returned with an empty choice list,
        // so building the parameter format does not fail.
        Logger.getLogger("ag.netmanagement")
            .error("Unable to get Win32_Process in " + aDeviceContext + " while building parameters for "
                + NAME + " Alert", ex);
      }
    }

    // Extendable choices let a name be entered even when that process is not running when the form
    // is built.
    FieldFormat<String> processNameFieldFormat = FieldFormat.create(FIELD_PROCESS, 'S',
        Lres.get().getString("wmiProcessName")).setSelectionValues(processSelectionValues).setExtendableSelectionValues(true);

    return processNameFieldFormat;
  }

  public ProcessInstanceCountWmiAlertSpecification()
  {
    super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL, DEFAULT_COMPARISON, DEFAULT_THRESHOLD,
        VARIABLE, ASPECTS, OPERATION_SPEC);

  }

  @Override
  public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext,
      CallerController aCallerController)
  {
    // Device context and caller are not used here, and the unit string is empty because the value
    // is a plain count.
    return new ProcessInstanceCountWmiAlertBuilder(alertDataRecord, VARIABLE, OPERATION_SPEC, ASPECTS, "");
  }

  @Override
  public TableFormat createSpecificDefaultParameterTableFormat(DeviceContext aDeviceContext,
      CallerController aCallerController)
  {
    // The base format comes first; the aspect field is then hidden and the process field is
    // appended after the inherited fields.
    TableFormat format = super.createSpecificDefaultParameterTableFormat(aDeviceContext, aCallerController);
    // without aspects to select, we should hide it
    format.getField("aspect").setHidden(true);

    FieldFormat<String> processNameFieldFormat = createProcessNameFieldFormat(aDeviceContext, aCallerController);
    format.addField(processNameFieldFormat);

    return format;
  }
}
