/*
 * Tests a cell's text against the filter box in one of three ways: a case-insensitive substring, a
 * boolean expression evaluated for the cell's record, or a regular expression. Each method is
 * static and stands alone.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;

import java.util.regex.Matcher;

/**
 * Checks of the table editors' filter box: each returns true when the cell text passes.
 */
public class FilterHelper
{
  /**
   * The text contains the filter, ignoring case; an empty filter passes everything.
   */
  public static boolean plainTextCheck(String data, String filter)
  {
    if (filter == null || filter.length() == 0)
    {
      return true;
    }
    return data != null && data.toLowerCase().contains(filter.toLowerCase());
  }
  
  /**
   * The expression holds for the record; the cell text is in the environment as "value".
   */
  public static boolean expressionCheck(Evaluator evaluator, Expression expression, int record, String data)
  {
    try
    {
      // The evaluator's row and "value" variable are set for this cell and stay set after the
      // call, so each check overwrites what the previous one left.
      evaluator.getDefaultResolver().setDefaultRow(record);
      evaluator.getEnvironmentResolver().set("value", data);
      return evaluator.evaluateToBoolean(expression);
    }
    catch (Exception ex)
    {
      // Any failure, such as an expression that cannot be evaluated or does not give a boolean,
      // counts as not passing instead of stopping the filtering.
      return false;
    }
  }
  
  /**
   * The regular expression is found in the cell text.
   */
  public static boolean regularExpressionCheck(Matcher matcher, int record, String data)
  {
    if (data == null)
    {
      return false;
    }
    // One matcher is reused across cells: reset binds it to this text, and find succeeds on a
    // match anywhere inside it, not only on a whole-text match.
    matcher.reset(data);
    return matcher.find();
  }
}
