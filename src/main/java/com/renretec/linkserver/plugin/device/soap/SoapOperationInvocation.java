/*
 * A SoapException carrying the localized invocationException message around a cause.
 */
package com.renretec.linkserver.plugin.device.soap;

@SuppressWarnings("serial")
public class SoapOperationInvocation extends SoapException {

  public SoapOperationInvocation(Throwable cause) {
    super(Lres.get().getString("invocationException"), cause);
  }
}
