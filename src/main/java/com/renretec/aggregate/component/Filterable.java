/*
 * Receives toolbar filter text with its mode, and optionally builds expressions.
 */
package com.renretec.aggregate.component;

import com.renretec.aggregate.common.datatable.DataTableUtils;

public interface Filterable 
{
    public String buildFilterExpression(String expression);
    
    public void filter(String text, DataTableUtils.FilterMode mode);
}
