/*
 * Wraps a failure during WSDL processing under a localized message and passes itself to the
 * driver's general exception handler.
 */
package com.renretec.linkserver.plugin.device.soap;

public class WsdlProcessingError extends SoapException
{

    public WsdlProcessingError(Throwable cause)
    {
        super(Lres.get().getString("errorProcessingWsdl"), cause);
    }

    @Override
    void handleIn(SoapDeviceDriver soapDeviceDriver)
    {
        soapDeviceDriver.handleException(getMessage(), this);
    }
}
