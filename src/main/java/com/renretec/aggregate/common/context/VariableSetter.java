/*
 * Lets plugged-in code store one variable's value, given the context, definition, caller, request
 * and the new table.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Writes the value of one variable instead of the context's own setter. Returns false when the
 * value was not applied, so no change is reported.
 */
public interface VariableSetter
{
  boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException;
}
