/*
 * Defines this driver's exception type, an AggreGateException built from a log message and a cause
 * passed to the parent constructor.
 */
package com.renretec.linkserver.plugin.device.application;

import com.renretec.aggregate.common.AggreGateException;

public class ApplicationException extends AggreGateException {

    /**
     * Constructs a new instance.
     */
    public ApplicationException(String userMessageString, String logMessageString, Throwable cause) {
        super(logMessageString, cause);
    }


}
