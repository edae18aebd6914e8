/*
 * Checked AggreGateException for failed device operations, built from a message, a cause or both.
 */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.AggreGateException;

public class DeviceException extends AggreGateException
{
  public DeviceException(String message)
  {
    super(message);
  }

  public DeviceException(Throwable cause)
  {
    super(cause);
  }

  public DeviceException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
