/*
 * A ContextException subtype, so handlers that catch ContextException catch it too; its code stays
 * null until setCode is called.
 */
package com.renretec.aggregate.common.context;

/**
 * The caller lacks the permissions an operation on a context needs.
 */
public class ContextSecurityException extends ContextException
{
  public ContextSecurityException(String message)
  {
    super(message);
  }
  
  public ContextSecurityException(Throwable cause)
  {
    super(cause);
  }
  
  public ContextSecurityException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
