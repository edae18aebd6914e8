/*
 * Reads a named property as an SWbemMethodSet, using a factory that wraps the fetched variant. It
 * is read-only, because the WmiObjectProperty base rejects writes.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.classes.SWbemMethodSet;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

public class SWbemMethodSetProperty extends WmiObjectProperty<SWbemMethodSet> {

    public SWbemMethodSetProperty(WmiObject ownerObject, String nameString) {
        // The anonymous factory is what decode calls. It builds a new SWbemMethodSet on every
        // read.
        super(ownerObject, nameString, new WmiObjectFactory<SWbemMethodSet>() {
            public SWbemMethodSet create(WmiVariant value) {
                return new SWbemMethodSet(value);
            }
        });
    }

}
