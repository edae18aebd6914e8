package com.renretec.aggregate.common.expression;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TestRegularExpressions
{
  private static Object eval(String text) throws Exception
  {
    return new Evaluator(new DefaultReferenceResolver()).evaluate(new Expression(text));
  }
  
  @Test
  public void testWholeTextMustMatch() throws Exception
  {
    // The pattern must match the whole text: 'tst' does not match 'ktr_tst_evt', but '.*tst.*'
    // does.
    assertEquals(true, eval("'xx' ~= 'x*'"));
    assertEquals(false, eval("'xx' ~= 'x?'"));
    assertEquals(false, eval("'ktr_tst_evt' ~= 'tst'"));
    assertEquals(true, eval("'ktr_tst_evt' ~= '.*tst.*'"));
  }
  
  @Test
  public void testMatchHasEqualityPrecedence() throws Exception
  {
    // + binds tighter than ~=, so the pattern is 'ab', and && binds looser.
    assertEquals(true, eval("'ab' ~= 'a' + 'b' && true"));
  }
  
  @Test
  public void testNullNeverMatches() throws Exception
  {
    assertEquals(false, eval("null ~= '.*'"));
  }
  
  @Test(expected = EvaluationException.class)
  public void testInvalidPattern() throws Exception
  {
    // An unclosed group is an evaluation error, raised when the match runs.
    eval("'a' ~= '('");
  }
}
