/*
 * Base for alert specifications that compare a chosen aspect of a variable against a threshold.
 * Its specific parameters table has the aspect, comparison and threshold fields, which
 * VariableAgainstThresholdComparisonAlertBuilder reads by the same field names. The tool is
 * offered only on contexts that define the named variable.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.netmanagement.tools.OperationSpecification;

import java.util.Map;

public abstract class VariableAspectThresholdComparisonAlertSpecification extends AlertSpecification
{
  protected String defaultComparison;
  protected int defaultThreshold;
  protected String variableName;
  /**
   * Its keys are the selectable values offered in the aspect field.
   */
  protected Map<String, String> aspects;
  protected OperationSpecification operationSpec;

  public VariableAspectThresholdComparisonAlertSpecification(String nameString, String descriptionString, long defaultPeriodLong, long defaultDelayLong, int defaultLevelInt, String defaultComparisonOperationString, int defaultThresholdInt, String variableNameString, Map<String, String> aspectsMap, OperationSpecification anOperationSpecification)
  {
    super(nameString, descriptionString, defaultPeriodLong, defaultDelayLong, defaultLevelInt);
    variableName = variableNameString;
    aspects = aspectsMap;
    operationSpec = anOperationSpecification;
    this.defaultComparison = defaultComparisonOperationString;
    this.defaultThreshold = defaultThresholdInt;
  }
  protected TableFormat createSpecificDefaultParameterTableFormat(DeviceContext aDeviceContext, CallerController aCallerController)
  {
    // The fields go in this order: aspect as a string chosen from the aspects map, comparison with
    // defaultComparison as its default, and threshold as an integer defaulting to
    // defaultThreshold.
    TableFormat tf = new TableFormat(1,1);
    tf.addField(FieldFormat.create(VariableAgainstThresholdComparisonAlertBuilder.FIELD_ASPECT, 'S', Lres.get().getString("wmiAspect")).setSelectionValues(aspects));
    // operationSpec defines the comparison field. The builder reads the value back through an
    // OperationSpecification's readValue.
    tf.addField(operationSpec.createFieldFormat(defaultComparison));
    tf.addField(FieldFormat.create(VariableAgainstThresholdComparisonAlertBuilder.FIELD_THRESHOLD, 'I', Lres.get().getString("threshold"), defaultThreshold));
    return tf;
  }

  @Override
  public DataTable getDefaultSpecificParameters(DeviceContext aDeviceContext, CallerController aCallerController)
  {
    // Builds a fresh format on each call, so changes to one returned table do not reach later
    // ones.
    return new DataTable(createSpecificDefaultParameterTableFormat(aDeviceContext, aCallerController), true);
  }

  @Override
  public boolean isSupported(Context aContext, CallerController<ServerCallerData> aCallerController)
  {
    // Looks the variable up with the caller's controller, so support can differ from one caller to
    // another.
    if (aContext.getVariableDefinition(variableName, aCallerController) != null)
    {
      return true;
    }
    
    return false;
  }
}
