/*
 * A ContextException for failed validation; each constructor passes its message and/or cause
 * straight to the superclass.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.context.ContextException;

public class ValidationException extends ContextException
{
  public ValidationException(String message)
  {
    super(message);
  }
  
  public ValidationException(Throwable cause)
  {
    super(cause);
  }
  
  public ValidationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
