/*
 * Reads a named property as a Boolean by taking the variant from VariantProperty and calling
 * asBoolean on it; writes are rejected.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

public class BooleanProperty extends TypeConvertingValue<Boolean, WmiVariant> {

    public BooleanProperty(WmiObject ownerSWbemObject, String nameString) {
        this.innerValue = new VariantProperty(ownerSWbemObject, nameString);
    }

    @Override
    protected Boolean decode(WmiVariant value) throws WmiException {
        // new Boolean makes a fresh object on every read, so callers must compare results with
        // equals rather than ==.
        return new Boolean(value.asBoolean());
    }

    @Override
    protected WmiVariant encode(Boolean value) {
        // set always ends here and throws.
        throw new UnsupportedOperationException();
    }

}
