/*
 * Exception type for failures while reading or evaluating connection status expressions, keeping
 * the underlying cause.
 */
package com.renretec.linkserver.plugin.device.ip;

import com.renretec.aggregate.common.AggreGateException;

public class ConnectionStatusEvaluationException extends AggreGateException {
    
    public ConnectionStatusEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }
}
