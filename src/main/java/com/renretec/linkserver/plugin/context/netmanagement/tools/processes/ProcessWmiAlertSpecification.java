/*
 * Defines an alert that watches one performance attribute of a selected Windows process, such as
 * processor time, virtual size or private working set. It compares that attribute with a
 * threshold, and the default is "> 75". The specification reads the WMI performance variable from
 * the device to offer the current process names as choices. The nested builder reads the chosen
 * name back and produces a select expression over the variable table.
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
 * ProcessWmiAlertSpecification checks the WMI processes performances attributes of a Windows device. </br>
 * It creates a specification to allow to select a process based upon its name and to check if a specific attribute exceeds a defined threshold. Default threshold is set to 75.
 */
public class ProcessWmiAlertSpecification extends VariableAspectThresholdComparisonAlertSpecification
{
  /**
   * This ToolBuilder builds the concrete Windows WMI Process Alert.
   */
  private final class ProcessWmiAlertBuilder extends VariableAgainstThresholdComparisonAlertBuilder
  {

    /**
     * Process name chosen by the user, read from the parameters record once at construction.
     */
    private String processName;

    private ProcessWmiAlertBuilder(DataRecord alertDataRecord, String variableTriggerVariableString,
        OperationSpecification anOperationSpecification, Map<String, String> aspectsMap, String unitsString)
    {
      super(alertDataRecord, variableTriggerVariableString, anOperationSpecification, aspectsMap, unitsString);
      processName = getParametersDataRecord(alertDataRecord).getString(FIELD_PROCESS);
    }

    @Override
    public String getVariableTriggerExpression(DeviceContext aDeviceContext)
    {
      // Picks the aspect column from the row whose Name matches the process. For example, aspect
      // PercentProcessorTime, process "chrome" and "> 75" give select( {}, "PercentProcessorTime",
      // "Name", "chrome")>75. The name is escaped once because it sits in a single quoted literal.
      return "select( {}, \"" + aspect + "\", \"" + PROCESS_NAME_FIELD + "\", \""
          + ExpressionUtils.escapeStringLiteral(processName) + "\")"
          + comparison.getValue() + threshold;
    }
  }

  private static final String NAME = "wmiProcess";
  private static final String DESCRIPTION = Lres.get().getString("alertWmiProcess");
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
  static final int DEFAULT_THRESHOLD = 75;

  /**
   * This is hardcoded common object that holds all information about the WMI variable to retrieve the required data
   */
  public static final String VARIABLE = "Win32_PerfFormattedData_PerfProc_Process";
  /**
   * This is hardcoded common object that holds all information about the WMI variable aspects to retrieve the
   * required data
   */
  public static final Map<String, String> ASPECTS = new HashMap<String, String>()
  {
    {
      // The keys are the column names used as the aspect in the select expression, and the values
      // are the localized labels shown to the user.
      put("PercentProcessorTime", Lres.get().getString("wmiProcessAspectPercentProcessorTime"));
      put("VirtualSize", Lres.get().getString("wmiProcessAspectVirtualSize"));
      put("WorkingSetPrivate", Lres.get().getString("wmiProcessAspectWorkingSetPrivate"));
    }
  };
  /**
   * Operation to create an Alert.
   */
  static final OperationSpecification OPERATION_SPEC = new OperationSpecification("comparison",
      Lres.get().getString("compare"), OperationSpecification.NUMERICAL_COMPARISON,
      new ThresholdComparisonExplanator());

  /**
   * FIELD_PROCESS names the parameter field, while PROCESS_NAME_FIELD names the column that is
   * read for the choices and matched in the expression.
   */
  private static final String FIELD_PROCESS = "processName";
  private static final String PROCESS_NAME_FIELD = "Name";

  public ProcessWmiAlertSpecification()
  {
    super(NAME, DESCRIPTION, DEFAULT_PERIOD, DEFAULT_DELAY, DEFAULT_LEVEL, DEFAULT_COMPARISON, DEFAULT_THRESHOLD,
        VARIABLE, ASPECTS, OPERATION_SPEC);
  }

  @Override
  public ToolBuilder createBuilder(DataRecord alertDataRecord, DeviceContext aDeviceContext,
      CallerController aCallerController)
  {
    // Device context and caller are not used, and the unit string is left empty.
    return new ProcessWmiAlertBuilder(alertDataRecord, VARIABLE, OPERATION_SPEC, ASPECTS, "");
  }

  @Override
  public TableFormat createSpecificDefaultParameterTableFormat(DeviceContext aDeviceContext,
      CallerController aCallerController)
  {
    // Inherited fields come first, and the process field is appended only when the variable is
    // read successfully.
    final TableFormat format = super.createSpecificDefaultParameterTableFormat(aDeviceContext, aCallerController);

    try
    {
      DataTable processesTable = aDeviceContext.getVariable(VARIABLE, aCallerController);
      List<String> processes = new LinkedList<String>();

      for (DataRecord each : processesTable)
      {
        String name = each.getString(PROCESS_NAME_FIELD);
        processes.add(name);
      }

      // Sorting gives an alphabetical choice list, and the map below merges repeated names into
      // one entry.
      Collections.sort(processes);

      Map<String, String> processSelectionValues = new LinkedHashMap<String, String>();

      for (String each : processes)
      {
        processSelectionValues.put(each, each);
      }

      // No extendable flag is set here, so this field uses the default behaviour of FieldFormat.
      format.addField(FieldFormat.create(FIELD_PROCESS, 'S', Lres.get().getString("wmiProcessName"))
          .setSelectionValues(processSelectionValues));

    } catch (ContextException ex)
    {
      // When the read fails, the error is logged and the format is returned without a process
      // field.
      Logger.getLogger("ag.netmanagement")
          .error("Unable to get " + VARIABLE + " in " + aDeviceContext + " while building parameters for "
              + NAME + " Alert", ex);
    }

    return format;
  }
}
