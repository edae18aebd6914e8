package com.renretec.aggregate.common.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.renretec.aggregate.common.util.SyntaxErrorException;

import org.junit.Test;

public class TestExpressionErrors
{
  private static Object eval(String text) throws Exception
  {
    return new Evaluator(new DefaultReferenceResolver()).evaluate(new Expression(text));
  }
  
  @Test
  public void testSyntaxErrors() throws Exception
  {
    // Each text is invalid in its own way: a dangling operator, an unclosed parenthesis or string,
    // a bare word, two operands with nothing between them, a doubled operator, a conditional
    // without ':', an unfinished argument list and a single '='.
    String[] texts = { "1 +", "(1", "'abc", "foo", "1 2", "2 * * 3", "a ? 1", "f(1,", "1 = 1" };
    
    for (String text : texts)
    {
      try
      {
        // With false, function names are not checked, so each failure here comes from the syntax
        // alone.
        ExpressionUtils.validateSyntax(new Expression(text), false);
        fail("No syntax error in: " + text);
      }
      catch (SyntaxErrorException ex)
      {
        // Expected
      }
    }
  }
  
  @Test
  public void testEvaluationErrors() throws Exception
  {
    // These texts parse; they fail only when evaluated: an unknown function, division by zero, a
    // reference with no value, text times a number, and a function missing its arguments.
    String[] texts = { "unknownFunction()", "1 / 0", "{field}", "'a' * 2", "substring()" };
    
    for (String text : texts)
    {
      try
      {
        eval(text);
        fail("No evaluation error in: " + text);
      }
      catch (EvaluationException ex)
      {
        // Expected
      }
    }
  }
  
  @Test(expected = SyntaxErrorException.class)
  public void testCheckedFunctions() throws Exception
  {
    // With true, function names are checked too, so a call to an unknown function is already a
    // syntax error.
    ExpressionUtils.validateSyntax(new Expression("custom(1)"), true);
  }
  
  @Test
  public void testNumberResults() throws Exception
  {
    Evaluator evaluator = new Evaluator(new DefaultReferenceResolver());
    // Without validation a null result (a tracker's location before its first report) is null
    assertNull(evaluator.evaluateToNumber(new Expression("null"), false, true));
    // A text holding a number is converted, so '55.5' gives 55.5.
    assertEquals(55.5, evaluator.evaluateToNumber(new Expression("'55.5'"), false, true).doubleValue(), 0);
    try
    {
      // With true, a text that is not a number is an evaluation error rather than a null result.
      evaluator.evaluateToNumber(new Expression("'abc'"), true, true);
      fail("No evaluation error for a text that is not a number");
    }
    catch (EvaluationException ex)
    {
      // Expected
    }
  }
}
