/*
 * Pairs one chosen operation value with its specification; the specification supplies the display
 * name and produces the explanation text.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

public class Operation
{
    String value;
    OperationSpecification spec;
    
    public Operation(String valueString, OperationSpecification anOperationSpecification)
    {
        value = valueString;
        spec = anOperationSpecification;
    }
    
    public String getMeaning(Object... parameters)
    {
        return spec.getMeaning(value, parameters);
    }
    
    public String getName()
    {
        return spec.getName(value);
    }
    
    public String getValue()
    {
        return value;
    }
    
}
