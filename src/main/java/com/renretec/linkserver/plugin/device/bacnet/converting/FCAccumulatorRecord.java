/*
 * Converts an AccumulatorRecord to a one-row table and back. The timestamp and the status are
 * nested as tables made by the date-time and enumerated converters.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.AccumulatorRecord;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCAccumulatorRecord extends BacnetFormatConverter<AccumulatorRecord> {
    
    public static final String V_ACCUMULATED_VALUE = "accumulatedValue";
    public static final String V_ACCUMULATOR_STATUS = "accumulatorStatus";
    public static final String V_PRESENT_VALUE = "presentValue";
    public static final String V_TIMESTAMP = "timestamp";
    
    
    /**
     * Nested format for the status field, taken from the enumerated converter for the
     * AccumulatorStatus class.
     */
    public static final TableFormat FORMAT_ACCUMULATED_VALUE = FCEnumerated.INSTANCE.formatFor(AccumulatorRecord.AccumulatorStatus.class, V_ACCUMULATOR_STATUS, desc(V_ACCUMULATOR_STATUS));
    
    /**
     * Allows exactly one record. The static block must run before INSTANCE is created below, and
     * it loads the date-time and enumerated converters.
     */
    public static TableFormat FORMAT = new TableFormat(1, 1);
    static {
        // Nested-table fields need a default table: here a date-time at millisecond zero, and for
        // the status its normal value.
        FORMAT.addField('T', V_TIMESTAMP, desc(V_TIMESTAMP), FCDateTime.INSTANCE.toTable(new DateTime(0L)));
        FORMAT.addField('L', V_PRESENT_VALUE, desc(V_PRESENT_VALUE));
        FORMAT.addField('L', V_ACCUMULATED_VALUE, desc(V_ACCUMULATED_VALUE));
        FORMAT.addField('T', V_ACCUMULATOR_STATUS, desc(V_ACCUMULATOR_STATUS), FCEnumerated.INSTANCE.toTable(AccumulatorRecord.AccumulatorStatus.normal, FORMAT_ACCUMULATED_VALUE));
    }
    
    public static final FCAccumulatorRecord INSTANCE = new FCAccumulatorRecord();
    
    public FCAccumulatorRecord() {
        super(AccumulatorRecord.class);
    }
    
    @Override
    public TableFormat formatFor(Class<? extends AccumulatorRecord> encodableClass, String name, String description) {
        return FORMAT;
    }
    
    @Override
    public DataTable toTable(AccumulatorRecord value, TableFormat format) {
        DataRecord rec = new DataRecord(format);
        rec.setValue(V_TIMESTAMP, FCDateTime.INSTANCE.toTable(value.getTimestamp()));
        // Unsigned values are stored as longs, and toBean wraps them back in UnsignedInteger.
        rec.setValue(V_PRESENT_VALUE, value.getPresentValue().longValue());
        rec.setValue(V_ACCUMULATED_VALUE, value.getAccumulatedValue().longValue());
        rec.setValue(V_ACCUMULATOR_STATUS, FCEnumerated.INSTANCE.toTable(value.getAccumulatorStatus(), FORMAT_ACCUMULATED_VALUE));
        return rec.wrap();
    }
    
    @Override
    public AccumulatorRecord toBean(DataTable table) {
        DataRecord rec = table.rec();
        // Arguments go in the order timestamp, present value, accumulated value, status. The
        // status is cast because the enumerated converter returns a general type.
        return new AccumulatorRecord(FCDateTime.INSTANCE.toBean(rec.getDataTable(V_TIMESTAMP)), new UnsignedInteger(rec.getLong(V_PRESENT_VALUE)), new UnsignedInteger(rec.getLong(V_ACCUMULATED_VALUE)), (AccumulatorRecord.AccumulatorStatus) FCEnumerated.INSTANCE.toBean(rec.getDataTable(V_ACCUMULATOR_STATUS)));
    }
    
}
