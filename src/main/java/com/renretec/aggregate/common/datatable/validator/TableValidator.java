/*
 * Contract for whole-table checks: validate throws ValidationException on failure, getType gives
 * the one-letter type code ('E' and 'K' in this package) and encode gives the parameter text, null
 * when there is none.
 */
package com.renretec.aggregate.common.datatable.validator;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.ValidationException;

/**
 * Checks a whole table; context manager, context and caller may be null.
 */
public interface TableValidator
{
  public void validate(DataTable table, ContextManager contextManager, Context context, CallerController caller) throws ValidationException;
  
  public char getType();
  
  public String encode();
}
