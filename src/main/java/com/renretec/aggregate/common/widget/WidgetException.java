/*
 * Error raised by widget import and export; both constructors pass the message, and the cause when
 * given, straight to ContextException.
 */
package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.context.ContextException;

/**
 * A widget that cannot be built, read or written. It is a context error, so that callers that
 * handle context errors handle it too.
 */
public class WidgetException extends ContextException
{
  public WidgetException(String message)
  {
    super(message);
  }

  public WidgetException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
