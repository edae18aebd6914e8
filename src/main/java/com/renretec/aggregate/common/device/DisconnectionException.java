/*
 * Exception type kept apart from DeviceException, so callers can catch disconnection on its own;
 * built from a message, a cause or both.
 */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.AggreGateException;

public class DisconnectionException extends AggreGateException
{
  public DisconnectionException(String message)
  {
    super(message);
  }

  public DisconnectionException(Throwable cause)
  {
    super(cause);
  }

  public DisconnectionException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
