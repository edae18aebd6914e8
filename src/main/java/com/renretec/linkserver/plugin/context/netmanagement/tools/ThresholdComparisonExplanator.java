/*
 * Explains a comparison operator as a sentence. The localized description of the operator is
 * placed in front of the caller's parameters, and the combined array is formatted into the
 * threshold comparison message pattern.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.linkserver.plugin.context.netmanagement.Lres;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class ThresholdComparisonExplanator implements Explanator
{
    public static final Map<String, String> COMPARISON_DESCRIPTIONS = new HashMap<String, String>()
    {{
        put(">", Lres.get().getString("comparisonResultGreater"));
        put(">=", Lres.get().getString("comparisonResultGreaterOrEqual"));
        put("<", Lres.get().getString("comparisonResultLess"));
        put("<=", Lres.get().getString("comparisonResultLessOrEqual"));
        put("==", Lres.get().getString("comparisonResultEqual"));
        put("!=", Lres.get().getString("comparisonResultNotEqual"));
    }};
    
    @Override
    public String explain(String operationValue, Object... parameters)
    {
        // NB: insert operation into parameters before the actual value
        Object[] fullParameters = new Object[parameters.length + 1];
        // The operator text becomes {0} and the caller's parameters shift to {1} onwards. For
        // example, explain(">", 90) formats the pattern with the description of ">" followed by
        // 90.
        fullParameters[0] = getOperationDescription(operationValue);
        for (int i = 0; i < parameters.length; i++)
        {
            fullParameters[1 + i] = parameters[i];
        }
        
        return MessageFormat.format(Lres.get().getString("alertThresholdComparisonMessage"), fullParameters);
    }
    
    public Object getOperationDescription(String operationValue)
    {
        // Returns null for an operator that is not one of the six keys, so {0} is then formatted
        // from null.
        return COMPARISON_DESCRIPTIONS.get(operationValue);
    }
}
