/*
 * Tracks whether the current synchronization cycle of one service has hit an error and turns that
 * into outage start and stop calls on the service. A cycle is expected to run
 * startSynchronization, then any number of reportError calls, then finishSynchronization, which
 * ends the outage only if no error was recorded. The error flag has three states: null means not
 * yet known, and isOk then recovers it from the service's stored result variable.
 * ignoreNextSynchronization lets an error survive one cycle's reset.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceContext;

import org.apache.log4j.Logger;

/**
 * Contains methods and fields used for keeping time in the service and its current status.
 */
public class NewServiceStatus
{
    
    /**
     * Logger category used by log at debug level.
     */
    public static final String LOG = "ag.device.service";

    Service service;
    
    /**
     * Null until the first cycle, first isOk call or first reportError; true means an error is
     * pending for the current cycle.
     */
    private Boolean errorOccurred;
    
    /**
     * When set, the next startSynchronization keeps the previous error and reason instead of
     * clearing them; finishSynchronization clears it again.
     */
    private boolean ignoreNextSynchronization = false;
    
    private String currentError = "";
    
    public NewServiceStatus(Service aService)
    {
        service = aService;
        log("created");
    }
    
    public String getResultVariableName()
    {
        return service.getResultVariableName();
    }
    
    public DeviceContext getDeviceContext()
    {
        return service.getDeviceContext();
    }
    
    public void startSynchronization()
    {
        // Turns an unknown flag into "no error" before the reset check, so the flag is never null
        // after a cycle starts, even when the reset is skipped.
        log("start sync");
        if (errorOccurred == null)
        {
            errorOccurred = false;
        }
        
        if (!ignoreNextSynchronization)
        {
            errorOccurred = false;
            currentError = "";
        }
    }
    
    public void finishSynchronization()
    {
        log("Finish sync");
        // Cleared here so the skip covers exactly one start and finish pair.
        ignoreNextSynchronization = false;
        if (errorOccurred == null)
        {
            Logger.getLogger("ag.device").warn("Flag errorOccurred is null in finishSynchronization @ " + getDeviceContext().getPath());
            errorOccurred = false;
        }
        // Only a cycle with no reportError call closes the outage; a failed cycle leaves it open
        // for the next one.
        if (!errorOccurred)
        {
            log("No errors, finish outage");
            service.finishOutage();
            
        }
    }
    
    public Boolean isOk()
    {
        if (errorOccurred == null)
        {
            // When the flag is unknown, it is read back from the result variable: not "successful"
            // means error, and its "error" field becomes the current reason. If reading throws
            // ContextException, the service counts as OK.
            if (getDeviceContext().getVariableDefinition(getResultVariableName(), getDeviceContext().getContextManager()
                    .getCallerController()) == null)
            {
                errorOccurred = false;
            }
            try
            {
                errorOccurred = !getDeviceContext().getVariable(getResultVariableName(), getDeviceContext().getContextManager()
                        .getCallerController()).rec().getBoolean("successful");
                currentError = getDeviceContext().getVariable(getResultVariableName(), getDeviceContext().getContextManager()
                        .getCallerController()).rec().getString("error");
            } catch (ContextException ex)
            {
                errorOccurred = false;
            }
        }
        return !errorOccurred;
    }
    
    public void reportError(String errorReason)
    {
        // Sets the flag before starting the outage, so a finishSynchronization later in the same
        // cycle will not end it.
        log("error (" + errorReason + ") encountered");
        errorOccurred = true;
        currentError = errorReason;
        
        service.startOutage(errorReason);
    }
    
    public void log(String message)
    {
        Logger.getLogger(LOG).debug("Service (" + service.getName() + " @ " + service.getDeviceContext() + ")" + " Status: " + message);
    }
    
    public void ignoreNextSynchronization()
    {
        ignoreNextSynchronization = true;
    }
    
    public String getCurrentError()
    {
        return currentError;
    }
    
}
