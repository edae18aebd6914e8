/*
 * An AggreGateException for failures in event handling, offering the message, cause, and
 * message-with-cause constructors of its parent.
 */
package com.renretec.aggregate.common.event;

import com.renretec.aggregate.common.AggreGateException;

public class EventHandlingException extends AggreGateException
{
  public EventHandlingException(String message)
  {
    super(message);
  }
  
  public EventHandlingException(Throwable cause)
  {
    super(cause);
  }
  
  public EventHandlingException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
