/*
 * Narrows a COM object to IJIDispatch and offers late-bound calls on it: invoking methods by name,
 * reading properties with or without arguments, and writing them. Each call goes to the
 * IJIDispatch held in instance. Returned JIVariant arrays are turned into WmiVariant arrays, and
 * any JIException is rethrown as WmiException naming the method or property. Method calls and
 * reads also log at debug level to the ag.device.wmi logger. Both constructors reject an object
 * that did not narrow to IJIDispatch.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

import org.apache.log4j.Logger;
import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.automation.IJIDispatch;

public class WmiIDispatch extends WmiNarrowObject<IJIDispatch> {
    
    /**
     * This path narrows the object without a queryInterface, so the check below is the only guard
     * that it really is a dispatch interface.
     */
    public WmiIDispatch(WmiObject aWmiObject) throws WmiException {
        super(aWmiObject);
        checkIsIDispatch();
    }
    
    public WmiIDispatch(IJIComObject anIComObject) throws WmiException {
        // Queries for the IDispatch interface ID first; if the object lacks it, the superclass
        // throws before the check runs.
        super(anIComObject, "00020400-0000-0000-c000-000000000046");
        checkIsIDispatch();
    }
    
    public void checkIsIDispatch() throws WmiObjectIsNotIDispatchException {
        // The cast in WmiNarrowObject is unchecked, so a non-dispatch object would otherwise fail
        // only on its first call. This check makes it fail at construction instead.
        if (!(instance instanceof IJIDispatch)) {
            throw new WmiObjectIsNotIDispatchException(instance);
        }
    }
    
    public WmiVariant[] callMethodA(String methodName, Object[] params) throws WmiException {
        // Concatenating params logs the array's identity string, not its elements.
        Logger.getLogger("ag.device.wmi").debug("Invoking callMethodA " + methodName + " with params: " + params + " from " + instance);
        try {
            JIVariant[] jiVariants = instance.callMethodA(methodName, params);
            // Each returned JIVariant is wrapped one-to-one, so the result keeps the remote call's
            // length and order.
            WmiVariant[] wmiVariants = convertJIVariantArrayToWmiVariantArray(jiVariants);
            return wmiVariants;
        } catch (JIException ex) {
            throw new WmiException("Unable to invoke " + methodName + " method from an SWbemLocator instance " + instance + ": " + ex.getMessage(), ex);
        }
    }
    
    public WmiVariant get(String propertyName) throws WmiException {
        Logger.getLogger("ag.device.wmi").debug("Invoking get " + propertyName + " from " + instance);
        try {
            // Reads a single value. The overload below is for properties read with arguments,
            // which return several variants.
            JIVariant value = instance.get(propertyName);
            return new WmiVariant(value);
        } catch (JIException ex) {
            throw new WmiException("Unable to get property " + propertyName + " in " + instance + ": " + ex.getMessage(), ex);
        }
    }
    
    public WmiVariant[] get(String propertyName, Object[] parameters) throws WmiException {
        Logger.getLogger("ag.device.wmi").debug("Invoking get " + propertyName + "with parameters: " + parameters + " from " + instance);
        try {
            JIVariant[] jiVariants = instance.get(propertyName, parameters);
            WmiVariant[] wmiVariants = convertJIVariantArrayToWmiVariantArray(jiVariants);
            return wmiVariants;
        } catch (JIException ex) {
            throw new WmiException("Unable to get property " + propertyName + " with " + parameters + " in " + instance + ": " + ex.getMessage(), ex);
        }
    }
    
    /**
     * An empty input gives an empty array; a null input throws NullPointerException at length.
     */
    public WmiVariant[] convertJIVariantArrayToWmiVariantArray(JIVariant[] jiVariants) {
        WmiVariant[] wmiVariants = new WmiVariant[jiVariants.length];
        
        for (int i = 0; i < jiVariants.length; i++) {
            wmiVariants[i] = new WmiVariant(jiVariants[i]);
        }
        
        return wmiVariants;
    }
    
    /**
     * The three put overloads differ only in the value they take: a raw JIVariant, a WmiVariant
     * unwrapped with getJIVariant, or an argument array passed as is. Unlike the methods above,
     * they do not log.
     */
    public void put(String propertyName, JIVariant valueJIVariant) throws WmiException {
        try {
            instance.put(propertyName, valueJIVariant);
        } catch (JIException ex) {
            throw new WmiException("Unable to set property " + propertyName + " to " + valueJIVariant + " in " + instance + ": " + ex.getMessage(), ex);
        }
    }
    
    public void put(String propertyName, WmiVariant value) throws WmiException {
        try {
            // A null value throws NullPointerException here, and it is not rewrapped as
            // WmiException.
            instance.put(propertyName, value.getJIVariant());
        } catch (JIException ex) {
            throw new WmiException("Unable to set property " + propertyName + " to " + value + " in " + instance + ": " + ex.getMessage(), ex);
        }
    }
    
    public void put(String propertyName, Object[] parameters) throws WmiException {
        try {
            instance.put(propertyName, parameters);
        } catch (JIException ex) {
            throw new WmiException("Unable to set property " + propertyName + " by " + parameters + " in " + instance + ": " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Exposes the underlying dispatch, for example for WmiComServer.getJIDispatch and for wrapping
     * in a JIVariant.
     */
    public IJIDispatch getJIDispatch() {
        return instance;
    }
}
