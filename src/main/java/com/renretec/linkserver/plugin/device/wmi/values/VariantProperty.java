package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiIDispatch;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiObjectIsNotIDispatchException;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

/**
 * Reads and writes one named property on an owner object through its IDispatch interface. It is
 * the lowest layer that every typed property here delegates to.
 */
public class VariantProperty extends NamedInnerValue implements WmiValue<WmiVariant> {

    public VariantProperty(WmiObject ownerSWbemObject, String nameString) {
        super(ownerSWbemObject, nameString);
    }

    public WmiVariant get() throws WmiException {
        try {
            // A new IDispatch wrapper is built on each call, so no connection state is kept
            // between reads.
            WmiIDispatch iDispatch = new WmiIDispatch(this.owner);
            return iDispatch.get(this.name);
        } catch (WmiObjectIsNotIDispatchException ex) {
            // an owner without IDispatch has no readable properties
            return null;
        }
    }

    public void set(WmiVariant value) throws WmiException {
        // This has no catch, unlike get, so an owner without IDispatch makes the exception leave
        // set.
        WmiIDispatch iDispatch = new WmiIDispatch(this.owner);
        iDispatch.put(name, value);
    }

}
