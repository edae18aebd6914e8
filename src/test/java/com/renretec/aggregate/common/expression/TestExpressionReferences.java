package com.renretec.aggregate.common.expression;

import static org.junit.Assert.assertEquals;

import com.renretec.aggregate.common.util.SyntaxErrorException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TestExpressionReferences
{
  @Test
  public void testEnvironmentOfEvaluationComesFirst() throws Exception
  {
    Evaluator evaluator = new Evaluator(new DefaultReferenceResolver());
    evaluator.getEnvironmentResolver().set("x", 1);
    
    // With no environment passed, {env/x} is read from the evaluator's own environment resolver: 1
    // + 1 = 2.
    assertEquals(2, evaluator.evaluate(new Expression("{env/x} + 1")));
    
    Map<String, Object> env = new HashMap<String, Object>();
    env.put("x", 10);
    // An environment passed to evaluate takes precedence over the resolver's value: 10 + 1 = 11.
    assertEquals(11, evaluator.evaluate(new Expression("{env/x} + 1"), new EvaluationEnvironment(env)));
  }
  
  @Test
  public void testSchemaResolver() throws Exception
  {
    Evaluator evaluator = new Evaluator(new DefaultReferenceResolver());
    // This resolver answers every reference in the "tracker" schema, including the empty remainder
    // in {tracker/}.
    evaluator.setResolver("tracker", new AbstractReferenceResolver()
    {
      public Object resolveReference(Reference ref, EvaluationEnvironment environment)
      {
        return 42;
      }
    });
    
    assertEquals(true, evaluator.evaluate(new Expression("{tracker/} > 40")));
    assertEquals(true, evaluator.evaluate(new Expression("hasResolver('tracker')")));
  }
  
  @Test
  public void testFindReferencesIncludesParameters() throws Exception
  {
    // A reference inside function parameters is listed right after the reference that holds it, in
    // text order.
    List<Reference> refs = ExpressionUtils.findReferences(new Expression("{a} + {ctx:f({b})$c} > 0 ? {env/d} : 1"));
    
    assertEquals(4, refs.size());
    assertEquals("a", refs.get(0).getImage());
    assertEquals("ctx:f({b})$c", refs.get(1).getImage());
    assertEquals("b", refs.get(2).getImage());
    assertEquals("env/d", refs.get(3).getImage());
  }
  
  @Test
  public void testUnknownSchemaIsEvaluationError() throws Exception
  {
    try
    {
      new Evaluator(new DefaultReferenceResolver()).evaluate(new Expression("{nowhere/x}"));
    }
    catch (EvaluationException ex)
    {
      return;
    }
    // Reached only when evaluate throws nothing.
    throw new AssertionError("No evaluation error");
  }
  
  @Test(expected = SyntaxErrorException.class)
  public void testUnclosedReference() throws Exception
  {
    // An unclosed brace is raised by evaluate as a syntax error, not as an evaluation error.
    new Evaluator(new DefaultReferenceResolver()).evaluate(new Expression("{str == 1"));
  }
}
