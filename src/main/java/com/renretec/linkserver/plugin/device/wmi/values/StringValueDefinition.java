/*
 * Binds a property name to a String accessor, which is made on demand for each owner object.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

public class StringValueDefinition extends NamedValueDefinition implements WmiValueDefinition<String> {

    public StringValueDefinition(String propertyNameString) {
        super(propertyNameString);
    }

    public WmiValue<String> instantiateFor(WmiObject aWmiObject) {
        // Builds a new StringProperty each time, so no accessors are cached.
        return new StringProperty(aWmiObject, propertyName);
    }

}
