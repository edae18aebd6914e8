/*
 * Reads and writes a named property as an SWbemObject. Both directions go through VariantProperty:
 * reading wraps the variant, and writing turns the object's source back into a variant.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.SWbemObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

import org.jinterop.dcom.core.JIVariant;

public class SWbemObjectProperty extends TypeConvertingValue<SWbemObject, WmiVariant> {

    public SWbemObjectProperty(WmiObject ownerSWbemObject, String nameString) {
        this.innerValue = new VariantProperty(ownerSWbemObject, nameString);
    }

    @Override
    protected SWbemObject decode(WmiVariant value) throws WmiException {
        // Wraps the variant directly. Any type checks are left to SWbemObject itself.
        return new SWbemObject(value);
    }

    @Override
    protected WmiVariant encode(SWbemObject value) {
        // Uses getSource to rebuild the COM variant, so a value read from one property can be
        // written to another.
        return new WmiVariant(JIVariant.makeVariant(value.getSource()));
    }

}
