/*
 * Explains an operation by looking up its message pattern in the supplied map and formatting it
 * with MessageFormat, so the parameters fill {0}, {1} and so on.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import java.text.MessageFormat;
import java.util.Map;

public class StupidExplanator implements Explanator
{
    Map<String, String> meanings;
    
    public StupidExplanator(Map<String, String> meaningsMap)
    {
        meanings = meaningsMap;
    }
    
    @Override
    public String explain(String operationValue, Object... parameters)
    {
        return MessageFormat.format(meanings.get(operationValue), parameters);
    }
    
}
