/*
 * Maps a BACnet Boolean to a one-record table with a single boolean field, whose name and
 * description come from the caller and whose format is built anew on each formatFor call.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.primitive.Boolean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCBoolean extends BacnetFormatConverter<Boolean> {

  public static final FCBoolean INSTANCE = new FCBoolean();

  public FCBoolean() {
    super(Boolean.class);
  }

  @Override
  public TableFormat formatFor(Class<? extends Boolean> valueClass, String name, String description) {
    TableFormat format = new TableFormat(1, 1);
    format.addField(FieldFormat.create(name, 'B', description));
    // Uses the value itself as the display name of the record.
    format.setNamingExpression("{" + name + "}");
    return format;
  }

  @Override
  public DataTable toTable(Boolean value, TableFormat format) {
    DataRecord rec = new DataRecord(format);
    // Written and read by index 0, so the converter works whatever name formatFor gave the field.
    rec.setValue(0, value.booleanValue());
    return rec.wrap();
  }

  @Override
  public Boolean toBean(DataTable table) {
    return new Boolean(table.rec().getBoolean(0));
  }

}
