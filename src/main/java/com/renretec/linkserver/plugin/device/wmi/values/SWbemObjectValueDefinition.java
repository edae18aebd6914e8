/*
 * Binds a property name to a way of reading it as an SWbemObject. A single definition can then
 * make accessors for any number of owner objects.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

public final class SWbemObjectValueDefinition extends NamedValueDefinition implements WmiValueDefinition<SWbemObject> {

    public SWbemObjectValueDefinition(String propertyNameString) {
        super(propertyNameString);
    }

    public WmiValue<SWbemObject> instantiateFor(WmiObject aWmiObect) {
        // Each call returns a new, independent accessor for the given object.
        return new SWbemObjectProperty(aWmiObect, propertyName);
    }

}
