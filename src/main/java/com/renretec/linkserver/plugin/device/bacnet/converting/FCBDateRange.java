/*
 * Converts a BACnet DateRange to and from a one-record table with a start field and an end field,
 * each a nested table made by FCDate. formatFor returns the format built once here, whatever class
 * or name it is given. toTable fills both fields by name, and toBean reads them back from the
 * first record, so each end goes through FCDate both ways.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.enums.DayOfWeek;
import com.serotonin.bacnet4j.enums.Month;
import com.serotonin.bacnet4j.type.constructed.DateRange;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCBDateRange extends BacnetFormatConverter<DateRange> {

  public static final String V_START_DATE = "startDate";
  public static final String V_END_DATE   = "endDate";

  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static {
    // Each end defaults to the FCDate table of a fixed date in January 2000, so a fresh record
    // holds a complete date.
    FORMAT.addField('T', V_START_DATE, desc(V_START_DATE), FCDate.INSTANCE.toTable(new Date(2000, Month.JANUARY, 1, DayOfWeek.MONDAY)));
    FORMAT.addField('T', V_END_DATE, desc(V_END_DATE), FCDate.INSTANCE.toTable(new Date(2000, Month.JANUARY, 1, DayOfWeek.MONDAY)));
    FORMAT.setNamingExpression("description({" + V_START_DATE + "}) + ' - ' + description({" + V_END_DATE + "})");
  }

  public static final FCBDateRange INSTANCE = new FCBDateRange();
  
  public FCBDateRange() {
    super(DateRange.class);
  }

  @Override
  public TableFormat formatFor(Class<? extends DateRange> valueClass, String name, String description) {
    return FORMAT;
  }

  @Override
  public DataTable toTable(DateRange value, TableFormat format) {
    DataRecord rec = new DataRecord(format);
    rec.setValue(V_START_DATE, FCDate.INSTANCE.toTable(value.getStartDate()));
    rec.setValue(V_END_DATE, FCDate.INSTANCE.toTable(value.getEndDate()));
    return rec.wrap();
  }

  @Override
  public DateRange toBean(DataTable table) {
    DataRecord rec = table.rec();
    return new DateRange(FCDate.INSTANCE.toBean(rec.getDataTable(V_START_DATE)), FCDate.INSTANCE.toBean(rec.getDataTable(V_END_DATE)));
  }

}
