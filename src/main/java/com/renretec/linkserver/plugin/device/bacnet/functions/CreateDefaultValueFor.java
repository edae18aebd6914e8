/*
 * Function that returns an empty record shaped for a chosen BACnet value type. At class load,
 * every registered converter's value class is placed in a map from full class name to simple name,
 * sorted by simple name, and that map becomes the selection list of the single input field.
 * execute loads the chosen class by name, looks up its converter, asks that converter for a format
 * named "value", and wraps one new record of that format.
 */
package com.renretec.linkserver.plugin.device.bacnet.functions;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.linkserver.plugin.device.bacnet.BacnetUtils;
import com.renretec.linkserver.plugin.device.bacnet.converting.DriverFormatConverter;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class CreateDefaultValueFor implements FunctionImplementation
{
    /**
     * Keys are full class names and values are simple names. Because of the comparator, two
     * classes with the same simple name count as one key, and the later put replaces the shown
     * name.
     */
    public static final Map<Object, String> BACNET_TYPES = new TreeMap<>(new ClassNamesComparator());

    public static final String FIF_VALUE_TYPE = "valueType";

    public static final TableFormat FIFT;
    public static final TableFormat FOFT = null;
    public static final String NAME = "createDefaultValueFor";
    public static final String V_VALUE = "value";

    @Override
    public DataTable execute(final Context con, final FunctionDefinition def, final CallerController caller, final RequestController request, final DataTable parameters) throws ContextException
    {
        try {
            // The name comes from the selection list, but any class name string is accepted here.
            // A name that cannot be loaded ends as a ContextException.
            final Class<?> valueClass = Class.forName(parameters.rec().getString(FIF_VALUE_TYPE));
            final DriverFormatConverter<Object> c = BacnetUtils.findConverter(valueClass);

            final TableFormat tableFormat = c.formatFor(valueClass, V_VALUE, BacnetUtils.toDescription(V_VALUE));
            // The new record holds the format's default field values, which is the "default value"
            // returned.
            return new DataRecord(tableFormat).wrap();
        } catch (final ClassNotFoundException e) {
            throw new ContextException(e);
        }
    }

    static {
        // BACNET_TYPES is initialised before this block runs, and it must be filled before FIFT
        // copies it in as selection values.
        for (final DriverFormatConverter converter : BacnetUtils.CONVERTERS) {
            BACNET_TYPES.put(converter.getValueClass().getName(), converter.getValueClass().getSimpleName());
        }

        FIFT = new TableFormat();
        FIFT.addField(FieldFormat.create(FIF_VALUE_TYPE, 'S', BacnetUtils.toDescription(FIF_VALUE_TYPE)).setSelectionValues(BACNET_TYPES));
    }

    private static class ClassNamesComparator implements Comparator<Object>
    {
        @Override
        public int compare(final Object o1, final Object o2)
        {
            String s1 = (String) o1;
            String s2 = (String) o2;

            final int i1 = s1.lastIndexOf((int) '.');
            final int i2 = s2.lastIndexOf((int) '.');

            // Keeps the part from the last dot on, dot included, so "a.b.Date" compares as
            // ".Date". A name with no dot is compared whole.
            s1 = s1.substring(i1 < 0 ? 0 : i1);
            s2 = s2.substring(i2 < 0 ? 0 : i2);

            return s1.compareTo(s2);
        }
    }
}
