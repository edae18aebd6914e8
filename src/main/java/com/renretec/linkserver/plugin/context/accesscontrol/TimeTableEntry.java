/*
 * Holds one row of a timezone's time table: an optional time-of-day window, an optional year
 * range, nested lists of month, month-day and week-day entries, and a comment. The Set-based
 * overloads let callers work with entry indexes instead of list positions. setMonths(Set) and its
 * siblings switch the enabled flag of each existing entry. getMonthsSet() and its siblings read
 * the enabled indexes back.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TimeTableEntry extends AggreGateBean
{
  /**
   * Shared by the no-argument constructor and by TimezoneContext as the format of its timeTable
   * variable, so a field added here changes both.
   */
  public static TableFormat FORMAT = new TableFormat();

  public static String FIELD_FROM_TIME = "fromTime";
  public static String FIELD_TO_TIME = "toTime";
  public static String FIELD_FROM_YEAR = "fromYear";
  public static String FIELD_TO_YEAR = "toYear";
  public static String FIELD_MONTHS = "months";
  public static String FIELD_MDAYS = "monthDays";
  public static String FIELD_WDAYS = "weekDays";
  public static String FIELD_COMMENT = "comment";
  
  static
  {
    FORMAT.addField("<" + FIELD_FROM_TIME + "><D><D=" + Lres.get().getString("fromTime") + "><F=N><E=" + "time" + ">");
    FORMAT.addField("<" + FIELD_TO_TIME + "><D><D=" + Lres.get().getString("toTime") + "><F=N><E=" + "time" + ">");
    FORMAT.addField("<" + FIELD_FROM_YEAR + "><I><D=" + Lres.get().getString("fromYear") + "><F=N><V=<L=1900 3000>>");
    FORMAT.addField("<" + FIELD_TO_YEAR + "><I><D=" + Lres.get().getString("toYear") + "><F=N><V=<L=1900 3000>>");
    FORMAT.addField("<" + FIELD_MONTHS + "><T><D=" + Lres.get().getString("months") + ">");
    // Each nested-table field gets a full default table; WeekDayEntry's default, for example,
    // holds seven enabled rows indexed 0 to 6.
    FORMAT.getField(FIELD_MONTHS).setDefault(MonthEntry.createDefaultMonths());
    FORMAT.addField("<" + FIELD_MDAYS + "><T><D=" + Lres.get().getString("monthDays") + ">");
    FORMAT.getField(FIELD_MDAYS).setDefault(MonthDayEntry.createDefaultMonthDays());
    FORMAT.addField("<" + FIELD_WDAYS + "><T><D=" + Lres.get().getString("weekDays") + ">");
    FORMAT.getField(FIELD_WDAYS).setDefault(WeekDayEntry.createDefaultWeekDays());
    FORMAT.addField("<" + FIELD_COMMENT + "><S><D=" + Cres.get().getString("comment") + "><F=N>");
  }

  private Date fromTime;
  private Date toTime;
  private Integer fromYear;
  private Integer toYear;
  private List<MonthEntry> months;
  private List<MonthDayEntry> monthDays;
  private List<WeekDayEntry> weekDays;
  private String comment;

  public TimeTableEntry()
  {
    super(FORMAT);
  }

  public TimeTableEntry(final DataRecord data)
  {
    super(data);
  }

  public Date getFromTime()
  {
    return (fromTime);
  }

  public void setFromTime(final Date fromTime)
  {
    this.fromTime = fromTime;
  }

  public Date getToTime()
  {
    return (toTime);
  }

  public void setToTime(final Date toTime)
  {
    this.toTime = toTime;
  }

  
  
  public String getComment()
  {
    return (comment);
  }

  
  public void setComment(final String comment)
  {
    this.comment = comment;
  }

  
  
  public Integer getFromYear()
  {
    return (fromYear);
  }

  
  public void setFromYear(final Integer fromYear)
  {
    this.fromYear = fromYear;
  }

  
  
  public Integer getToYear()
  {
    return (toYear);
  }

  
  public void setToYear(final Integer toYear)
  {
    this.toYear = toYear;
  }

  
  
  public List<MonthEntry> getMonths()
  {
    return (months);
  }

  
  public void setMonths(final List<MonthEntry> months)
  {
    this.months = months;
  }

  
  
  public List<MonthDayEntry> getMonthDays()
  {
    return (monthDays);
  }

  
  public void setMonthDays(final List<MonthDayEntry> monthDays)
  {
    this.monthDays = monthDays;
  }

  
  
  public List<WeekDayEntry> getWeekDays()
  {
    return (weekDays);
  }

  
  public void setWeekDays(final List<WeekDayEntry> weekDays)
  {
    this.weekDays = weekDays;
  }

  /**
   * Each existing month entry is enabled exactly when its index is in the set, so an empty set
   * disables all entries and indexes with no matching entry are ignored; the list must be
   * non-null. A raw Set, as fillSet returns, still selects this overload because it is not a List.
   */
  public void setMonths(final Set<Integer> indexes)
  {
    for (MonthEntry e : months)
    {
      e.setEnabled(indexes.contains(e.getIndex()));
    }
  }

  /**
   * A LinkedHashSet keeps list order and drops disabled entries: with entries 0..11 and only 5 and
   * 6 enabled, the result is {5, 6}.
   */
  public Set<Integer> getMonthsSet()
  {
    Set<Integer> res = new LinkedHashSet<Integer>();
    for (MonthEntry e : months)
    {
      if (e.isEnabled())
        res.add(e.getIndex());
    }
    return (res);
  }

  /**
   * TimezonesSynchronizationHandler packs this result into a bit mask.
   */
  public Set<Integer> getMonthDaysSet()
  {
    Set<Integer> res = new LinkedHashSet<Integer>();
    for (MonthDayEntry e : monthDays)
    {
      if (e.isEnabled())
        res.add(e.getIndex());
    }
    return (res);
  }

  public Set<Integer> getWeekDaysSet()
  {
    Set<Integer> res = new LinkedHashSet<Integer>();
    for (WeekDayEntry e : weekDays)
    {
      if (e.isEnabled())
        res.add(e.getIndex());
    }
    return (res);
  }

  /**
   * Same rule as setMonths(Set); fillSet(14, 20) enables indexes 14 through 20 and disables all
   * others.
   */
  public void setMonthDays(final Set<Integer> indexes)
  {
    for (MonthDayEntry e : monthDays)
    {
      e.setEnabled(indexes.contains(e.getIndex()));
    }
  }

  /**
   * Same rule for week days; a set holding only 1 leaves just the entry with index 1 enabled, the
   * Monday row in WeekDayEntry's defaults.
   */
  public void setWeekDays(final Set<Integer> indexes)
  {
    for (WeekDayEntry e : weekDays)
    {
      e.setEnabled(indexes.contains(e.getIndex()));
    }
  }
}
