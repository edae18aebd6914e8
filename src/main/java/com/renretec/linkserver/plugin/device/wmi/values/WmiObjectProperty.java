/*
 * Reads a named property as any WmiObject subtype. The concrete type comes from an injected
 * factory, which decode calls on each read. Writes are rejected.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

public class WmiObjectProperty<T extends WmiObject> extends TypeConvertingValue<T, WmiVariant> {

    private WmiObjectFactory<T> factory;

    /**
     * This leaves innerValue unset, so a subclass that calls it must assign innerValue before get
     * is used.
     */
    protected WmiObjectProperty(WmiObjectFactory<T> aWmiObjectFactory) {
        this.factory = aWmiObjectFactory;
    }

    public WmiObjectProperty(WmiObject  ownerSWbemObject, String nameString, WmiObjectFactory<T> aWmiObjectFactory) {
        this(aWmiObjectFactory);
        this.innerValue = new VariantProperty(ownerSWbemObject, nameString);
    }

    @Override
    protected T decode(WmiVariant value) throws WmiException {
        // A new wrapper is created on each get call.
        return factory.create(value);
    }

    @Override
    protected WmiVariant encode(T value) {
        // TODO: we could use WmiObject.getSource() method here
        throw new UnsupportedOperationException();
    }

}
