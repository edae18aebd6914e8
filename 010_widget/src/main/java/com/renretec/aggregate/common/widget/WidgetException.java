package com.renretec.aggregate.common.widget;

import com.renretec.aggregate.common.AggreGateException;

public class WidgetException extends AggreGateException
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
