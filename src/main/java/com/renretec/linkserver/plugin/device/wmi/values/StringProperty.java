/*
 * Reads and writes a named property as a Java String. It converts between the string and a
 * JIString held in a variant, and all access goes through VariantProperty.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;

public class StringProperty extends TypeConvertingValue<String, WmiVariant> {

    public StringProperty(WmiObject ownerSWbemObject, String nameString) {
        this.innerValue = new VariantProperty(ownerSWbemObject, nameString);
    }

    @Override
    protected String decode(WmiVariant value) throws WmiException {
        // The variant's string form is a JIString, and getString extracts the Java text from it.
        return value.asString().getString();
    }

    @Override
    protected WmiVariant encode(String value) {
        // The text is wrapped in a JIString and then in a variant before it is put through
        // IDispatch.
        return new WmiVariant(JIVariant.makeVariant(new JIString(value)));
    }

}
