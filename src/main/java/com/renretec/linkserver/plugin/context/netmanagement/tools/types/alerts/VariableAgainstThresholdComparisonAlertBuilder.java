/*
 * Builds a variable-trigger alert that compares one chosen aspect against a numeric threshold. The
 * constructor reads aspect, comparison and threshold from the alert's parameters record once, and
 * the trigger expression and message are assembled from those values.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.types.alerts;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.linkserver.plugin.context.netmanagement.tools.Operation;
import com.renretec.linkserver.plugin.context.netmanagement.tools.OperationSpecification;

import java.util.Map;

public class VariableAgainstThresholdComparisonAlertBuilder extends VariableTriggerAlertBuilder
{
  public static final String FIELD_THRESHOLD = "threshold";
  public static final String FIELD_COMPARISON = "comparison";
  public static final String FIELD_ASPECT = "aspect";

  /**
   * Maps aspect keys to the labels used in the trigger message.
   */
  protected Map<String, String> aspects;
  protected OperationSpecification operationSpec;
  protected Operation comparison;
  protected String threshold;
  protected String aspect;
  private String units;
  
  public VariableAgainstThresholdComparisonAlertBuilder(DataRecord alertDataRecord, String variableTriggerVariableString, OperationSpecification anOperationSpecification, Map<String, String> aspectsMap, String unitsString)
  {
    super(alertDataRecord, variableTriggerVariableString);
    operationSpec = anOperationSpecification;
    aspects = aspectsMap;
    // Read as an int and kept as its decimal text, so 90 becomes "90", ready to splice into the
    // expression.
    threshold = getParametersDataRecord(alertDataRecord).getInt(FIELD_THRESHOLD).toString();
    comparison = operationSpec.readValue(getParametersDataRecord(alertDataRecord));
    aspect = getParametersDataRecord(alertDataRecord).getString(FIELD_ASPECT);
    units = unitsString;
  }
  
  @Override
  public String getVariableTriggerExpression(DeviceContext aDeviceContext)
  {
    // Puts braces around the aspect, then appends the comparison's value and the threshold. With
    // aspect "load", a comparison whose value is ">" and threshold 90, the result is "{load}>90".
    return new StringBuilder("{").append(aspect).append("}").append(comparison.getValue()).append(threshold).toString();
  }

  @Override
  public String getVariableTriggerMessage(DeviceContext aDeviceContext)
  {
    return comparison.getMeaning(aspects.get(aspect), threshold, units);
  }
}
