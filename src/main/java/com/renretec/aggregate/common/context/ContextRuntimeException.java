/*
 * The unchecked counterpart of ContextException: it carries a message, a cause or both, and has no
 * code.
 */
package com.renretec.aggregate.common.context;

/**
 * A failure in a context operation that cannot throw ContextException.
 */
public class ContextRuntimeException extends RuntimeException
{
  public ContextRuntimeException(String message)
  {
    super(message);
  }
  
  public ContextRuntimeException(Throwable cause)
  {
    super(cause);
  }
  
  public ContextRuntimeException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
