/*
 * A SoapException carrying the localized operationInputFormatException message around a cause.
 */
package com.renretec.linkserver.plugin.device.soap;

@SuppressWarnings("serial")
public class SoapOperationInputFormat extends SoapException {

  public SoapOperationInputFormat(Throwable cause) {
    super(Lres.get().getString("operationInputFormatException"), cause);
  }
}
