/*
 * Compound table converter that turns a data record into a LinkedList of argument values, one per
 * configured operation parameter. getConverters builds one generic field converter per parameter,
 * in list order, from the parameter's class and name. Each converted value is appended to the list
 * rather than placed at its index. The resulting positions therefore follow the order in which
 * properties are set. Reading values back out of an object is not supported and throws.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.converter.AggreGateConversionException;
import com.renretec.aggregate.common.datatable.converter.AggreGateFieldConverter;
import com.renretec.aggregate.common.datatable.converter.CompoundTableConverter;
import com.renretec.aggregate.common.datatable.converter.GenericTableConverter;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;

public class AxisOperationParametersTableConverter extends CompoundTableConverter {
    private final List<AxisSoapOperationParameter> parameters;

    public AxisOperationParametersTableConverter(final List<AxisSoapOperationParameter> parametersList) {
        this.parameters = parametersList;
    }

    /**
     * If any parameter's class cannot be loaded, the whole call fails with an
     * AggreGateConversionException wrapping the ClassNotFoundException.
     */
    protected List<AggreGateFieldConverter> getConverters() throws AggreGateConversionException {
        final List<AggreGateFieldConverter> converters = new LinkedList<AggreGateFieldConverter>();
        for (final AxisSoapOperationParameter eachParameter : this.parameters) {
            Class clazz;
            try {
                clazz = eachParameter.getParameterClass();
            } catch (ClassNotFoundException ex) {
                throw new AggreGateConversionException(ex);
            }
            final AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(clazz, eachParameter.getName(), null, false, Object.class);
            converters.add(converter);
        }
        return converters;
    }

    protected Class getType() {
        return this.getClass();
    }

    /**
     * A new empty list per conversion, filled by setPropertyAtInTo.
     */
    protected Object instantiateDestinationObject() throws AggreGateConversionException {
        return new LinkedList();
    }

    /**
     * For example, setting index 0 and then 1 leaves size 2 after the second add, which matches i
     * + 1. If index 1 arrives first, the size is 1, the info message is logged, and the value
     * still lands at position 0.
     */
    protected void setPropertyAtInTo(final int i, final Object destinationObject, final Object propertyValue) throws AggreGateConversionException {
        final LinkedList parametersList = (LinkedList) destinationObject;
        parametersList.add(propertyValue);
        if (parametersList.size() != i + 1) {
            Log.CONVERTER.info("Suspecious parameters size is " + parametersList.size() + " while setting property: " + i + " in: " + destinationObject + " to: " + propertyValue);
        }
    }

    /**
     * Any call throws UnsupportedOperationException, so only the record-to-list direction works.
     */
    protected Object getPropertyAtIn(final int i, final Object object) throws AggreGateConversionException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        throw new UnsupportedOperationException("The getPropertyAtIn method should not be invoced for AxisOperationParametersTableConvereter");
    }
}
