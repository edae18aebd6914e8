/*
 * Base class for tests that call methods on one WMI object, which each subclass supplies by
 * implementing obtainReceiver. The constructor fills the receiver once, so every test method
 * starts with it set.
 */
package com.renretec.linkserver.plugin.device.wmi.basics.methods;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

import org.jinterop.dcom.common.JIException;

public abstract class SWbemMethodCallingTestCase extends SWbemMethodTestCase
{
    /**
     * Set by obtainReceiver, and tests may call obtainReceiver again to replace it with a fresh
     * copy.
     */
    protected WmiObject receiver;
    
    public SWbemMethodCallingTestCase () throws Exception
    {
        // This runs after the superclass constructors, so getProxy() can be used inside
        // obtainReceiver.
        obtainReceiver();
    }
    
    protected abstract void obtainReceiver () throws WmiException, JIException;
}
