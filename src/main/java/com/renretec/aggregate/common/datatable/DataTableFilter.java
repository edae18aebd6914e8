/*
 * Decides whether a table satisfies a boolean expression that is parsed once when the filter is
 * built and evaluated by a fresh Evaluator on every check. The short pass overload checks the
 * whole table with no context; the full one can instead test each record in a table of its own,
 * stopping at the first match. Environment entries are copied into the evaluator before each
 * evaluation.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;

import java.util.Map;

/**
 * A boolean expression that decides whether a table passes, e.g. "{int} > 4 && {str} == 'test'".
 * Field references read the first record unless they name a row ({int[1]}); "{env/name}" reads the
 * environment given with the table.
 */
public class DataTableFilter
{
  /**
   * Kept as given for getFilterExpression and toString, and tested for blank in pass.
   */
  private final String filterExpression;
  private final Expression expression;
  
  public DataTableFilter(String filterExpression)
  {
    this.filterExpression = filterExpression;
    // Parsed once here so repeated pass calls reuse the same Expression.
    this.expression = new Expression(filterExpression);
  }
  
  public String getFilterExpression()
  {
    return filterExpression;
  }
  
  public boolean pass(DataTable table, Map<String, Object> environment, CallerController caller, ContextManager contextManager) throws Exception
  {
    return pass(table, environment, caller, contextManager, null, true);
  }
  
  /**
   * With wholeTable the expression is evaluated once on the table; otherwise the table passes when
   * the expression holds for any of its records taken alone. An empty expression passes every table.
   */
  public boolean pass(DataTable table, Map<String, Object> environment, CallerController caller, ContextManager contextManager, Context context, boolean wholeTable) throws Exception
  {
    if (filterExpression == null || filterExpression.trim().isEmpty())
    {
      return true;
    }
    // A null table cannot be split into records, so it is evaluated as is even when wholeTable is
    // false.
    if (wholeTable || table == null)
    {
      return evaluate(table, environment, caller, contextManager, context);
    }
    for (DataRecord rec : table)
    {
      // Each record is cloned into a table of the same format, so first-record references read it
      // and the source table is left unchanged. Example: records with int 3 and 5 and "{int} > 4"
      // fail on the first and pass on the second.
      DataTable single = new DataTable(table.getFormat());
      single.addRecord(rec.clone());
      if (evaluate(single, environment, caller, contextManager, context))
      {
        return true;
      }
    }
    // Reached when no record matched, including for a table with no records.
    return false;
  }
  
  private boolean evaluate(DataTable table, Map<String, Object> environment, CallerController caller, ContextManager contextManager, Context context) throws Exception
  {
    // A new evaluator per call keeps environment values of one check out of the next.
    Evaluator evaluator = new Evaluator(contextManager, context, table, caller);
    if (environment != null)
    {
      for (Map.Entry<String, Object> en : environment.entrySet())
      {
        evaluator.getEnvironmentResolver().set(en.getKey(), en.getValue());
      }
    }
    return evaluator.evaluateToBoolean(expression);
  }
  
  @Override
  public String toString()
  {
    return filterExpression;
  }
}
