/*
 * A checked exception for context operations, built from a message, a cause, or both with a
 * details string.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.AggreGateException;

/**
 * A failed operation on a context. The code, when set, tells clients the kind of failure.
 */
public class ContextException extends AggreGateException
{
  /**
   * Null unless setCode is called; no constructor takes a code, so it is attached after the
   * exception is built.
   */
  private String code;
  
  public ContextException(String message)
  {
    super(message);
  }
  
  public ContextException(Throwable cause)
  {
    super(cause);
  }
  
  public ContextException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  public ContextException(String message, Throwable cause, String details)
  {
    super(message, cause, details);
  }
  
  public String getCode()
  {
    return code;
  }
  
  public void setCode(String code)
  {
    this.code = code;
  }
}
