/*
 * Wraps a WMI named-value object and exposes its Name and Value. Each getter builds a new property
 * accessor and reads through IDispatch on every call, with no caching.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

public class SWbemNamedValue extends WmiObject {

    public SWbemNamedValue(WmiVariant value) {
        super(value);
    }

    public String getName() throws WmiException {
        // Returns the plain Java string by way of StringProperty.
        return new StringProperty(this, "Name").get();
    }

    public WmiVariant getValue() throws WmiException {
        // Returns the raw variant with no conversion. This is null when the object has no
        // IDispatch, as VariantProperty decides.
        return new VariantProperty(this, "Value").get();
    }

}
