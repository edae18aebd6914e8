/*
 * Exception for this package that passes a log message and underlying cause on to
 * AggreGateException.
 */
package com.renretec.linkserver.plugin.device.smpp;

import com.renretec.aggregate.common.AggreGateException;

public class SmppException extends AggreGateException
{
  public SmppException(String userMessageString, String logMessageString, Throwable cause)
  {
    super(logMessageString, cause);
  }
}
