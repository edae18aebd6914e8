/*
 * Converts one variant to a typed element. ArrayProperty calls it once for each array element.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

public interface WmiObjectConverter<T> {

    T convertFrom(WmiVariant variant) throws WmiException;

}
