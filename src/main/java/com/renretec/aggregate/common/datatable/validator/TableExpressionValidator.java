/*
 * A table validator of type 'E' that evaluates its expression with an Evaluator bound to the
 * table, context manager, context and caller, and treats a null result as success. Any non-null
 * result becomes the text of the thrown ValidationException, while a failure inside the evaluation
 * is wrapped with the expression quoted.
 */
package com.renretec.aggregate.common.datatable.validator;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.ValidationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;

/**
 * An expression evaluated on the table: null means valid, any other result is the error message.
 */
public class TableExpressionValidator implements TableValidator
{
  public static final char TYPE = 'E';
  
  private final String expression;
  
  public TableExpressionValidator(String expression)
  {
    this.expression = expression;
  }
  
  public String getExpression()
  {
    return expression;
  }
  
  public char getType()
  {
    return TYPE;
  }
  
  public String encode()
  {
    return expression;
  }
  
  public void validate(DataTable table, ContextManager contextManager, Context context, CallerController caller) throws ValidationException
  {
    Object result;
    try
    {
      result = new Evaluator(contextManager, context, table, caller).evaluate(new Expression(expression));
    }
    catch (Exception ex)
    {
      throw new ValidationException("Error evaluating validation expression '" + expression + "': " + ex.getMessage(), ex);
    }
    // Only null passes: a result of false or 0 still fails, with that value's text as the message.
    if (result != null)
    {
      throw new ValidationException(result.toString());
    }
  }
}
