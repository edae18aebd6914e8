/*
 * Converts a BACnet prescale, a pair of unsigned integers, into a one-record table of two long
 * fields and back. Both directions copy the two fields one by one without encodeToRecord, so the
 * format, toTable and toBean must list the same fields.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.Prescale;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCPrescale extends BacnetFormatConverter<Prescale> {

    public static final String V_MULTIPLIER = "multiplier";
    public static final String V_MODULO_DIVIDE = "moduloDivide";

    public static final TableFormat FORMAT = new TableFormat(1, 1);

    static {
        FORMAT.addField('L', V_MULTIPLIER,
                desc(V_MULTIPLIER)
        );
        FORMAT.addField('L', V_MODULO_DIVIDE,
                desc(V_MODULO_DIVIDE)
        );
        // The display name joins the two numbers with a space, so multiplier 10 and modulo divide
        // 4 read "10 4".
        FORMAT.setNamingExpression("{" + V_MULTIPLIER + "} + ' ' + {" + V_MODULO_DIVIDE + "}");
    }

    public static final FCPrescale INSTANCE = new FCPrescale();

    public FCPrescale() {
        super(Prescale.class);
    }

    @Override
    public TableFormat formatFor(Class<? extends Prescale> encodableClass, String id, String description) {
        return FORMAT;
    }

    @Override
    public DataTable toTable(Prescale value, TableFormat format) {
        DataRecord rec = new DataRecord(format);
        // Each unsigned value is widened to long so its full range fits, and toBean wraps the
        // longs back into UnsignedInteger.
        rec.setValue(V_MULTIPLIER, value.getMultiplier().longValue());
        rec.setValue(V_MODULO_DIVIDE, value.getModuloDivide().longValue());
        return rec.wrap();
    }

    @Override
    public Prescale toBean(DataTable table) {
        DataRecord rec = table.rec();
        return new Prescale(new UnsignedInteger(rec.getLong(V_MULTIPLIER)),
                new UnsignedInteger(rec.getLong(V_MODULO_DIVIDE)));
    }

}
