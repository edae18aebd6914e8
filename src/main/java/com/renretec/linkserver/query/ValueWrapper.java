/*
 * Pairs an expression with its evaluated value so both stay available for output.
 */
package com.renretec.linkserver.query;

/**
 * The value of an expression met while processing a parameterized text, kept beside the
 * expression text so that it can be written out in the form its type needs.
 */
public class ValueWrapper
{
  private final String expression;
  private final Object value;
  
  public ValueWrapper(String expression, Object value)
  {
    this.expression = expression;
    this.value = value;
  }
  
  public String getExpression()
  {
    return expression;
  }
  
  public Object getValue()
  {
    return value;
  }
  
  @Override
  public String toString()
  {
    // A null value prints as the text "null". The expression is not part of the output.
    return String.valueOf(value);
  }
}
