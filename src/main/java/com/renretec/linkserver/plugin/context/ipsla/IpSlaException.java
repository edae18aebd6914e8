/*
 * Exception type for IP SLA errors; each constructor forwards its message, details or cause
 * unchanged to the matching AggreGateException constructor.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.AggreGateException;

public class IpSlaException extends AggreGateException {

    public IpSlaException(String message) {
        super(message);
    }

    public IpSlaException(String message, String details) {
        super(message, details);
    }

    public IpSlaException(Throwable cause) {
        super(cause);
    }

    public IpSlaException(String message, Throwable cause) {
        super(message, cause);
    }
}
