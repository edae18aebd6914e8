package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

/**
 * Makes accessors bound to a specific owner object from a reusable definition.
 */
public interface WmiValueDefinition<T> {

    WmiValue<T> instantiateFor(WmiObject aWmiObject);

}
