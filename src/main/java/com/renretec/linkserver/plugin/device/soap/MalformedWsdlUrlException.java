/*
 * Wraps a MalformedURLException as a SoapException, taking its message from Lres under the
 * malformedWsdlUrlException key.
 */
package com.renretec.linkserver.plugin.device.soap;

import java.net.MalformedURLException;

@SuppressWarnings("serial")
public class MalformedWsdlUrlException extends SoapException {
	public MalformedWsdlUrlException(MalformedURLException ex) {
		super(Lres.get().getString("malformedWsdlUrlException"), ex);
	}
}
