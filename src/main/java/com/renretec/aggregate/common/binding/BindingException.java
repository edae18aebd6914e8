/*
 * The checked error that binding providers throw on failed writes or failed listener setup, with
 * an optional cause.
 */
package com.renretec.aggregate.common.binding;

import com.renretec.aggregate.common.AggreGateException;

public class BindingException extends AggreGateException
{
  public BindingException(String message)
  {
    super(message);
  }

  public BindingException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public BindingException(Throwable cause)
  {
    super(cause);
  }
}
