/*
 * Converts bacnet4j DateTime to a single flat record and back. The record holds FCDate's four date
 * fields followed by FCTime's time fields. toTable runs each half through its own converter and
 * copies the values across by field name. toBean hands the same combined table to both converters
 * and joins their results.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.serotonin.bacnet4j.type.primitive.Time;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCDateTime extends BacnetFormatConverter<DateTime> {

  public static TableFormat FORMAT = new TableFormat(1, 1);

  static {
    // Reading FCDate.FORMAT and FCTime.FORMAT here triggers their static initialization first, so
    // their fields are already filled when they are copied.
    FORMAT.addFields(FCDate.FORMAT.getFields().toArray(new FieldFormat[FCDate.FORMAT.getFieldCount()]));
    FORMAT.addFields(FCTime.FORMAT.getFields().toArray(new FieldFormat[FCTime.FORMAT.getFieldCount()]));
    FORMAT.setNamingExpression(FCDate.FORMAT.getNamingExpression() + " + ' ' + " + FCTime.FORMAT.getNamingExpression());
  }

  public static final FCDateTime INSTANCE = new FCDateTime();

  public FCDateTime() {
    super(DateTime.class);
  }

  @Override
  public TableFormat formatFor(Class<? extends DateTime> encodableClass, String name, String description) {
    return FORMAT;
  }

  @Override
  public DataTable toTable(DateTime value, TableFormat format) {
    DataRecord rec = new DataRecord(format);
    DataRecord dateRec = FCDate.INSTANCE.toTable(value.getDate()).rec();
    DataRecord timeRec = FCTime.INSTANCE.toTable(value.getTime()).rec();
    rec.setValue(FCDate.V_DAY,    dateRec.getValue(FCDate.V_DAY));
    rec.setValue(FCDate.V_DAY_OF_WEEK, dateRec.getValue(FCDate.V_DAY_OF_WEEK));
    rec.setValue(FCDate.V_MONTH,  dateRec.getValue(FCDate.V_MONTH));
    rec.setValue(FCDate.V_YEAR,   dateRec.getValue(FCDate.V_YEAR));
    // These literal names must match the field names in FCTime.FORMAT, because this record's
    // fields were copied from it.
    rec.setValue("hour",   timeRec.getValue("hour"));
    rec.setValue("minute", timeRec.getValue("minute"));
    rec.setValue("second", timeRec.getValue("second"));
    rec.setValue("hundredth", timeRec.getValue("hundredth"));
    return rec.wrap();
  }

  @Override
  public DateTime toBean(DataTable table) {
    // Works on the combined table because FCDate.toBean looks up its four fields by name and
    // ignores the time fields.
    Date date = FCDate.INSTANCE.toBean(table);
    Time time = FCTime.INSTANCE.toBean(table);
    return new DateTime(date, time);
  }

}
