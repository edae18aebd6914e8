/*
 * Provides typed get and set on top of a lower-level value. Get decodes what the inner value
 * returns; set encodes first and then writes.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;

public abstract class TypeConvertingValue<Type, InnerType> implements WmiValue<Type> {

    /**
     * Every subclass constructor must assign this. If it stays null, get and set throw
     * NullPointerException.
     */
    protected WmiValue<InnerType> innerValue;

    public Type get() throws WmiException {
        // decode receives exactly what the inner get returns, including any null.
        return decode(innerValue.get());
    }

    public void set(Type value) throws WmiException {
        innerValue.set(encode(value));
    }

    protected abstract InnerType encode(Type value);

    protected abstract Type decode(InnerType value) throws WmiException;

}
