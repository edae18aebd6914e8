/*
 * Converts a BACnet log record to a one-record table that holds its timestamp as a nested
 * date-time table, its status flags as a nested bit-string table and its datum as text. toTable
 * also stores the full value through encodeToRecord, and toBean rebuilds the record only from that
 * stored value, through decodeFromRecord. The readable fields therefore act as a view, and
 * changing them alone does not alter the decoded record.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.Choice;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.constructed.LogRecord;
import com.serotonin.bacnet4j.type.constructed.StatusFlags;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.ReflectUtils;

public class FCLogRecord extends BacnetFormatConverter<LogRecord> {

    public static final String V_TIMESTAMP = "timeStamp";
    public static final String V_STATUS_FLAGS = "statusFlags";
    public static final String V_DATUM = "datum";
    /**
     * Created before FORMAT because the status-flags field below uses an empty table of this
     * format as its default; toTable reuses it for actual values.
     */
    public static final TableFormat FORMAT_STATUS_FLAGS = FCBitString.INSTANCE.formatFor(StatusFlags.class, V_STATUS_FLAGS, FCLogRecord.desc(FCLogRecord.V_STATUS_FLAGS));
    public static TableFormat FORMAT = new TableFormat(1, 1);

    static {
        FORMAT.addField(FieldFormat.create(V_TIMESTAMP, 'T', FCLogRecord.desc(FCLogRecord.V_TIMESTAMP),
                FCDateTime.INSTANCE.toTable(new DateTime(123412341234L))));
        FORMAT.addField(FieldFormat.create(V_DATUM, 'S', FCLogRecord.desc(FCLogRecord.V_DATUM)));
        FORMAT.addField(FieldFormat.create(V_STATUS_FLAGS, 'T', FCLogRecord.desc(FCLogRecord.V_STATUS_FLAGS), new DataTable(FCLogRecord.FORMAT_STATUS_FLAGS)));
        BacnetFormatConverter.addEncodableFieldSet(FCLogRecord.FORMAT);
    }

    public static final FCLogRecord INSTANCE = new FCLogRecord();

    public FCLogRecord() {
        super(LogRecord.class);
    }

    @Override
    public TableFormat formatFor(Class<? extends LogRecord> encodableClass, String id, String description) {
        return FORMAT;
    }

    @Override
    public DataTable toTable(LogRecord value, TableFormat format) {
        DataRecord rec = new DataRecord(format);
        rec.setValue(V_TIMESTAMP, FCDateTime.INSTANCE.toTable(value.getTimestamp()));
        rec.setValue(V_STATUS_FLAGS, FCBitString.INSTANCE.toTable(value.getStatusFlags(), FORMAT_STATUS_FLAGS));
        // The datum is fetched by reflection from the private field named choice and written as
        // text only.
        Choice choice = (Choice)ReflectUtils.getPrivateField(value, "choice");
        rec.setValue(V_DATUM, choice.getDatum().toString());
        encodeToRecord(rec, value);
        return rec.wrap();
    }

    @Override
    public LogRecord toBean(DataTable table) {
        DataRecord rec = table.rec();
        return (LogRecord)decodeFromRecord(rec);
    }
}
