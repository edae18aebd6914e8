/*
 * Converts a BACnet priority array into a table with one record per priority value; each record
 * nests a one-record value table tagged with a type code. valueToTable picks the first non-null
 * alternative of a PriorityValue and fills only that field and the type, and toBean switches on
 * the same codes to rebuild each value. The static block must run after FORMAT_BINARY_VALUE and
 * FORMAT_VALUE exist, because it adds fields, bindings and a naming expression to FORMAT_VALUE
 * before calling valueToTable for the default row.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.BaseType;
import com.serotonin.bacnet4j.type.constructed.PriorityArray;
import com.serotonin.bacnet4j.type.constructed.PriorityValue;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.primitive.Null;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang.WordUtils;

public class FCPriorityArray extends BacnetFormatConverter<PriorityArray> {

    /**
     * These type codes go into the value record's type field; valueToTable writes them and toBean
     * reads them, so both must agree on the numbers.
     */
    public static final int NULL = 0;
    public static final int REAL = 1;
    public static final int BINARY_VALUE = 2;
    public static final int INTEGER_VALUE = 3;
    public static final int CONSTRUCTED_VALUE = 4;
    public static final String V_VALUE = "value";
    public static final String V_NULL = "nullValue";
    public static final String V_REAL = "signedInteger";
    public static final String V_BINARY_VALUE = "binaryValue";
    public static final String V_INTEGER_VALUE = "integerValue";
    public static final String V_CONSTRUCTED_VALUE = "constructedValue";

    /**
     * Checks null, real, binary and integer in that order and falls through to the constructed
     * case when all four getters return null. A constructed value is stored both as text and
     * through encodeToRecord, and toBean uses only the encoded form.
     */
    private static DataTable valueToTable(PriorityValue value) {
        DataRecord rec = new DataRecord(FCPriorityArray.FORMAT_VALUE);
        if (value.getNullValue() != null) {
            rec.setValue("type", FCPriorityArray.NULL);
        }
        else if (value.getRealValue() != null) {
            rec.setValue(FCPriorityArray.V_REAL, value.getRealValue().floatValue());
            rec.setValue("type", FCPriorityArray.REAL);
        }
        else if (value.getBinaryValue() != null) {
            rec.setValue(FCPriorityArray.V_BINARY_VALUE, FCEnumerated.INSTANCE.toTable(value.getBinaryValue(), FCPriorityArray.FORMAT_BINARY_VALUE));
            rec.setValue("type", FCPriorityArray.BINARY_VALUE);
        }
        else if (value.getIntegerValue() != null) {
            rec.setValue(FCPriorityArray.V_INTEGER_VALUE, value.getIntegerValue().longValue());
            rec.setValue("type", FCPriorityArray.INTEGER_VALUE);
        }
        else { //Constructed Data
            rec.setValue(FCPriorityArray.V_CONSTRUCTED_VALUE, value.getConstructedValue().toString());
            encodeToRecord(rec, value.getConstructedValue());
            rec.setValue("type", FCPriorityArray.CONSTRUCTED_VALUE);
        }
        DataTable tValue = rec.wrap();
        return tValue;
    }

    public static final TableFormat FORMAT_BINARY_VALUE = FCEnumerated.INSTANCE.formatFor(BinaryPV.class, FCPriorityArray.V_BINARY_VALUE,
            FCPriorityArray.desc(FCPriorityArray.V_BINARY_VALUE));
    public static final TableFormat FORMAT_VALUE = new TableFormat(1, 1);

    /**
     * Both bounds are 16, against 1 for the single-value formats, which matches the sixteen
     * command priorities of a BACnet priority array.
     */
    public static final TableFormat FORMAT = new TableFormat(16, 16);

    static {
        // Maps each type code to its description; setSelectionValues attaches these five entries
        // to the type field, and the field defaults to NULL.
        HashMap<Integer, String> types = new HashMap<Integer, String>() {{
            put(FCPriorityArray.NULL, FCPriorityArray.desc(FCPriorityArray.V_NULL));
            put(FCPriorityArray.REAL, FCPriorityArray.desc(FCPriorityArray.V_REAL));
            put(FCPriorityArray.BINARY_VALUE, FCPriorityArray.desc(FCPriorityArray.V_BINARY_VALUE));
            put(FCPriorityArray.INTEGER_VALUE, FCPriorityArray.desc(FCPriorityArray.V_INTEGER_VALUE));
            put(FCPriorityArray.CONSTRUCTED_VALUE, FCPriorityArray.desc(FCPriorityArray.V_CONSTRUCTED_VALUE));
        }};

        FCPriorityArray.FORMAT_VALUE.addField(FieldFormat.create("type", 'I',
                WordUtils.capitalize("type"), FCPriorityArray.NULL).setSelectionValues(types));
        FCPriorityArray.FORMAT_VALUE.addField('F', FCPriorityArray.V_REAL, FCPriorityArray.desc(FCPriorityArray.V_REAL));
        FCPriorityArray.FORMAT_VALUE.addField('T', FCPriorityArray.V_BINARY_VALUE,
                FCPriorityArray.desc(FCPriorityArray.V_BINARY_VALUE),
                FCEnumerated.INSTANCE.toTable(BinaryPV.active, FCPriorityArray.FORMAT_BINARY_VALUE));
        FCPriorityArray.FORMAT_VALUE.addField('L', FCPriorityArray.V_INTEGER_VALUE,
                FCPriorityArray.desc(FCPriorityArray.V_INTEGER_VALUE));
        FCPriorityArray.FORMAT_VALUE.addField('S', FCPriorityArray.V_CONSTRUCTED_VALUE,
                FCPriorityArray.desc(FCPriorityArray.V_CONSTRUCTED_VALUE));

        // Registers the encodable field set on the value format, as the record converters do on
        // theirs, because the constructed case calls encodeToRecord and decodeFromRecord on this
        // record.
        BacnetFormatConverter.addEncodableFieldSet(FCPriorityArray.FORMAT_VALUE);
        // The name is built as nested conditionals from the innermost out: type 0 shows 'Null', 1
        // shows the real field, 2 shows the binary value's description, 3 shows the integer field,
        // and any other code shows the constructed text.
        String e3 = "{type} == " + FCPriorityArray.INTEGER_VALUE +
                " ? {" + FCPriorityArray.V_INTEGER_VALUE + "}" +
                " : {" + FCPriorityArray.V_CONSTRUCTED_VALUE + "}";

        String e2 = "{type} == " + FCPriorityArray.BINARY_VALUE +
                " ? description({" + FCPriorityArray.V_BINARY_VALUE + "}) : " +
                "(" + e3 + ")";

        String e1 = "{type} == " + FCPriorityArray.REAL +
                " ? {" + FCPriorityArray.V_REAL + "}" +
                " : " +
                "(" + e2 + ")";

        String e0 = "{type} == " + FCPriorityArray.NULL +
                " ? 'Null'" +
                " : " +
                "(" + e1 + ")";
        FCPriorityArray.FORMAT_VALUE.setNamingExpression(e0);

        // Each binding hides a value field unless the type code selects it, so with type 2 only
        // the type and binary value fields stay visible.
        FCPriorityArray.FORMAT_VALUE.addBinding(FCPriorityArray.V_REAL + "#hidden", "{type} !=" + FCPriorityArray.REAL);
        FCPriorityArray.FORMAT_VALUE.addBinding(FCPriorityArray.V_BINARY_VALUE + "#hidden", "{type} !=" + FCPriorityArray.BINARY_VALUE);
        FCPriorityArray.FORMAT_VALUE.addBinding(FCPriorityArray.V_INTEGER_VALUE + "#hidden", "{type} !=" + FCPriorityArray.INTEGER_VALUE);
        FCPriorityArray.FORMAT_VALUE.addBinding(FCPriorityArray.V_CONSTRUCTED_VALUE + "#hidden", "{type} !=" + FCPriorityArray.CONSTRUCTED_VALUE);

        // This runs last in the block because valueToTable needs FORMAT_VALUE to be complete; the
        // default row holds a null priority value.
        FCPriorityArray.FORMAT.addField('T', FCPriorityArray.V_VALUE,
                FCPriorityArray.desc(FCPriorityArray.V_VALUE), FCPriorityArray.valueToTable(new PriorityValue(new Null())));
    }

    public static final FCPriorityArray INSTANCE = new FCPriorityArray();

    public FCPriorityArray() {
        super(PriorityArray.class);
    }

    @Override
    public TableFormat formatFor(Class<? extends PriorityArray> encodableClass, String id, String description) {
        return FCPriorityArray.FORMAT;
    }

    @Override
    public DataTable toTable(PriorityArray priorityArray, TableFormat tableFormat) {
        // Adds one row per priority value in the array's iteration order, so row n holds the value
        // that toBean rebuilds as the nth entry.
        DataTable t = new DataTable(tableFormat);
        for (PriorityValue value : priorityArray) {
            t.addRecord().setValue(FCPriorityArray.V_VALUE, FCPriorityArray.valueToTable(value));
        }
        return t;
    }

    @Override
    public PriorityArray toBean(DataTable table) {
        ArrayList<PriorityValue> values = new ArrayList<>();
        // Rows are read in order, and each nested value table is unwrapped to its single record
        // before its type is examined.
        for (DataRecord rec : table) {
            DataRecord r = rec.getDataTable(FCPriorityArray.V_VALUE).rec();
            Integer type = r.getInt("type");
            PriorityValue pValue;
            if (type == FCPriorityArray.NULL) {
                pValue = new PriorityValue(new Null());
            }
            else if (type == FCPriorityArray.REAL) {
                pValue = new PriorityValue(new Real(r.getFloat(FCPriorityArray.V_REAL)));
            }
            else if (type == FCPriorityArray.BINARY_VALUE) {
                pValue = new PriorityValue((BinaryPV)FCEnumerated.INSTANCE.toBean(r.getDataTable(FCPriorityArray.V_BINARY_VALUE)));
            }
            else if (type == FCPriorityArray.INTEGER_VALUE) {
                pValue = new PriorityValue(new UnsignedInteger(r.getLong(FCPriorityArray.V_INTEGER_VALUE)));
            }
            else {
                // Any code other than 0 to 3, CONSTRUCTED_VALUE included, is decoded from what
                // encodeToRecord stored, so the constructedValue text is never parsed.
                pValue = new PriorityValue((BaseType)decodeFromRecord(r));
            }
            values.add(pValue);
        }
        return new PriorityArray(values);
    }
}
