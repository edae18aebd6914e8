/*
 * Holds a property name so that subclasses can later build a value accessor for it on any owner
 * object.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

public class NamedValueDefinition {

    protected String propertyName;

    public NamedValueDefinition(String propertyNameString) {
        propertyName = propertyNameString;
    }

}
