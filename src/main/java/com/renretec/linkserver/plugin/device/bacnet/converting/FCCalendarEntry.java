/*
 * Converts a BACnet CalendarEntry, which holds a date, a date range or a week-and-day, to and from
 * a one-record table with an integer type field and one nested table for each form. Only the
 * nested field that matches type is written or read, and FCDate, FCBDateRange or FCWeekNDay does
 * the nested conversion.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.enums.DayOfWeek;
import com.serotonin.bacnet4j.enums.Month;
import com.serotonin.bacnet4j.type.constructed.CalendarEntry;
import com.serotonin.bacnet4j.type.constructed.DateRange;
import com.serotonin.bacnet4j.type.constructed.WeekNDay;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import org.apache.commons.lang.WordUtils;

public class FCCalendarEntry extends BacnetFormatConverter<CalendarEntry> {

  /**
   * These codes go in the type field and serve as its selection values; toTable and toBean branch
   * on them.
   */
  public static final int DATE         = 0;
  public static final int DATE_RANGE   = 1;
  public static final int WEEK_N_DAY   = 2;

  public static final String V_DATE         = "date";
  public static final String V_DATE_RANGE   = "dateRange";
  public static final String V_WEEK_N_DAY   = "weekAndDay";
  
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  static {
    // Fixed defaults, so each nested field starts with a complete table; the date range defaults
    // to a one-day range on that date.
    WeekNDay defWeekNDay = new WeekNDay(Month.JANUARY, WeekNDay.WeekOfMonth.days1to7, DayOfWeek.MONDAY);
    Date defDate = new Date(2000, Month.JANUARY, 1, DayOfWeek.MONDAY);
    
    FORMAT.addField(FieldFormat.create("type", 'I', WordUtils.capitalize("type")).addSelectionValue(DATE, desc(V_DATE)).addSelectionValue(DATE_RANGE, desc(V_DATE_RANGE)).addSelectionValue(WEEK_N_DAY, desc(V_WEEK_N_DAY)));
    FORMAT.addField(FieldFormat.create(V_DATE, 'T', desc(V_DATE), FCDate.INSTANCE.toTable(defDate)));
    FORMAT.addField(FieldFormat.create(V_DATE_RANGE, 'T', desc(V_DATE_RANGE), FCBDateRange.INSTANCE.toTable(new DateRange(defDate, defDate))));
    FORMAT.addField(FieldFormat.create(V_WEEK_N_DAY, 'T', desc(V_WEEK_N_DAY), FCWeekNDay.INSTANCE.toTable(defWeekNDay)));
    // Each binding hides a nested field whenever type differs from its constant; with type 1, for
    // example, only the date range field is shown.
    FORMAT.addBinding(V_DATE + "#hidden", "{type} !=" + DATE);
    FORMAT.addBinding(V_DATE_RANGE + "#hidden", "{type} !=" + DATE_RANGE);
    FORMAT.addBinding(V_WEEK_N_DAY + "#hidden", "{type} !=" + WEEK_N_DAY);
  }

  public static final FCCalendarEntry INSTANCE = new FCCalendarEntry();

  public FCCalendarEntry() {
    super(CalendarEntry.class);
  }

  @Override
  public TableFormat formatFor(Class<? extends CalendarEntry> valueClass, String name, String description) {
    return FORMAT;
  }

  @Override
  public DataTable toTable(CalendarEntry value, TableFormat format) {
    DataRecord rec = new DataRecord(format);
    // Week-and-day is tested first, then date, and any other entry is taken as a date range. The
    // two unused nested fields keep whatever the new record holds.
    if (value.isWeekNDay()) {
      rec.setValue(V_WEEK_N_DAY, FCWeekNDay.INSTANCE.toTable(value.getWeekNDay()));
      rec.setValue("type", WEEK_N_DAY);
    }
    else if (value.isDate()) {
      rec.setValue(V_DATE, FCDate.INSTANCE.toTable(value.getDate()));
      rec.setValue("type", DATE);
    }
    else {
      rec.setValue(V_DATE_RANGE, FCBDateRange.INSTANCE.toTable(value.getDateRange()));
      rec.setValue("type", DATE_RANGE);
    }
    
    return rec.wrap();
  }

  @Override
  public CalendarEntry toBean(DataTable table) {
    DataRecord rec = table.rec();
    Integer type = rec.getInt("type");
    
    // Any type other than 2 or 0 falls through to the date range, so a stored 1 and an unlisted
    // number both build a date-range entry.
    if (type == WEEK_N_DAY)
      return new CalendarEntry(FCWeekNDay.INSTANCE.toBean(rec.getDataTable(V_WEEK_N_DAY)));
    else if (type == DATE)
      return new CalendarEntry(FCDate.INSTANCE.toBean(rec.getDataTable(V_DATE)));
    else 
      return new CalendarEntry(FCBDateRange.INSTANCE.toBean(rec.getDataTable(V_DATE_RANGE))); 
  }

}
