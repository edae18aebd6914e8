/*
 * Answers the ContextManager interface without holding any contexts, listeners or executor. The
 * lifecycle and notification methods do nothing, and the lookups return null. The only live state
 * is one caller controller, built when the instance is created and handed out by
 * getCallerController. FakeDeviceContext creates a new instance on each getContextManager call, so
 * each of those calls also yields a separate controller. No field is written after construction,
 * so the order of calls does not matter.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.synchronization;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextEventListener;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.EventData;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.linkserver.action.FakeCallerController;
import com.renretec.linkserver.context.ServerCallerData;

import java.util.concurrent.ExecutorService;

/**
 * Context manager stub that does nothing and only provides a caller controller.
 */
public class FakeContextManager implements ContextManager
{

    /** The caller controller. */
    CallerController callerController = new FakeCallerController(new ServerCallerData());

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.ContextManager#start()
     */
    public void start()
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.ContextManager#restart()
     */
    public void restart()
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.ContextManager#stop()
     */
    public void stop()
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.ContextManager#getRoot()
     */
    public Context getRoot()
    {
        // There is no context tree behind this manager. Any caller that navigates from the root
        // without a null check gets a NullPointerException on the first dereference.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.ContextManager#get(java.lang.String,
     * com.renretec.aggregate.common.context.CallerController)
     */
    public Context get(String contextName, CallerController caller)
    {
        // Returns null for every name, including names a populated tree would resolve. The caller
        // argument is not read, so permissions play no part in the outcome.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.ContextManager#get(java.lang.String)
     */
    public Context get(String contextName)
    {
        // The overload without a caller behaves the same way, so neither lookup path resolves a
        // context.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.ContextManager#addMaskEventListener(java.lang.String,
     * java.lang.String, com.renretec.aggregate.common.context.ContextEventListener)
     */
    public void addMaskEventListener(String mask, String event, ContextEventListener listener)
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.ContextManager#removeMaskEventListener(java.lang.String,
     * java.lang.String, com.renretec.aggregate.common.context.ContextEventListener)
     */
    public void removeMaskEventListener(String mask, String event, ContextEventListener listener)
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.ContextManager#contextAdded(com.renretec.aggregate.common
     * .context.Context)
     */
    public void contextAdded(Context con)
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.ContextManager#contextRemoved(com.renretec.aggregate.common
     * .context.Context)
     */
    public void contextRemoved(Context con)
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.ContextManager#contextInfoChanged(com.renretec.aggregate.
     * common.context.Context)
     */
    public void contextInfoChanged(Context con)
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.ContextManager#variableAdded(com.renretec.aggregate.common
     * .context.Context, com.renretec.aggregate.common.context.VariableDefinition)
     */
    public void variableAdded(Context con, VariableDefinition vd)
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.ContextManager#variableRemoved(com.renretec.aggregate.common
     * .context.Context, com.renretec.aggregate.common.context.VariableDefinition)
     */
    public void variableRemoved(Context con, VariableDefinition vd)
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.ContextManager#functionAdded(com.renretec.aggregate.common
     * .context.Context, com.renretec.aggregate.common.context.FunctionDefinition)
     */
    public void functionAdded(Context con, FunctionDefinition fd)
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.ContextManager#functionRemoved(com.renretec.aggregate.common
     * .context.Context, com.renretec.aggregate.common.context.FunctionDefinition)
     */
    public void functionRemoved(Context con, FunctionDefinition fd)
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.ContextManager#eventAdded(com.renretec.aggregate.common.context
     * .Context, com.renretec.aggregate.common.context.EventDefinition)
     */
    public void eventAdded(Context con, EventDefinition ed)
    {

    }

    /*
     * (non-Javadoc)
     * @see
     * com.renretec.aggregate.common.context.ContextManager#eventRemoved(com.renretec.aggregate.common.context
     * .Context, com.renretec.aggregate.common.context.EventDefinition)
     */
    public void eventRemoved(Context con, EventDefinition ed)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.ContextManager#queue(com.renretec.aggregate.common.
     * context.EventData, com.renretec.aggregate.common.data.Event)
     */
    public void queue(EventData ed, Event ev)
    {

    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.ContextManager#getExecutorService()
     */
    public ExecutorService getExecutorService()
    {
        // No executor is created here. Code that submits work through this manager would
        // dereference null, so such work must run on its own thread or executor.
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.renretec.aggregate.common.context.ContextManager#getCallerController()
     */
    @Override
    public CallerController getCallerController()
    {
        // Hands out the object made by the field initializer, a FakeCallerController over a new
        // ServerCallerData. Repeated calls on one instance get the same controller, and a second
        // instance gets a different one. This is the only method here that returns something other
        // than null or nothing. Code that needs a non-null caller controller from
        // FakeDeviceContext must come here through getContextManager, because that class's own
        // getCallerController returns null.
        return callerController;
    }

}
