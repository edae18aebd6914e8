/*
 * A plain AggreGateException subclass with a message-only and a message-and-cause constructor that
 * pass straight to the superclass; it adds no state.
 */
package com.renretec.linkserver.security;

import com.renretec.aggregate.common.AggreGateException;

/**
 * A failure of the licence check whose cause is not one of the licence's own messages.
 */
public class UnspecifiedException extends AggreGateException
{
  public UnspecifiedException(String message)
  {
    super(message);
  }
  
  public UnspecifiedException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
