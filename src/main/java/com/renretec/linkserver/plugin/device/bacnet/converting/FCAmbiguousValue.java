/*
 * Converts an AmbiguousValue to a one-row table that holds its raw bytes in a single binary field,
 * and rebuilds it by reading those bytes back.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.AmbiguousValue;
import com.serotonin.util.queue.ByteQueue;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.ReflectUtils;

public class FCAmbiguousValue extends BacnetFormatConverter<AmbiguousValue> {

    public static final String V_DATA = "data";
    
    public static TableFormat FORMAT = new TableFormat(1, 1);
    static {
        // Binary field edited with the "dtext" editor.
        FORMAT.addField(FieldFormat.create(V_DATA, 'A', desc(V_DATA)).setEditor("dtext"));
    }
    
    public static final FCAmbiguousValue INSTANCE = new FCAmbiguousValue();
    
    public FCAmbiguousValue() {
        super(AmbiguousValue.class);
    }
    
    
    @Override
    public TableFormat formatFor(Class<? extends AmbiguousValue> encodableClass, String name, String description) {
        return FORMAT;
    }
    
    @Override
    public DataTable toTable(AmbiguousValue value, TableFormat format) {
        DataRecord rec = new DataRecord(format);
        // The bytes sit in a private field, so they are read by reflection, as the base class
        // encoder also does.
        byte[] data = (byte[])ReflectUtils.getPrivateField(value, "data");
        // Written and read by index 0, the only field, so adding a field before it would shift
        // both places.
        rec.setValue(0, new Data(data));
        return rec.wrap();
    }
    
    @Override
    public AmbiguousValue toBean(DataTable table) {
        DataRecord rec = table.rec();
        // Builds a new AmbiguousValue from a ByteQueue over the stored bytes.
        return new AmbiguousValue(new ByteQueue(rec.getData(0).getData()));
    }

}
