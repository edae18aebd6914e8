/*
 * Models one row per calendar month, holding a zero-based index, a localized month label and an
 * enabled flag. The format is built with both record bounds set to 12, and its naming expression
 * turns the enabled flags into a short description. createDefaultMonths supplies the starting
 * table with every month enabled.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

public class MonthEntry extends AggreGateBean
{

  public static final int COUNT = 12;

  public static String FIELD_INDEX = "index";
  public static String FIELD_MONTH = "month";
  public static String FIELD_ENABLED = "enabled";

  public static final TableFormat FORMAT;

  static
  {
    FORMAT = new TableFormat(COUNT, COUNT);
    FORMAT.addField("<" + FIELD_INDEX + "><I><F=RHK>");
    FORMAT.addField("<" + FIELD_MONTH + "><S><D=" + Cres.get().getString("month") + "><F=RK>");
    FORMAT.addField("<" + FIELD_ENABLED + "><B><A=1><D=" + Cres.get().getString("enabled") + ">");
    String aggregate = "aggregate({}, '{env/previous} + {" + FIELD_ENABLED + "}', 0)";
    String list = "print({}, '{" + FIELD_ENABLED + "} ? {" + FIELD_MONTH + "} : null' , ',')";
    // The running total of enabled flags is compared with 12. Below that, the name lists the
    // labels of the enabled months joined by commas; for example, with only the first two months
    // enabled it is the January and February labels separated by a comma. With all 12 enabled, the
    // name is the localized allMonths text.
    FORMAT.setNamingExpression(aggregate + " != " + COUNT + " ? " + list + " : '" + Lres.get().getString("allMonths") + "'");
  }

  private int index;
  private String month;
  private boolean enabled;

  public MonthEntry()
  {
    super(FORMAT);
  }

  public MonthEntry(DataRecord data)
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

  public String getMonth()
  {
    return month;
  }

  public void setMonth(String month)
  {
    this.month = month;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public static DataTable createDefaultMonths()
  {
    DataTable t = new DataTable(FORMAT);
    // Index 0 is January and index 11 is December, in calendar order. The labels are fetched from
    // Cres each time this method is called.
    t.addRecord().addInt(0).addString(Cres.get().getString("monthJanuary")).addBoolean(true);
    t.addRecord().addInt(1).addString(Cres.get().getString("monthFebruary")).addBoolean(true);
    t.addRecord().addInt(2).addString(Cres.get().getString("monthMarch")).addBoolean(true);
    t.addRecord().addInt(3).addString(Cres.get().getString("monthApril")).addBoolean(true);
    t.addRecord().addInt(4).addString(Cres.get().getString("monthMay")).addBoolean(true);
    t.addRecord().addInt(5).addString(Cres.get().getString("monthJune")).addBoolean(true);
    t.addRecord().addInt(6).addString(Cres.get().getString("monthJuly")).addBoolean(true);
    t.addRecord().addInt(7).addString(Cres.get().getString("monthAugust")).addBoolean(true);
    t.addRecord().addInt(8).addString(Cres.get().getString("monthSeptember")).addBoolean(true);
    t.addRecord().addInt(9).addString(Cres.get().getString("monthOctober")).addBoolean(true);
    t.addRecord().addInt(10).addString(Cres.get().getString("monthNovember")).addBoolean(true);
    t.addRecord().addInt(11).addString(Cres.get().getString("monthDecember")).addBoolean(true);
    return t;
  }

}
