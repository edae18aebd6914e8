package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.AggreGateException;

/**
 * Thrown when a text (an expression, a reference, a format) cannot be parsed.
 */
public class SyntaxErrorException extends AggreGateException
{
  public SyntaxErrorException(String message)
  {
    super(message);
  }
  
  public SyntaxErrorException(Throwable cause)
  {
    super(cause);
  }
  
  public SyntaxErrorException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
