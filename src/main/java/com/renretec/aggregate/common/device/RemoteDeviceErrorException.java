/*
 * AggreGateException type for an error that the remote device itself reports, built from a
 * message, a cause or both.
 */
package com.renretec.aggregate.common.device;

import com.renretec.aggregate.common.AggreGateException;

public class RemoteDeviceErrorException extends AggreGateException
{
  public RemoteDeviceErrorException(String message)
  {
    super(message);
  }

  public RemoteDeviceErrorException(Throwable cause)
  {
    super(cause);
  }

  public RemoteDeviceErrorException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
