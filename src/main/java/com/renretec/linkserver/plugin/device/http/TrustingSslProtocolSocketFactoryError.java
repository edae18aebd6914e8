/*
 * Error subclass that can wrap a cause, so failures propagate without being declared in throws
 * clauses.
 */
package com.renretec.linkserver.plugin.device.http;

public class TrustingSslProtocolSocketFactoryError extends Error
{
  public TrustingSslProtocolSocketFactoryError()
  {
  }

  public TrustingSslProtocolSocketFactoryError(Throwable throwable)
  {
    super(throwable);
  }
  
}
