package com.renretec.aggregate.common.expression;

/**
 * A function that expressions call by name, e.g. "length({str})".
 */
public interface Function
{
  Object execute(Evaluator evaluator, Object... parameters) throws EvaluationException;
  
  /**
   * The group the function is listed under, one of Functions.GROUP_*.
   */
  String getCategory();
  
  /**
   * The parameters as shown to users, e.g. "String string, Integer beginIndex".
   */
  String getParametersFootprint();
  
  /**
   * The type of the result as shown to users, e.g. "Integer".
   */
  String getReturnValue();
}
