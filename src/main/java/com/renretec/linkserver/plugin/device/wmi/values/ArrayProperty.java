/*
 * Turns a named property that holds an array into a Java list, one element at a time. It reads the
 * raw variant through a VariantProperty, unwraps it as an array, and passes each element to a
 * caller-supplied converter. The property is read-only.
 */
package com.renretec.linkserver.plugin.device.wmi.values;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiException;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiObject;
import com.renretec.linkserver.plugin.device.wmi.classes.WmiVariant;

import java.util.LinkedList;
import java.util.List;

import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIVariant;

public class ArrayProperty<T> extends TypeConvertingValue<List<T>, WmiVariant> {

    /**
     * Called once per array element, in array order. It is what lets one class serve arrays of any
     * element type.
     */
    private WmiObjectConverter<T> converter;

    public ArrayProperty(WmiObject ownerSWbemObject, String nameString, WmiObjectConverter<T> elementsConverter) {
        this.innerValue = new VariantProperty(ownerSWbemObject, nameString);
        converter = elementsConverter;
    }

    @Override
    protected List<T> decode(WmiVariant value) throws WmiException {
        List<T> result = new LinkedList<T>();
        JIArray jiArray = value.asArray();
        // The array instance is cast to JIVariant[], so an array holding any other element type
        // fails with ClassCastException. An empty array yields an empty list.
        for (JIVariant each: (JIVariant[]) jiArray.getArrayInstance()) {
            result.add(converter.convertFrom(new WmiVariant(each)));
        }
        return result;
    }

    @Override
    protected WmiVariant encode(List<T> value) {
        // Writing is not supported, so set on this property always throws.
        throw new UnsupportedOperationException();
    }

}
