/*
 * Evaluates expression strings with an Evaluator over a DefaultReferenceResolver and checks
 * precedence, associativity, numeric result types, null handling, escapes, literals and colour
 * conversion. eval builds a fresh evaluator for every call, so no state carries from one
 * expression to the next.
 */
package com.renretec.aggregate.common.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TestExpressionOperators
{
  private static Object eval(String text) throws Exception
  {
    return new Evaluator(new DefaultReferenceResolver()).evaluate(new Expression(text));
  }
  
  @Test
  public void testPrecedence() throws Exception
  {
    assertEquals(14, eval("2 + 3 * 4"));
    assertEquals(20, eval("(2 + 3) * 4"));
    // Subtraction is left-associative: (10 - 4) - 3 = 3, not 10 - (4 - 3) = 9.
    assertEquals(3, eval("10 - 4 - 3"));
    assertEquals(-6, eval("-2 * 3"));
    // && binds tighter than ||, so this is true || (false && false), which is true.
    assertEquals(true, eval("true || false && false"));
    assertEquals(true, eval("1 + 2 == 3 && !false"));
    assertEquals(false, eval("!(1 < 2)"));
  }
  
  @Test
  public void testConditionalIsRightAssociativeAndLowest() throws Exception
  {
    // Parsed as false ? 1 : (true ? 2 : 3), which gives 2.
    assertEquals(2, eval("false ? 1 : true ? 2 : 3"));
    assertEquals("Yes", eval("2 * 2 == 4 ? 'Yes' : 'No'"));
  }
  
  @Test
  public void testDivisionKeepsIntegersOnlyWhenExact() throws Exception
  {
    assertEquals(4, eval("8 / 2"));
    // Integer operands keep an integer result only when the division is exact; 7 / 2 gives the
    // Double 3.5.
    assertEquals(3.5, eval("7 / 2"));
    assertEquals(1, eval("7 % 3"));
  }
  
  @Test
  public void testIntegerOverflowWidens() throws Exception
  {
    // The sum passes Integer.MAX_VALUE, so the result becomes the Long 2147483648 instead of
    // wrapping to a negative int.
    assertEquals(2147483648L, eval("2147483647 + 1"));
  }
  
  @Test
  public void testPlusConcatenatesStrings() throws Exception
  {
    assertEquals("CPU: 5%", eval("'CPU: ' + 5 + '%'"));
  }
  
  @Test
  public void testEqualityAcrossTypes() throws Exception
  {
    assertEquals(true, eval("3 == 3.0"));
    // Equality converts across types, yet null equals only null, so null == 0 is false.
    assertEquals(true, eval("'5' == 5"));
    assertEquals(true, eval("null == null"));
    // the process alert's path choices pass NULL
    assertEquals(true, eval("NULL == null"));
    assertEquals(false, eval("null == 0"));
    assertEquals(true, eval("'b' > 'a'"));
  }
  
  @Test
  public void testOrderingWithNullIsFalse() throws Exception
  {
    assertFalse((Boolean) eval("null < 1"));
    assertFalse((Boolean) eval("null >= 1"));
  }
  
  @Test
  public void testArithmeticWithNullGivesNull() throws Exception
  {
    assertNull(eval("null + 1"));
  }
  
  @Test
  public void testStringEscapes() throws Exception
  {
    // Inside single quotes, \' gives a quote and \\ a backslash, while a double quote needs no
    // escape.
    assertEquals("a'b\"c\\d", eval("'a\\'b\"c\\\\d'"));
  }
  
  @Test
  public void testLiterals() throws Exception
  {
    assertEquals(30.0, eval("3.0E1"));
    // A literal with more digits than a double can hold exactly still parses, as a Double.
    assertTrue(eval("-3.5324353664565476456464564656464646453453245") instanceof Double);
    // An empty expression evaluates to null rather than failing.
    assertNull(eval(""));
  }
  
  @Test
  public void testNumbersAsColorsFollowColorFields() throws Exception
  {
    Evaluator evaluator = new Evaluator(new DefaultReferenceResolver());
    // The colour's alpha is read from the number itself, so the two numbers give different alphas,
    // and alpha() agrees with evaluateToColor.
    assertEquals(255, evaluator.evaluateToColor(new Expression("16711680")).getAlpha());
    assertEquals(128, evaluator.evaluateToColor(new Expression("-2130771968")).getAlpha());
    assertEquals(255, eval("alpha(16711680)"));
  }
}
