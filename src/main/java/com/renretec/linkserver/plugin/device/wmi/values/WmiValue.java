/*
 * Defines the typed read and write contract that every property and qualifier accessor implements.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;

public interface WmiValue<T> {

    T get() throws WmiException;

    void set(T value) throws WmiException;

}
