/*
 * The error of expression evaluation. It is thrown for missing resolvers, unknown functions or
 * properties and failed conversions, and it wraps runtime and context errors with their cause.
 */
package com.renretec.aggregate.common.expression;

import com.renretec.aggregate.common.AggreGateException;

public class EvaluationException extends AggreGateException
{
  public EvaluationException(String message)
  {
    super(message);
  }

  public EvaluationException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public EvaluationException(Throwable cause)
  {
    super(cause);
  }
}
