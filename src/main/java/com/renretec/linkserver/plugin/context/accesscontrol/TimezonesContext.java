/*
 * Acts as the parent of all TimezoneContext nodes, offering a create action and registering four
 * built-in timezones as repository resources. The static block pairs each default Timezone with
 * its TimeTableEntry rows in DEFAULT_TIMEZONES. setupChildren wraps each pair in a
 * DefaultResourceBuilder, whose build creates the child context and writes the rows as its
 * timeTable variable. Rows are described by index sets made with fillSet.
 */
package com.renretec.linkserver.plugin.context.accesscontrol;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class TimezonesContext extends EditableChildrenContext
{
  public static final String CTX_TIMEZONES = "timezones";
  
  public static final String TIMEZONE_ALWAYS = "always";
  public static final String TIMEZONE_NEVER = "never";
  public static final String TIMEZONE_HOLIDAYS = "holidays";
  public static final String TIMEZONE_WORKING_HOURS = "workingHours";
  
  /**
   * Insertion-ordered, so resources are registered in the order always, never, holidays, working
   * hours.
   */
  public static final Map<Timezone, List<TimeTableEntry>> DEFAULT_TIMEZONES = new LinkedHashMap<Timezone, List<TimeTableEntry>>();

  static
  {
    Timezone always = new Timezone(TIMEZONE_ALWAYS, Lres.get().getString("always"));
    // Enables every month index 0..11, week-day index 0..6 and month-day index 0..30, and sets no
    // time window or year range.
    TimeTableEntry entry = new TimeTableEntry();
      entry.setMonths(fillSet(11));
      entry.setWeekDays(fillSet(6));
      entry.setMonthDays(fillSet(30));
    DEFAULT_TIMEZONES.put(always, Collections.singletonList(entry));

    Timezone never = new Timezone(TIMEZONE_NEVER, Lres.get().getString("never"));
    // Has no rows, so the built child gets an empty timeTable table.
    DEFAULT_TIMEZONES.put(never, Collections.EMPTY_LIST);

    Timezone holidays = new Timezone(TIMEZONE_HOLIDAYS, Lres.get().getString("holidays"));

    List<TimeTableEntry> holidayEntries = new LinkedList<TimeTableEntry>();
    
    // Fixed-date rows enable one month index and one month-day index plus all seven week-day
    // indexes, so the week day does not narrow them; here both indexes are 0.
    TimeTableEntry entry1 = new TimeTableEntry();
      entry1.setMonthDays(fillSet(0, 0));
      entry1.setMonths(fillSet(0, 0));
      entry1.setWeekDays(fillSet(6));
      entry1.setComment("New Year");      
    holidayEntries.add(entry1);

    TimeTableEntry entry2 = new TimeTableEntry();
      // Floating-date rows pair a seven-index month-day window with one week-day index; any seven
      // consecutive days contain exactly one Monday (week-day index 1), so 14..20 yields a single
      // day per matching month.
      entry2.setMonthDays(fillSet(14, 20));
      entry2.setWeekDays(fillSet(1, 1));
      entry2.setMonths(fillSet(0, 0));
      entry2.setComment("Birthday of Martin Luther King");
    holidayEntries.add(entry2);

    TimeTableEntry entry2a = new TimeTableEntry();
      entry2a.setMonthDays(fillSet(14, 20));
      entry2a.setWeekDays(fillSet(1, 1));
      entry2a.setMonths(fillSet(1, 1));
      entry2a.setComment("Washington's Birthday");
    holidayEntries.add(entry2a);

    TimeTableEntry entry2b = new TimeTableEntry();
      entry2b.setMonthDays(fillSet(24, 30));
      entry2b.setWeekDays(fillSet(1, 1));
      entry2b.setMonths(fillSet(4, 4));
      entry2b.setComment("Memorial Day");
    holidayEntries.add(entry2b);

    TimeTableEntry entry3 = new TimeTableEntry();
      entry3.setMonthDays(fillSet(3, 3));
      entry3.setMonths(fillSet(6, 6));
      entry3.setWeekDays(fillSet(6));
      entry3.setComment("Independence Day");
    holidayEntries.add(entry3);
    
    TimeTableEntry entry3a = new TimeTableEntry();
      // Window 0..6 covers the first seven month-day indexes, so with week-day index 1 it selects
      // the first Monday of month index 8.
      entry3a.setMonthDays(fillSet(0, 6));
      entry3a.setMonths(fillSet(8, 8));
      entry3a.setWeekDays(fillSet(1, 1));
      entry3a.setComment("Labor Day");      
    holidayEntries.add(entry3a);

    TimeTableEntry entry3b = new TimeTableEntry();
      entry3b.setMonthDays(fillSet(7, 13));
      entry3b.setMonths(fillSet(9, 9));
      entry3b.setWeekDays(fillSet(1, 1));
      entry3b.setComment("Columbus Day");      
    holidayEntries.add(entry3b);

    TimeTableEntry entry4 = new TimeTableEntry();
      entry4.setMonthDays(fillSet(10, 10));
      entry4.setMonths(fillSet(10, 10));
      entry4.setWeekDays(fillSet(6));
      entry4.setComment("Veterans Day");
    holidayEntries.add(entry4);

    TimeTableEntry entry3c = new TimeTableEntry();
      // Week-day index 4 is Thursday in WeekDayEntry's defaults, so window 21..27 gives one
      // Thursday of month index 10.
      entry3c.setMonthDays(fillSet(21, 27));
      entry3c.setMonths(fillSet(10, 10));
      entry3c.setWeekDays(fillSet(4, 4));
      entry3c.setComment("Thanksgiving Day");
    holidayEntries.add(entry3c);
    
    TimeTableEntry entry5 = new TimeTableEntry();
      entry5.setMonthDays(fillSet(24, 24));
      entry5.setMonths(fillSet(11, 11));
      entry5.setWeekDays(fillSet(6));
      entry5.setComment("Christmas");
    holidayEntries.add(entry5);

    DEFAULT_TIMEZONES.put(holidays, holidayEntries);
    
    Timezone workingHours = new Timezone(TIMEZONE_WORKING_HOURS, Lres.get().getString("workingHours"));

    TimeTableEntry workingHoursEntry = new TimeTableEntry();

    // The Calendar uses the server's configured timezone and the date on which the class is
    // initialised; only hour, minute and second are set, giving 9:00:00 for the start.
    Calendar calen = Calendar.getInstance(TimeZone.getTimeZone(Server.getConfig().getTimezone()));
    calen.set(Calendar.MINUTE, 0);
    calen.set(Calendar.HOUR_OF_DAY, 9);
    calen.set(Calendar.SECOND, 0);
    workingHoursEntry.setFromTime(calen.getTime());
    // Reuses the same Calendar, so the end time 18:00:00 falls on the same date as the start.
    calen.set(Calendar.MINUTE, 0);
    calen.set(Calendar.HOUR_OF_DAY, 18);
    calen.set(Calendar.SECOND, 0);
    workingHoursEntry.setToTime(calen.getTime());

      // The time window is the only restriction; all month, week-day and month-day indexes stay
      // enabled.
      workingHoursEntry.setMonths(fillSet(11));
      workingHoursEntry.setWeekDays(fillSet(6));
      workingHoursEntry.setMonthDays(fillSet(30));
    DEFAULT_TIMEZONES.put(workingHours, Collections.singletonList(workingHoursEntry));
  }

  /**
   * Shorthand for fillSet(0, last); fillSet(6) gives {0, 1, 2, 3, 4, 5, 6}.
   */
  private static Set fillSet(final int last)
  {
    return (fillSet(0, last));
  }
  
  /**
   * Returns every integer from first to last inclusive: fillSet(14, 20) gives seven values, and
   * first greater than last gives an empty set.
   */
  private static Set fillSet(final int first, final int last)
  {
    Set<Integer> set = new HashSet<Integer>();
    for (int i = first; i <= last; i++)
    {
      set.add(i);
    }
    return (set);
  }

  @Override
  public void setupChildren() throws ContextException
  {
    super.setupChildren();
    
    // Registers one builder per default timezone, named after it under the "timezones" pattern;
    // the child context itself is created only inside build.
    for (final Map.Entry<Timezone, List<TimeTableEntry>> entry : DEFAULT_TIMEZONES.entrySet())
    {
      String pattern = CTX_TIMEZONES;
      RepositoryManager.get().add(new DefaultResourceBuilder(pattern, entry.getKey().getName(), Lres.get().getString("timezone"), entry.getKey().getDescription())
      {
        @Override
        public void build(final String username) throws ContextException
        {
          // Creates the child named after the resource with the Timezone bean's table as its data,
          // using this parent's caller controller rather than the username argument.
          Context ctx = TimezonesContext.this.createChild(TimezonesContext.this.getContextManager().getCallerController(), getName(), false, null, entry.getKey().toDataTable(), true);
          // Converts the default rows to a table in TimeTableEntry.FORMAT, the same format
          // TimezoneContext declares for timeTable, then stores it there.
          DataTable entries = DataTableConversion.beansToTable(entry.getValue(), TimeTableEntry.FORMAT, true);
          ctx.setVariable(TimezoneContext.V_TIME_TABLE, TimezonesContext.this.getContextManager().getCallerController(), entries);
        }
      });      
    }
  }

  public TimezonesContext()
  {
    // Children are TimezoneContext instances whose info format is Timezone.FORMAT.
    super(CTX_TIMEZONES, Lres.get().getString("timezone"), TimezoneContext.class, Timezone.FORMAT);
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    addCreateAction(true);
    setIconId("st_timezones");
    setDescription(Lres.get().getString("timezones"));
  }

  /**
   * Ignores readOnly and type, so every child, default or user-created, is a TimezoneContext named
   * cname.
   */
  @Override
  @SuppressWarnings("rawtypes")
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException
  {
    return (new TimezoneContext(cname));
  }
}
