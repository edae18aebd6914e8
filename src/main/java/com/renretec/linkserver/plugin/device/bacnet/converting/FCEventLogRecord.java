/*
 * Converts a BACnet event log record to and from a one-record data table. toTable writes the
 * timestamp as a nested date-time table and the datum as text, then has encodeToRecord store the
 * whole value in the same record. toBean does not read those readable fields; it rebuilds the
 * record only through decodeFromRecord, so the two methods must stay paired.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.Choice;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.constructed.EventLogRecord;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.ReflectUtils;

public class FCEventLogRecord extends BacnetFormatConverter<EventLogRecord> {

    public static final String V_TIMESTAMP = "timeStamp";
    public static final String V_DATUM = "datum";
    public static TableFormat FORMAT = new TableFormat(1, 1);

    static {
        // The nested timeStamp field gets a default table made by the same date-time converter
        // that toTable uses for real values.
        FORMAT.addField(FieldFormat.create(V_TIMESTAMP, 'T', FCEventLogRecord.desc(FCEventLogRecord.V_TIMESTAMP),
                FCDateTime.INSTANCE.toTable(new DateTime(123412341243L))));
        FORMAT.addField(FieldFormat.create(V_DATUM, 'S', FCEventLogRecord.desc(FCEventLogRecord.V_DATUM)));
        BacnetFormatConverter.addEncodableFieldSet(FCEventLogRecord.FORMAT);
    }

    public static final FCEventLogRecord INSTANCE = new FCEventLogRecord();

    public FCEventLogRecord() {
        super(EventLogRecord.class);
    }

    @Override
    public TableFormat formatFor(Class<? extends EventLogRecord> encodableClass, String id, String description) {
        return FORMAT;
    }

    @Override
    public DataTable toTable(EventLogRecord value, TableFormat format) {
        DataRecord rec = new DataRecord(format);
        rec.setValue(V_TIMESTAMP, FCDateTime.INSTANCE.toTable(value.getTimestamp()));
        // The record's choice is read by reflection from the private field named choice, and its
        // datum is kept only as display text that toBean never reads back.
        Choice choice = (Choice)ReflectUtils.getPrivateField(value, "choice"); //Missing @getter
        rec.setValue(V_DATUM, choice.getDatum().toString());
        encodeToRecord(rec, value);
        return rec.wrap();
    }

    @Override
    public EventLogRecord toBean(DataTable table) {
        DataRecord rec = table.rec();
        return (EventLogRecord)decodeFromRecord(rec);
    }
}
