/*
 * Exception for a failed storage view operation; each constructor hands its message, its cause or
 * both unchanged to ContextException.
 */
package com.renretec.aggregate.common.view;

import com.renretec.aggregate.common.context.ContextException;

/**
 * A failed operation on a storage view.
 */
public class StorageException extends ContextException
{
  public StorageException(String message)
  {
    super(message);
  }
  
  public StorageException(Throwable cause)
  {
    super(cause);
  }
  
  public StorageException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
