/*
 * Turns a sequence of items into one expression string of nested conditionals, one level per item.
 * The ValueMapper supplies the value each item is compared against and the result it yields. An
 * empty sequence, or the end of the sequence, gives the default value.
 */
package com.renretec.linkserver.plugin.context.netmanagement.helpers;

import java.util.Iterator;

public class CaseBindingGenerator<T> {
    
    protected String conditionExpression;    
    private String defaultValue;
    private ValueMapper<T> valueMapper;

    public CaseBindingGenerator(String conditionExpressionString, String defaultValueString, ValueMapper<T> aValueMapper) {
        this.conditionExpression = conditionExpressionString;
        this.defaultValue = defaultValueString;
        this.valueMapper = aValueMapper;
    }
    
    public String getBinding(Iterable<T> aCollection) {
        return getBinding(aCollection.iterator());
    }
    
    /**
     * Recurses once per remaining item and consumes the iterator. With expression {x}, default 0
     * and items mapping a to 1 and b to 2, the result is ({x} == "a" ? 1 : ({x} == "b" ? 2 : 0)).
     */
    public String getBinding(Iterator<T> iterator) {
        if (!iterator.hasNext())
            return defaultValue;
        
        T object = iterator.next();
        
        // Builds a nested conditional: (expr == "value" ? result : <rest or default>)
        String condition = "(" + conditionExpression + " == \"" + valueMapper.getConditionValue(object) + "\"";    
        
        return condition + " ? " + valueMapper.getResultValue(object) + " : " + getBinding(iterator) + ")";
    }

    /**
     * The condition value is placed inside double quotes, while the result value is inserted as
     * written.
     */
    public interface ValueMapper<T> {
        String getConditionValue(T v);
        String getResultValue(T v);
    }
    
}
