/*
 * Reads and writes a named property as an Integer. Reading unwraps the variant with asInt. Writing
 * wraps the int in a new JIVariant and puts it through VariantProperty.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

import org.jinterop.dcom.core.JIVariant;

public class IntegerProperty extends TypeConvertingValue<Integer, WmiVariant> {

    public IntegerProperty(WmiObject ownerSWbemObject, String nameString) {
        this.innerValue = new VariantProperty(ownerSWbemObject, nameString);
    }

    @Override
    protected Integer decode(WmiVariant value) throws WmiException {
        return value.asInt();
    }

    @Override
    protected WmiVariant encode(Integer value) {
        // Unboxing with intValue means a null argument throws NullPointerException before anything
        // is written.
        return new WmiVariant(new JIVariant(value.intValue()));
    }

}
