/*
 * A checked failure that carries its own reaction: handleIn takes the driver, so subclasses can
 * act on it, while this base only logs.
 */
package com.renretec.linkserver.plugin.device.soap;

/**
 * Base of the driver's own failures: a localized message and the underlying cause.
 */
@SuppressWarnings("serial")
public class SoapException extends Exception
{

    public SoapException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Lets the driver deal with the failure; by default it is only logged.
     */
    void handleIn(SoapDeviceDriver soapDeviceDriver)
    {
        // Logged with itself as the throwable, so the stack trace appears with the message.
        SoapLog.GENERIC.warn(getMessage(), this);
    }
}
