/*
 * Describes one selectable operation field, such as a comparison operator. It holds the field
 * name, the description, a map from each allowed value to its display label, and an Explanator
 * that turns a chosen value and its parameters into text. addFields writes the operator field and
 * then its threshold field into a table format. readValue wraps the value stored in a record as an
 * Operation bound back to this specification.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;

import java.util.HashMap;
import java.util.Map;

public class OperationSpecification
{
    @SuppressWarnings("serial")
    public static final Map<String, String> EQUALITY_COMPARISON = new HashMap<String, String>()
    {{
        put("==", Lres.get().getString("equal"));
        put("!=", Lres.get().getString("notEqual"));
    }};
    @SuppressWarnings("serial")
    public static final Map<String, String> NUMERICAL_COMPARISON = new HashMap<String, String>(EQUALITY_COMPARISON)
    {{
        put(">", Lres.get().getString("greater"));
        put(">=", Lres.get().getString("greaterOrEqual"));
        put("<", Lres.get().getString("less"));
        put("<=", Lres.get().getString("lessOrEqual"));
    }};
    
    private String fieldName;
    private String fieldDescription;
    private Map<String, String> selectionValues;
    private Explanator explanator;
    
    public OperationSpecification(String operationFieldName, String operationFieldDescription, Map<String, String> selectionValuesMap)
    {
        // Without an explicit explanator, values are explained as threshold comparisons.
        this(operationFieldName, operationFieldDescription, selectionValuesMap, new ThresholdComparisonExplanator());
    }
    
    public OperationSpecification(String operationFieldName, String operationFieldDescription, Map<String, String> selectionValuesMap, Explanator anExplanator)
    {
        fieldName = operationFieldName;
        fieldDescription = operationFieldDescription;
        selectionValues = selectionValuesMap;
        explanator = anExplanator;
    }
    
    public void addFields(TableFormat tableFormat, String defaultComparison, String thresholdFieldName, String thresholdFieldDecription, Object defaultThreshold)
    {
        // The threshold field is created as an integer field ('I') with the supplied default
        // value.
        FieldFormat thresholdFieldFormat = FieldFormat.create(thresholdFieldName, 'I', thresholdFieldDecription, defaultThreshold);
        addFields(tableFormat, defaultComparison, thresholdFieldFormat);
    }
    
    public void addFields(TableFormat tableFormat, String defaultComparison, FieldFormat thresholdFieldFormat)
    {
        // The operator field is added immediately before its threshold field, so the two sit next
        // to each other in that order.
        tableFormat.addField(createFieldFormat(defaultComparison));
        tableFormat.addField(thresholdFieldFormat);
    }
    
    public FieldFormat createFieldFormat(String defaultOperation)
    {
        FieldFormat ffComparison = FieldFormat.create(fieldName, 'S', fieldDescription, defaultOperation);
        ffComparison.setSelectionValues(getSelectionValues());
        return ffComparison;
    }
    
    public String getMeaning(String value, Object... parameters)
    {
        return explanator.explain(value, parameters);
    }
    
    public String getName(String operationValue)
    {
        // Returns null for a value that is not a key in the selection map.
        return getSelectionValues().get(operationValue);
    }
    
    public Map<String, String> getSelectionValues()
    {
        return selectionValues;
    }
    
    public Operation readValue(DataRecord aDataRecord)
    {
        // The stored string is wrapped as it is; it is not checked against the selection values
        // here.
        return new Operation(aDataRecord.getString(fieldName), this);
    }
}
