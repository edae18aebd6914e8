package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

/**
 * Builds a typed WMI wrapper around a variant. It declares no checked exceptions.
 */
public interface WmiObjectFactory<T> {

    T create(WmiVariant value);

}
