/*
 * A SoapException carrying the localized operationParametersException message around its cause.
 */
package com.renretec.linkserver.plugin.device.soap;

@SuppressWarnings("serial")
public class SoapOperationParametersException extends SoapException {

  public SoapOperationParametersException(Throwable cause) {
    super(Lres.get().getString("operationParametersException"), cause);
  }
}
