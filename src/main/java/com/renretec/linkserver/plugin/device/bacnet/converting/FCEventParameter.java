/*
 * Wraps any BACnet event parameter in a single-record table whose data field holds the parameter's
 * text form, next to the fields encodeToRecord fills. toBean reads the parameter back only through
 * decodeFromRecord, so the data text is for display, and editing it does not change the decoded
 * parameter.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.eventParameter.EventParameter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCEventParameter extends BacnetFormatConverter<EventParameter> {

    public static final String V_DATA = "data";
    public static TableFormat FORMAT = new TableFormat(1, 1);

    static {
        FORMAT.addField(FieldFormat.create(V_DATA, 'S', FCEventParameter.desc(FCEventParameter.V_DATA)));
        BacnetFormatConverter.addEncodableFieldSet(FCEventParameter.FORMAT);
    }

    public static final FCEventParameter INSTANCE = new FCEventParameter();

    public FCEventParameter() {
        super(EventParameter.class);
    }

    /**
     * Every event parameter subclass shares the same static FORMAT; the class argument is not
     * consulted.
     */
    @Override
    public TableFormat formatFor(Class<? extends EventParameter> EventParameterClass, String id, String description) {
        return FORMAT;
    }

    @Override
    public DataTable toTable(EventParameter value, TableFormat format) {
        DataRecord rec = new DataRecord(format);
        rec.setValue(V_DATA, value.toString());
        encodeToRecord(rec, value);
        return rec.wrap();
    }

    @Override
    public EventParameter toBean(DataTable table) {
        return (EventParameter)decodeFromRecord(table.rec());
    }
}
