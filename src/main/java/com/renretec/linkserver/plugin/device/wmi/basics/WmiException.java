/*
 * Exception for WMI failures. It can hand back its cause as a JIAutomationException when that is
 * what it wraps.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.aggregate.common.AggreGateException;

import org.jinterop.dcom.impls.automation.JIAutomationException;

public class WmiException extends AggreGateException {
    
    private static final long serialVersionUID = -1646596298271386625L;
    
    public WmiException(String message) {
        super(message);
    }
    
    public WmiException(String message, Throwable cause) {
        super(message, cause);
    }
    
    public JIAutomationException asJIAutomationException() {
        Throwable cause = getCause();
        // Returns null both when there is no cause and when the cause is of another type, because
        // instanceof is false for null.
        if (!(cause instanceof JIAutomationException)) {
            return null;
        }
        return (JIAutomationException)cause;
    }
    
    /**
     * When there is no automation cause, it throws the argument rather than this exception, so the
     * caller decides what gets rethrown.
     */
    public JIAutomationException asJIAutomationExceptionOrThrow(WmiException wmiException) throws WmiException {
        JIAutomationException ex = asJIAutomationException();
        if (ex == null) {
            throw wmiException;
        }
        return ex;
    }
}
