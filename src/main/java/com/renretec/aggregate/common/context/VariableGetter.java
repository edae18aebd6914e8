/*
 * Lets plugged-in code read one variable's value, given the context, definition, caller and
 * request.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Reads the value of one variable instead of the context's own getter.
 */
public interface VariableGetter
{
  DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request) throws ContextException;
}
