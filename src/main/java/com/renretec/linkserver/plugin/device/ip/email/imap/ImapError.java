/*
 * Exception type for IMAP failures, carrying a message and the underlying cause.
 */
package com.renretec.linkserver.plugin.device.ip.email.imap;

import com.renretec.aggregate.common.AggreGateException;

public class ImapError extends AggreGateException
{
  public ImapError(String message, Throwable cause)
  {
    super(message, cause);
  }
}
