/*
 * Reads a named property as a raw COM object handle by unwrapping the variant that VariantProperty
 * returns. This gives callers direct access to the COM object. It is read-only.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

import org.jinterop.dcom.core.IJIComObject;

public class ComObjectProperty extends TypeConvertingValue<IJIComObject, WmiVariant> {

    public ComObjectProperty(WmiObject ownerSWbemObject, String nameString) {
        this.innerValue = new VariantProperty(ownerSWbemObject, nameString);
    }

    @Override
    protected IJIComObject decode(WmiVariant value) throws WmiException {
        // Returns the handle as asComObject gives it, with no further wrapping in a WMI class.
        return value.asComObject();
    }

    @Override
    protected WmiVariant encode(IJIComObject value) {
        // set always throws here.
        throw new UnsupportedOperationException();
    }

}
