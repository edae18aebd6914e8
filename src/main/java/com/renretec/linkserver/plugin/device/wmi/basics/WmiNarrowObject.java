/*
 * Holds a COM object after JIObjectFactory.narrowObject has turned it into a typed proxy, stored
 * in instance for subclasses such as WmiIDispatch. The object can be narrowed directly, taken from
 * a WmiObject, or first queried for an interface ID. JIException from queryInterface or
 * narrowObject is rethrown as WmiException.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.impls.JIObjectFactory;

public class WmiNarrowObject<T> {
    
    /**
     * Set only by initialize, through an unchecked cast, so a subclass must verify its real type
     * itself.
     */
    protected T instance;
    
    public WmiNarrowObject(WmiObject aWmiObject) throws WmiException {
        this(aWmiObject.asComObject());
    }
    
    public WmiNarrowObject(IJIComObject iComObject, String interfaceID) throws WmiException {
        try {
            // queryInterface runs before narrowing, so the stored object is the one for
            // interfaceID.
            initialize(iComObject.queryInterface(interfaceID));
        } catch (JIException ex) {
            throw new WmiException("Unable to instantiate " + iComObject + " as inteface " + interfaceID + " is unavailable: " + ex.getMessage(), ex);
        }
    }
    
    public WmiNarrowObject(IJIComObject iComObject) throws WmiException {
        initialize(iComObject);
    }
    
    private void initialize(IJIComObject iComObject) throws WmiException {
        try {
            // TODO: should return a proxy object, that is a new which has the
            // same interface but analyzed before execution
            IJIComObject narrowObject = JIObjectFactory.narrowObject(iComObject);
            instance = (T)narrowObject;
        } catch (JIException ex) {
            throw new WmiException("Unable to instantiate a COM server " + iComObject + ": " + ex.getMessage(), ex);
        }
    }
}
