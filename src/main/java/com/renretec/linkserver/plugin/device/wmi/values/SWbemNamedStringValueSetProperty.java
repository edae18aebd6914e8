/*
 * Reads a named property as a named-value set whose item values are converted to String. It
 * combines a factory with an anonymous subclass of SWbemNamedValueSet.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemNamedValueSet;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

public class SWbemNamedStringValueSetProperty extends WmiObjectProperty<SWbemNamedValueSet<String>> {

    public SWbemNamedStringValueSetProperty(WmiObject ownerObject, String nameString) {
        super(ownerObject, nameString, new WmiObjectFactory<SWbemNamedValueSet<String>>() {
            public SWbemNamedValueSet<String> create(WmiVariant variant) {
                // This subclass fixes the element conversion for the whole set. Every value is
                // turned into a String through asString2, not asString.
                return new SWbemNamedValueSet<String>(variant) {
                    public String convert(WmiVariant value) throws WmiException {
                        return value.asString2();
                    }
                };
            }
        });
    }

}
