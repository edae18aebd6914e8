/*
 * Converts bacnet4j Date values to a one-record table of four integer fields (day, day of week,
 * month, year) and back. formatFor always returns the shared FORMAT built in the static block.
 * toTable writes each date part into a record of that format, and toBean reads the same four
 * fields by name to rebuild the Date. FCDateTime copies FORMAT's fields and naming expression, so
 * renaming a field here also changes that converter.
 */
package com.renretec.linkserver.plugin.device.bacnet.converting;

import com.serotonin.bacnet4j.enums.DayOfWeek;
import com.serotonin.bacnet4j.enums.Month;
import com.serotonin.bacnet4j.type.primitive.Date;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

public class FCDate extends BacnetFormatConverter<Date> {

  /**
   * BACnet marks an unspecified date part with 255; it is used here as the day and year selection
   * value labelled Unspecified.
   */
  public static final int UNSPECIFIED = 255;
  /**
   * The BACnet day value for the last day of the month, offered as a labelled day choice.
   */
  public static final int LAST_DAY_OF_MONTH = 32;

  public static final String V_DAY = "day";
  public static final String V_DAY_OF_WEEK = "dayOfWeek";
  public static final String V_MONTH = "month";
  public static final String V_YEAR = "year";

  /**
   * Month ids come from bacnet4j's Month enum and are cast to int to match the 'I' field.
   * Extendable selection values still let integers outside this list be stored.
   */
  public static final FieldFormat FORMAT_MONTH = FieldFormat.create(V_MONTH, 'I', desc(V_MONTH))
    .setExtendableSelectionValues(true)
    .addSelectionValue((int) Month.JANUARY.getId(), "January")
    .addSelectionValue((int) Month.FEBRUARY.getId(), "February")
    .addSelectionValue((int) Month.MARCH.getId(), "March")
    .addSelectionValue((int) Month.APRIL.getId(), "April")
    .addSelectionValue((int) Month.MAY.getId(), "May")
    .addSelectionValue((int) Month.JUNE.getId(), "June")
    .addSelectionValue((int) Month.JULY.getId(), "July")
    .addSelectionValue((int) Month.AUGUST.getId(), "August")
    .addSelectionValue((int) Month.SEPTEMBER.getId(), "September")
    .addSelectionValue((int) Month.OCTOBER.getId(), "October")
    .addSelectionValue((int) Month.NOVEMBER.getId(), "November")
    .addSelectionValue((int) Month.DECEMBER.getId(), "December")
    .addSelectionValue((int) Month.ODD_MONTHS.getId(), "Odd Months")
    .addSelectionValue((int) Month.EVEN_MONTHS.getId(), "Even Months")
    .addSelectionValue((int) Month.UNSPECIFIED.getId(), "Unspecified");

  public static final FieldFormat FORMAT_DAY_OF_WEEK = FieldFormat.create(V_DAY_OF_WEEK, 'I', desc(V_DAY_OF_WEEK))
    .setExtendableSelectionValues(true)
    .addSelectionValue((int) DayOfWeek.MONDAY.getId(), "Monday")
    .addSelectionValue((int) DayOfWeek.TUESDAY.getId(), "Tuesday")
    .addSelectionValue((int) DayOfWeek.WEDNESDAY.getId(), "Wednesday")
    .addSelectionValue((int) DayOfWeek.THURSDAY.getId(), "Thursday")
    .addSelectionValue((int) DayOfWeek.FRIDAY.getId(), "Friday")
    .addSelectionValue((int) DayOfWeek.SATURDAY.getId(), "Saturday")
    .addSelectionValue((int) DayOfWeek.SUNDAY.getId(), "Sunday")
    .addSelectionValue((int) DayOfWeek.UNSPECIFIED.getId(), "Unspecified");

  /**
   * Mutable and shared: the static block fills it, and FCDateTime copies its fields and naming
   * expression when that class initializes.
   */
  public static TableFormat FORMAT = new TableFormat(1, 1);

  static {
    FORMAT.addField(FieldFormat.create(V_DAY, 'I', desc(V_DAY))
      .setExtendableSelectionValues(true)
      .addSelectionValue(LAST_DAY_OF_MONTH, "Last Day Of Month")
      .addSelectionValue(UNSPECIFIED, "Unspecified"));
    FORMAT.addField(FORMAT_DAY_OF_WEEK);
    FORMAT.addField(FORMAT_MONTH);
    FORMAT.addField(FieldFormat.create(V_YEAR, 'I', desc(V_YEAR))
      .setExtendableSelectionValues(true)
      .addSelectionValue(UNSPECIFIED, "Unspecified"));
    // Joins the selection descriptions in the order day of week, month, day, year, with a comma
    // before the year.
    FORMAT.setNamingExpression("{" + V_DAY_OF_WEEK + "#svdesc}" + " + ' ' + " + "{" + V_MONTH + "#svdesc}" + " + ' ' + " + "{" + V_DAY + "#svdesc}" + " + ', ' + " + "{" + V_YEAR + "#svdesc}");
  }

  public static final FCDate INSTANCE = new FCDate();

  public FCDate() {
    super(Date.class);
  }

  @Override
  public TableFormat formatFor(Class<? extends Date> encodableClass, String name, String description) {
    return FORMAT;
  }

  @Override
  public DataTable toTable(Date value, TableFormat format) {
    DataRecord rec = new DataRecord(format);
    rec.setValue(V_DAY, value.getDay());
    rec.setValue(V_DAY_OF_WEEK, (int) value.getDayOfWeek().getId());
    rec.setValue(V_MONTH, (int) value.getMonth().getId());
    // getCenturyYear gives the full year, and toBean passes the stored value straight back into
    // the Date constructor.
    rec.setValue(V_YEAR, value.getCenturyYear());
    return rec.wrap();
  }

  @Override
  public Date toBean(DataTable table) {
    DataRecord rec = table.rec();
    int day = rec.getInt(V_DAY);
    // byteValue undoes the int cast used in toTable, so valueOf sees the same byte id that getId
    // returned. A null field value would fail on the unboxing here.
    DayOfWeek dayOfWeek = DayOfWeek.valueOf(rec.getInt(V_DAY_OF_WEEK).byteValue());
    Month month = Month.valueOf(rec.getInt(V_MONTH).byteValue());
    int year = rec.getInt(V_YEAR);
    return new Date(year, month, day, dayOfWeek);
  }

}
