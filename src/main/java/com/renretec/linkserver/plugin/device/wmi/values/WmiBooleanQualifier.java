/*
 * Reads a boolean qualifier by name from the owner's qualifier set. When the qualifier is missing,
 * it falls back to a default.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemQualifier;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemQualifierSet;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;

public class WmiBooleanQualifier extends NamedInnerValue implements WmiValue<Boolean> {

    /**
     * This can be null. The two-argument constructor leaves it null, so get then returns null for
     * a missing qualifier.
     */
    Boolean defaultValue;

    public WmiBooleanQualifier(WmiObject ownerObject, String nameString, Boolean defaultValueBoolean) {
        super(ownerObject, nameString);
        defaultValue = defaultValueBoolean;
    }

    public WmiBooleanQualifier(WmiObject ownerObject, String nameString) {
        this(ownerObject, nameString, null);
    }

    public Boolean get() throws WmiException {
        SWbemQualifierSet qualifiers = owner.getQualifiers();
        // A null item here means the qualifier is absent. That case returns the default instead of
        // reading anything.
        SWbemQualifier qualifier = qualifiers.getItem(name);
        if (qualifier == null) {
            return defaultValue;
        } else {
            // The qualifier's own Value property is read as a Boolean through a property made on
            // the qualifier.
            return qualifier.createBooleanProperty("Value").get();
        }
    }

    public void set(Boolean value) throws WmiException {
        // Qualifiers are read-only here.
        throw new UnsupportedOperationException();
    }

}
