/*
 * Evaluates an expression string and returns the result as a boxed JDBC-friendly value: String,
 * Integer, Long, Double, Boolean or java.sql.Date. Each type has a three-argument overload that
 * passes a null argument array to its four-argument form. Every four-argument form first calls
 * prepareEvaluator and then makes one typed evaluation of a new Expression built from the same
 * string. prepareEvaluator builds the Evaluator from the environment returned by
 * SQLSubsystem.getEnvironment(), an optional default context and table, and the array elements
 * bound as numbered variables. A null expression gives a null result at every entry point.
 */
package com.renretec.linkserver.plugin.context.queries.sql.functions;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.linkserver.plugin.context.queries.sql.SQLSubsystem;

import java.sql.Array;
import java.sql.Date;
import java.sql.SQLException;

public class EvaluationFunctions
{
  /**
   * Same as the four-argument form with no argument array, so no numbered variables are bound.
   */
  public static String evaluateToString(String expression, String defaultContext,
      String defaultTable) throws Exception
  {
    return evaluateToString(expression, defaultContext, defaultTable, null);
  }

  /**
   * A null expression yields null before any context lookup or table construction is done.
   */
  public static String evaluateToString(String expression, String defaultContext,
      String defaultTable, Array arguments) throws Exception
  {
    Evaluator evaluator = prepareEvaluator(expression, defaultContext, defaultTable, arguments);

    if (evaluator == null)
    {
      return null;
    }

    return evaluator.evaluateToString(new Expression(expression));
  }

  public static Integer evaluateToInt(String expression, String defaultContext,
      String defaultTable) throws Exception
  {
    return evaluateToInt(expression, defaultContext, defaultTable, null);
  }

  /**
   * The evaluated number is narrowed with Number.intValue, so a fractional result such as 3.9
   * comes back as 3.
   */
  public static Integer evaluateToInt(String expression, String defaultContext,
      String defaultTable, Array arguments) throws Exception
  {
    Evaluator evaluator = prepareEvaluator(expression, defaultContext, defaultTable, arguments);

    if (evaluator == null)
    {
      return null;
    }

    return evaluator.evaluateToNumber(new Expression(expression), false, true).intValue();
  }

  public static Long evaluateToLong(String expression, String defaultContext,
      String defaultTable) throws Exception
  {
    return evaluateToLong(expression, defaultContext, defaultTable, null);
  }

  /**
   * Same path as evaluateToInt, but narrowed with longValue, so large integral results keep more
   * range than the Integer variant.
   */
  public static Long evaluateToLong(String expression, String defaultContext,
      String defaultTable, Array arguments) throws Exception
  {
    Evaluator evaluator = prepareEvaluator(expression, defaultContext, defaultTable, arguments);

    if (evaluator == null)
    {
      return null;
    }

    return evaluator.evaluateToNumber(new Expression(expression), false, true).longValue();
  }

  public static Double evaluateToDouble(String expression, String defaultContext,
      String defaultTable) throws Exception
  {
    return evaluateToDouble(expression, defaultContext, defaultTable, null);
  }

  /**
   * Uses the same evaluateToNumber call and flags as the integer variants and keeps the fraction
   * through doubleValue.
   */
  public static Double evaluateToDouble(String expression, String defaultContext,
      String defaultTable, Array arguments) throws Exception
  {
    Evaluator evaluator = prepareEvaluator(expression, defaultContext, defaultTable, arguments);

    if (evaluator == null)
    {
      return null;
    }

    return evaluator.evaluateToNumber(new Expression(expression), false, true).doubleValue();
  }

  public static Boolean evaluateToBoolean(String expression, String defaultContext,
      String defaultTable) throws Exception
  {
    return evaluateToBoolean(expression, defaultContext, defaultTable, null);
  }

  /**
   * Unlike the numeric variants, this calls evaluateToBooleanOrNull rather than evaluateToNumber.
   */
  public static Boolean evaluateToBoolean(String expression, String defaultContext,
      String defaultTable, Array arguments) throws Exception
  {
    Evaluator evaluator = prepareEvaluator(expression, defaultContext, defaultTable, arguments);

    if (evaluator == null)
    {
      return null;
    }

    return evaluator.evaluateToBooleanOrNull(new Expression(expression));
  }

  public static Date evaluateToDate(String expression, String defaultContext,
      String defaultTable) throws Exception
  {
    return evaluateToDate(expression, defaultContext, defaultTable, null);
  }

  public static Date evaluateToDate(String expression, String defaultContext,
      String defaultTable, Array arguments) throws Exception
  {
    Evaluator evaluator = prepareEvaluator(expression, defaultContext, defaultTable, arguments);

    if (evaluator == null)
    {
      return null;
    }

    // The evaluated date is rebuilt as java.sql.Date from its epoch milliseconds, so the
    // time-of-day part stays in the millisecond value.
    return new Date(evaluator.evaluateToDate(new Expression(expression)).getTime());
  }

  /**
   * Returns null only when the expression is null. Otherwise it always returns an Evaluator, even
   * with no thread environment, in which case the manager, context and caller controller are all
   * null.
   */
  private static Evaluator prepareEvaluator(String expression, String defaultContext,
      String defaultTable, Array arguments) throws DataTableException, SQLException
  {
    if (expression == null)
    {
      return null;
    }

    ThreadLocalEnvironment env = SQLSubsystem.getEnvironment();
    ContextManager cm = env != null ? env.getContextManager() : null;
    CallerController cc = env != null ? env.getCallerController() : null;
    // A default context is looked up only when both a manager and a context name exist, and the
    // lookup runs under the caller controller cc.
    Context dc = cm != null && defaultContext != null ? cm.get(defaultContext, cc) : null;
    // A new DataTable is built from the string on every call; nothing is cached between
    // evaluations.
    DataTable dt = defaultTable != null ? new DataTable(defaultTable) : null;

    Evaluator evaluator = new Evaluator(cm, dc, dt, cc);

    if (arguments != null)
    {
      // The JDBC array must materialize as an Object array for this cast to hold.
      Object[] args = (Object[]) arguments.getArray();

      for (int i = 0; i < args.length; i++)
      {
        Object arg = args[i];

        // Element i is bound under the name String.valueOf(i), counting from zero; for example, an
        // array of 'a' and 5 binds "0" to 'a' and "1" to 5.
        evaluator.getEnvironmentResolver().set(String.valueOf(i), arg);
      }
    }

    return evaluator;
  }
}
