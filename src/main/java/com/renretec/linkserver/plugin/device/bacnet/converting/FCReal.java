/*
 * Converts a BACnet Real to and from a one-field float table. formatFor builds a fresh format for
 * each call, using the field name the caller supplies.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.primitive.Real;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCReal extends BacnetFormatConverter<Real> {
    public static final FCReal INSTANCE = new FCReal();

    public FCReal() {
        super(Real.class);
    }

    @Override
    public TableFormat formatFor(Class<? extends Real> encodableClass, String name, String description) {
        TableFormat format = new TableFormat(1, 1);
        format.addField(FieldFormat.create(name, 'F', description));
        // The record is named by its own value; for example, name "presentValue" gives
        // "{presentValue}".
        format.setNamingExpression("{" + name + "}");
        return format;
    }

    @Override
    public DataTable toTable(Real value, TableFormat format) {
        DataRecord rec = new DataRecord(format);
        // The value is set by field index 0, so this works with any format whose first field is
        // the float one, whatever its name.
        rec.setValue(0, Float.valueOf(value.floatValue()));
        return rec.wrap();
    }

    @Override
    public Real toBean(DataTable table) {
        return new Real(table.rec().getFloat(0).floatValue());
    }
}
