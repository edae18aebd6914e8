/*
 * Converts a BACnet log-multiple record into a one-record table with a nested timestamp, an
 * optional log-status bit-string table, an optional time-change float and a nested table listing
 * the logged values as text. The two helper formats are created before FORMAT because FORMAT's
 * log-status and log-data fields take their defaults from them. As in the other record converters,
 * toBean relies only on decodeFromRecord reading back what encodeToRecord stored during toTable.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.Choice;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.constructed.LogMultipleRecord;
import com.serotonin.bacnet4j.type.constructed.LogStatus;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCLogMultipleRecord extends BacnetFormatConverter<LogMultipleRecord> {

    public static final String V_TIMESTAMP = "timeStamp";
    public static final String V_LOG_STATUS = "logStatus";
    public static final String V_TIME_CHANGE = "timeChange";
    public static final String V_LOG_DATA = "logData";
    public static final TableFormat FORMAT_LOG_DATA = new TableFormat(FieldFormat.create(V_LOG_DATA, 'S', FCLogMultipleRecord.desc(FCLogMultipleRecord.V_LOG_DATA)));
    /**
     * Shared with toTable, so the log-status default in FORMAT and the tables produced at run time
     * use the same bit-string format.
     */
    public static final TableFormat FORMAT_LOG_STATUS = FCBitString.INSTANCE.formatFor(LogStatus.class, V_LOG_STATUS, FCLogMultipleRecord.desc(FCLogMultipleRecord.V_LOG_STATUS));
    public static TableFormat FORMAT = new TableFormat(1, 1);

    static {
        FORMAT.addField(FieldFormat.create(V_TIMESTAMP, 'T', FCLogMultipleRecord.desc(FCLogMultipleRecord.V_TIMESTAMP),
                FCDateTime.INSTANCE.toTable(new DateTime(123412341234L))));
        // The default log status is a LogStatus built with both constructor flags true and
        // rendered through the same bit-string converter.
        FORMAT.addField(FieldFormat.create(V_LOG_STATUS, 'T', FCLogMultipleRecord.desc(FCLogMultipleRecord.V_LOG_STATUS), FCBitString.INSTANCE.toTable(new LogStatus(true, true), FORMAT_LOG_STATUS)));
        FORMAT.addField(FieldFormat.create(V_TIME_CHANGE, 'F', FCLogMultipleRecord.desc(FCLogMultipleRecord.V_TIME_CHANGE)));
        FORMAT.addField(FieldFormat.create(V_LOG_DATA, 'T', FCLogMultipleRecord.desc(FCLogMultipleRecord.V_LOG_DATA), new DataTable(FCLogMultipleRecord.FORMAT_LOG_DATA)));
        BacnetFormatConverter.addEncodableFieldSet(FCLogMultipleRecord.FORMAT);
    }

    public static final FCLogMultipleRecord INSTANCE = new FCLogMultipleRecord();

    public FCLogMultipleRecord() {
        super(LogMultipleRecord.class);
    }

    @Override
    public TableFormat formatFor(Class<? extends LogMultipleRecord> encodableClass, String id, String description) {
        return FORMAT;
    }

    @Override
    public DataTable toTable(LogMultipleRecord value, TableFormat format) {
        DataRecord rec = new DataRecord(format);
        rec.setValue(V_TIMESTAMP, FCDateTime.INSTANCE.toTable(value.getTimestamp()));
        // Log status and time change are both optional in the log data, so each is written only
        // when non-null and is otherwise left unset.
        if (value.getLogData().getLogStatus() != null) {
            rec.setValue(V_LOG_STATUS, FCBitString.INSTANCE.toTable(value.getLogData().getLogStatus(), FORMAT_LOG_STATUS));
        }
        if (value.getLogData().getTimeChange() != null) {
            rec.setValue(V_TIME_CHANGE, value.getLogData().getTimeChange().floatValue());
        }
        // A new log-data table is always set, even when the list of choices is null, so the field
        // then holds an empty table; with three choices it gets three rows, each holding one
        // choice's text.
        DataTable dtLogData = new DataTable(FCLogMultipleRecord.FORMAT_LOG_DATA);
        if (value.getLogData().getLogData() != null) {
            for (Choice choice : value.getLogData().getLogData()) {
                dtLogData.addRecord().setValue(V_LOG_DATA, choice.toString());
            }
        }
        rec.setValue(V_LOG_DATA, dtLogData);
        encodeToRecord(rec, value);
        return rec.wrap();
    }

    @Override
    public LogMultipleRecord toBean(DataTable table) {
        return (LogMultipleRecord)decodeFromRecord(table.rec());
    }
}
