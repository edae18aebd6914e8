/*
 * Reads a named property as an SWbemObjectPath through a wrapping factory. Writes are rejected by
 * the base class.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObjectPath;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

public class SWbemObjectPathProperty extends WmiObjectProperty<SWbemObjectPath> {

    public SWbemObjectPathProperty(WmiObject ownerObject, String nameString) {
        super(ownerObject, nameString, new WmiObjectFactory<SWbemObjectPath>() {
            // A new path wrapper is created on every read. Nothing is shared between reads.
            public SWbemObjectPath create(WmiVariant value) {
                return new SWbemObjectPath(value);
            }
        });
    }

}
