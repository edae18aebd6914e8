/*
 * Holds the owner object and the property name that value accessors use to reach one named item on
 * that owner.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

public class NamedInnerValue {

    protected String name;
    protected WmiObject owner;

    public NamedInnerValue (WmiObject ownerSWbemObject, String nameString) {
        name = nameString;
        owner = ownerSWbemObject;
    }

    /**
     * Leaves both name and owner null, so any subclass using this constructor must assign them
     * before use.
     */
    public NamedInnerValue() {}
}
