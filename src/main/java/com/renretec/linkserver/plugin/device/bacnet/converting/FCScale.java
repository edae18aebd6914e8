/*
 * Converts a BACnet scale, either a real or a signed integer, to and from a one-record table with
 * an integer type selector and one field per choice. Bindings hide the unused field, and the
 * naming expression shows the value of the active one.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.Scale;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.SignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.HashMap;

import org.apache.commons.lang.WordUtils;

public class FCScale extends BacnetFormatConverter<Scale> {
    public static final int REAL = 0;
    public static final int SIGNED_INTEGER = 1;
    public static final String V_REAL = "real";
    public static final String V_SIGNED_INTEGER = "signedInteger";
    public static final TableFormat FORMAT = new TableFormat(1, 1);
    public static final FCScale INSTANCE;

    static {
        // Selector labels keyed by REAL and SIGNED_INTEGER, matching the literals 0 and 1 in the
        // bindings and naming expression below.
        HashMap<Object, String> types = new HashMap<Object, String>() {

        };
        types.put(Integer.valueOf(REAL), BacnetFormatConverter.desc("real"));
        types.put(Integer.valueOf(SIGNED_INTEGER), BacnetFormatConverter.desc("signedInteger"));

        FORMAT.addField(FieldFormat.create("type", 'I', WordUtils.capitalize("type")).setSelectionValues(types));
        FORMAT.addField('F', "real", BacnetFormatConverter.desc("real"));
        FORMAT.addField('L', "signedInteger", BacnetFormatConverter.desc("signedInteger"));
        FORMAT.addBinding("real#hidden", "{type} !=0");
        FORMAT.addBinding("signedInteger#hidden", "{type} !=1");
        FORMAT.setNamingExpression("{type} == 0 ? {real} : {signedInteger}");
        INSTANCE = new FCScale();
    }

    public FCScale() {
        super(Scale.class);
    }

    @Override
    public TableFormat formatFor(Class<? extends Scale> encodableClass, String name, String description) {
        return FORMAT;
    }

    @Override
    public DataTable toTable(Scale value, TableFormat format) {
        DataRecord rec = new DataRecord(format);
        boolean isReal = value.isReal();
        if (isReal) {
            rec.setValue("real", Float.valueOf(value.getReal().floatValue()));
        } else {
            // The SignedInteger is stored in the long field, so -5 becomes -5L.
            rec.setValue("signedInteger", Long.valueOf(value.getSignedInteger().longValue()));
        }
        // Type is set from the same isReal test that chose the field, so the selector and the
        // filled field agree.
        rec.setValue("type", Integer.valueOf(isReal ? REAL : SIGNED_INTEGER));

        return rec.wrap();
    }

    @Override
    public Scale toBean(DataTable table) {
        DataRecord rec = table.rec();
        Integer type = rec.getInt("type");
        // Type 0 reads the float field; any other type reads the long field, so only the field
        // matching the selector is read.
        if (type.intValue() == REAL) {
            return new Scale(new Real(rec.getFloat("real").floatValue()));
        }
        return new Scale(new SignedInteger(rec.getLong("signedInteger").longValue()));
    }
}
