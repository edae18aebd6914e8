/*
 * Base class for expression functions. It stores the category, parameter footprint and return type
 * strings given at construction and returns them unchanged. Subclasses supply execute() and call
 * checkParameters() first, so a short argument list fails with a clear message.
 */
package com.renretec.aggregate.common.expression.function;

import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Function;

/**
 * A function with its listing details; subclasses implement execute().
 */
public abstract class AbstractFunction implements Function
{
  private final String category;
  private final String parametersFootprint;
  private final String returnValue;
  
  public AbstractFunction(String category, String parametersFootprint, String returnValue)
  {
    this.category = category;
    this.parametersFootprint = parametersFootprint;
    this.returnValue = returnValue;
  }
  
  public String getCategory()
  {
    return category;
  }
  
  public String getParametersFootprint()
  {
    return parametersFootprint;
  }
  
  public String getReturnValue()
  {
    return returnValue;
  }
  
  /**
   * Throws unless at least count parameters are given.
   */
  protected void checkParameters(int count, Object... parameters) throws EvaluationException
  {
    // Only a lower bound is checked, so extra parameters pass; this lets optional and variadic
    // functions share the check. With count 2 and one parameter the message reads 'Not enough
    // parameters: 2 expected, 1 given'.
    if (parameters.length < count)
    {
      throw new EvaluationException("Not enough parameters: " + count + " expected, " + parameters.length + " given");
    }
  }
}
