/*
 * Reads a named property as an SWbemPropertySet through a wrapping factory. Writes are rejected by
 * the base class.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.classes.SWbemPropertySet;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

public class SWbemPropertySetProperty extends WmiObjectProperty<SWbemPropertySet> {

    public SWbemPropertySetProperty(WmiObject ownerObject, String nameString) {
        super(ownerObject, nameString, new WmiObjectFactory<SWbemPropertySet>() {
            // A new property-set wrapper is built on each read.
            public SWbemPropertySet create(WmiVariant value) {
                return new SWbemPropertySet(value);
            }
        });
    }

}
