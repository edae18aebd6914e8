/*
 * Defines one row of the week-day table nested in TimeTableEntry: an index, a localized day name
 * and an enabled flag. FORMAT holds exactly COUNT rows and derives its display name from their
 * flags. createDefaultWeekDays supplies the seven-row default that TimeTableEntry uses.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class WeekDayEntry extends AggreGateBean
{
  public static final int COUNT = 7;

  public static String FIELD_INDEX = "index";
  public static String FIELD_DAY = "day";
  public static String FIELD_ENABLED = "enabled";

  public static final TableFormat FORMAT = new TableFormat(COUNT, COUNT);

  static
  {
    FORMAT.addField("<" + FIELD_INDEX + "><I><F=RHK>");
    FORMAT.addField("<" + FIELD_DAY + "><S><D=" + Cres.get().getString("tuDay") + "><F=RK>");
    FORMAT.addField("<" + FIELD_ENABLED + "><B><A=1><D=" + Cres.get().getString("enabled") + ">");

    String aggregate = "aggregate({}, '{env/previous} + {" + FIELD_ENABLED + "}', 0)";
    String list = "print({}, '{" + FIELD_ENABLED + "} ? {" + FIELD_DAY + "} : null' , ',')";
    // aggregate sums the enabled flags from 0 over all rows; if the count differs from COUNT, the
    // name is built by print from the enabled rows' day names with a comma separator, otherwise it
    // is the "allDays" resource text. With only Monday and Friday enabled, the count is 2, so the
    // name is built from those two days.
    FORMAT.setNamingExpression(aggregate + " != " + COUNT + " ? " + list + " : '" + Lres.get().getString("allDays") + "'");
  }
  
  private int index;
  private String day;
  private boolean enabled;

  public WeekDayEntry()
  {
    super(FORMAT);
  }

  public WeekDayEntry(final DataRecord data)
  {
    super(data);
  }

  public int getIndex()
  {
    return index;
  }

  public void setIndex(final int index)
  {
    this.index = index;
  }

  public String getDay()
  {
    return day;
  }

  public void setDay(final String day)
  {
    this.day = day;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(final boolean enabled)
  {
    this.enabled = enabled;
  }

  /**
   * Values are appended in field order: index, day, enabled. Indexes run 0 to 6 starting with
   * Sunday, and every day starts enabled, so the default names itself as all days. The week-day
   * index sets in TimezonesContext depend on this numbering.
   */
  public static DataTable createDefaultWeekDays()
  {
    DataTable t = new DataTable(FORMAT);
    t.addRecord().addInt(0).addString(Cres.get().getString("daySunday")).addBoolean(true);
    t.addRecord().addInt(1).addString(Cres.get().getString("dayMonday")).addBoolean(true);
    t.addRecord().addInt(2).addString(Cres.get().getString("dayTuesday")).addBoolean(true);
    t.addRecord().addInt(3).addString(Cres.get().getString("dayWednesday")).addBoolean(true);
    t.addRecord().addInt(4).addString(Cres.get().getString("dayThursday")).addBoolean(true);
    t.addRecord().addInt(5).addString(Cres.get().getString("dayFriday")).addBoolean(true);
    t.addRecord().addInt(6).addString(Cres.get().getString("daySaturday")).addBoolean(true);
    return (t);
  }
}
