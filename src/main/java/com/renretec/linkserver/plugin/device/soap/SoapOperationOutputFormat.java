/*
 * A SoapException carrying the localized operationOutputFormatException message around its cause.
 */
package com.renretec.linkserver.plugin.device.soap;

@SuppressWarnings("serial")
public class SoapOperationOutputFormat extends SoapException {

  public SoapOperationOutputFormat(Throwable cause) {
    super(Lres.get().getString("operationOutputFormatException"), cause);
  }
}
