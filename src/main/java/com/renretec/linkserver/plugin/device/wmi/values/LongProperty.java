/*
 * Reads a named property as a Long through asLong on the variant from VariantProperty. Writing is
 * rejected.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

public class LongProperty extends TypeConvertingValue<Long, WmiVariant> {

    public LongProperty(WmiObject ownerSWbemObject, String nameString) {
        this.innerValue = new VariantProperty(ownerSWbemObject, nameString);
    }

    @Override
    protected Long decode(WmiVariant value) throws WmiException {
        return value.asLong();
    }

    @Override
    protected WmiVariant encode(Long value) {
        // set always throws here.
        throw new UnsupportedOperationException();
    }

}
