/*
 * Checked exception thrown by plugin lifecycle callbacks, built from a message, a cause, or both.
 */
package com.renretec.aggregate.common.plugin;

import com.renretec.aggregate.common.AggreGateException;

public class PluginException extends AggreGateException
{
  public PluginException(String message)
  {
    super(message);
  }
  
  public PluginException(Throwable cause)
  {
    super(cause);
  }
  
  public PluginException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
