/*
 * Models one row per day of the month, 31 in all, each with a zero-based index, a day label and an
 * enabled flag. FORMAT's naming expression summarizes which days are enabled.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class MonthDayEntry extends AggreGateBean
{

  public static final int COUNT = 31;

  public static String FIELD_INDEX = "index";
  public static String FIELD_DAY = "day";
  public static String FIELD_ENABLED = "enabled";

  public static final TableFormat FORMAT;

  static
  {
    FORMAT = new TableFormat(COUNT, COUNT);
    FORMAT.addField("<" + FIELD_INDEX + "><I><F=RHK>");
    FORMAT.addField("<" + FIELD_DAY + "><S><D=" + Cres.get().getString("tuDay") + "><F=RK>");
    FORMAT.addField("<" + FIELD_ENABLED + "><B><A=1><D=" + Cres.get().getString("enabled") + ">");
    String aggregate = "aggregate({}, '{env/previous} + {" + FIELD_ENABLED + "}', 0)";
    String list = "print({}, '{" + FIELD_ENABLED + "} ? {" + FIELD_DAY + "} : null' , ',')";
    // The aggregate adds each row's enabled flag to a running value that starts at 0. If the total
    // is not 31, the name is the labels of the enabled days joined by commas, so days 1 and 15
    // enabled give 1,15. Otherwise the name is the localized allDays text.
    FORMAT.setNamingExpression(aggregate + " != " + COUNT + " ? " + list + " : '" + Lres.get().getString("allDays") + "'");
  }

  private int index;
  private String day;
  private boolean enabled;

  public MonthDayEntry()
  {
    super(FORMAT);
  }

  public MonthDayEntry(DataRecord data)
  {
    super(data);
  }

  public int getIndex()
  {
    return index;
  }

  public void setIndex(int index)
  {
    this.index = index;
  }

  public String getDay()
  {
    return day;
  }

  public void setDay(String day)
  {
    this.day = day;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public static DataTable createDefaultMonthDays()
  {
    DataTable t = new DataTable(FORMAT);

    for (int i = 1; i <= COUNT; i++)
    {
      // The index runs from 0 to 30 while the label runs from 1 to 31; because every day starts
      // enabled, the default table is named by the allDays text.
      t.addRecord().addInt(i - 1).addString(String.valueOf(i)).addBoolean(true);
    }

    return t;
  }

}
