/*
 * Lets a function's work be plugged in: given the context, definition, caller, request and input,
 * it returns the output table.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.datatable.DataTable;

/**
 * Runs one function of a context.
 */
public interface FunctionImplementation
{
  DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException;
}
