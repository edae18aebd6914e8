/*
 * Signals failures of table operations as a ContextException, so handlers of context errors catch
 * it too; each constructor passes its message and cause straight to the superclass.
 */
package com.renretec.aggregate.common.datatable;

import com.renretec.aggregate.common.context.ContextException;

public class DataTableException extends ContextException
{
  public DataTableException(String message)
  {
    super(message);
  }
  
  public DataTableException(Throwable cause)
  {
    super(cause);
  }
  
  public DataTableException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
