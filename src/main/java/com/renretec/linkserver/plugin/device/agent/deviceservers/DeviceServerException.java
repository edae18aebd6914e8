/*
 * Exception subclass with no fields or behaviour of its own; each constructor passes its message,
 * cause or both unchanged to the matching AggreGateException constructor.
 */
package com.renretec.linkserver.plugin.device.agent.deviceservers;

import com.renretec.aggregate.common.AggreGateException;

public class DeviceServerException extends AggreGateException
{
    public DeviceServerException(String message)
    {
        super(message);
    }
    
    public DeviceServerException(Throwable cause)
    {
        super(cause);
    }
    
    public DeviceServerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
