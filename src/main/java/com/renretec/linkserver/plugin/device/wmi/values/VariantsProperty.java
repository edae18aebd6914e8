/*
 * Reads and writes an array of variants under a name on the owning WMI object, wrapping the owner
 * in a new WmiIDispatch on each call. Reads pass the stored parameters, which are null unless the
 * three-argument constructor sets them. Writes unwrap each WmiVariant into its JIVariant before
 * the put.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiIDispatch;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

import org.jinterop.dcom.core.JIVariant;

/**
 * Named property read through IDispatch with optional parameters, returning several variants.
 */
public class VariantsProperty extends NamedInnerValue implements WmiValue<WmiVariant[]> {

    /**
     * Stays null when the two-argument constructor is used.
     */
    protected Object[] parameters;

    public VariantsProperty(WmiObject ownerSWbemObject, String nameString) {
        super(ownerSWbemObject, nameString);
    }

    public VariantsProperty(WmiObject ownerSWbemObject, String nameString, Object[] parameterObjects) {
        this(ownerSWbemObject, nameString);
        // Keeps the caller's array itself rather than a copy, so later edits to that array change
        // what get passes.
        this.parameters = parameterObjects;
    }

    public WmiVariant[] get() throws WmiException {
        WmiIDispatch iDispatch = new WmiIDispatch(this.owner);
        return iDispatch.get(this.name, this.parameters);
    }

    public void set(WmiVariant[] value) throws WmiException {
        WmiIDispatch iDispatch = new WmiIDispatch(this.owner);
        // The given values are written to the named property.
        JIVariant[] variants = new JIVariant[value.length];
        // Builds one JIVariant per element in the same order; an empty array gives an empty put,
        // while a null array or element throws NullPointerException.
        for (int i = 0; i < value.length; i++) {
            variants[i] = value[i].getJIVariant();
        }
        iDispatch.put(this.name, variants);
    }

}
