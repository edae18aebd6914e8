/*
 * Builds attendance reports from stored time recorder events. Each report has a wrapper taking a
 * context mask: it loads the cardholders, fetches their events once and groups them by day or by
 * cardholder. A core method then walks days and cardholders, looks up the shift through the
 * ShiftsDesk, keeps the events of the cards held at the time and completes the in/out sequence.
 * From that it derives presence intervals in minutes and puts work, overtime, breaks and comments
 * into one record each. Days are keyed by the millisecond start of the local day, so every day
 * lookup depends on cutDay giving the same keys.
 */
package com.renretec.linkserver.plugin.context.attendance;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.linkserver.plugin.context.cardholders.Card;
import com.renretec.linkserver.plugin.context.cardholders.Cardholder;
import com.renretec.linkserver.plugin.context.cardholders.CardholderContext;
import com.renretec.linkserver.plugin.context.cardholders.CardholdersHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Attendance calculations and report data. Times of day are counted in minutes from midnight and
 * durations in minutes. A cardholder's day is read from the in/out events of his cards: missing
 * events are added so that ins and outs alternate, the lunch break is the first out/in pair near
 * the scheduled lunch, and work time and overtime follow the day entry of his shift.
 */
public class AttendanceEventHelper
{
  /**
   * These texts go into the comments field. Comments are collected in sets, so each kind appears
   * at most once per record.
   */
  public static final String ABSENT_COMMENT = Lres.get().getString("absent");
  public static final String MISSING_IN = Lres.get().getString("missingInEvent");
  public static final String MISSING_OUT = Lres.get().getString("missingOutEvent");
  public static final String EARLY_IN_COMMENT = Lres.get().getString("earlyIn");
  public static final String LATE_IN_COMMENT = Lres.get().getString("lateIn");
  public static final String EARLY_OUT_COMMENT = Lres.get().getString("earlyOut");
  public static final String LATE_OUT_COMMENT = Lres.get().getString("lateOut");
  public static final String SHORT_LUNCH_COMMENT = Lres.get().getString("shortLunch");
  public static final String LONG_LUNCH_COMMENT = Lres.get().getString("longLunch");
  public static final String DAY_NOT_FINISHED_COMMENT = Lres.get().getString("dayNotFinished");
  
  /**
   * Minutes an in or out may differ from the schedule without being early or late.
   */
  public static final int TIME_TOLERANCE = 10;
  
  /**
   * Minutes before the scheduled lunch begins and after it ends within which a break is taken as
   * the lunch.
   */
  public static final int LUNCH_SEARCH_MARGIN = 60;
  
  /**
   * Milliseconds in 24 hours. prepareDates, getCardForDay, eventsOfDay and the utilization wrapper
   * step days by this fixed length, while getDays steps by calendar day.
   */
  private static final long DAY = 24L * 60 * 60 * 1000;
  
  /**
   * Used both to join comments and to strip or append one.
   */
  private static final String COMMENTS_SEPARATOR = ", ";
  
  // Fields of the report formats
  private static final String F_DATE = "date";
  private static final String F_NAME = "name";
  private static final String F_ID = "id";
  private static final String F_SHIFT = "shift";
  private static final String F_SCHEDULE = "schedule";
  private static final String F_IN_TIME = "inTime";
  private static final String F_OUT_TIME = "outTime";
  private static final String F_LUNCH_OUT = "lunchOut";
  private static final String F_LUNCH_IN = "lunchIn";
  private static final String F_LUNCH_TIME = "lunchTime";
  private static final String F_IN_OUT_DIFF = "inOutDiff";
  private static final String F_BREAK_TIME = "breakTime";
  private static final String F_WORK_TIME = "workTime";
  private static final String F_TOTAL_OT = "totalOT";
  private static final String F_SCHEDULED_TIME = "scheduledTime";
  private static final String F_SCHEDULED_VS_ACTUAL = "scheduledVsActual";
  private static final String F_COMMENTS = "comments";
  
  /**
   * Fields that have no value until the day of the record is over.
   */
  private static final String[] DAY_RESULT_FIELDS = { F_OUT_TIME, F_WORK_TIME, F_LUNCH_OUT, F_LUNCH_IN, F_LUNCH_TIME, F_IN_OUT_DIFF, F_BREAK_TIME, F_TOTAL_OT, F_SCHEDULED_VS_ACTUAL };
  
  /**
   * Each call builds a new format, so these four are separate objects with the same three fields:
   * context mask, start date and end date.
   */
  public static final TableFormat FIFT_ATTENDANCE_DATA = createPeriodInputFormat();
  public static final TableFormat FIFT_DAILY_ACTIVITY_DATA = createPeriodInputFormat();
  public static final TableFormat FIFT_TIMECARD = createPeriodInputFormat();
  public static final TableFormat FIFT_TIMERECORDER_EVENTS = createPeriodInputFormat();
  /**
   * Static fields are initialized in textual order, so these formats exist before the static block
   * below adds their fields.
   */
  public static final TableFormat FIFT_DAILY_UTILIZATION_DATA = new TableFormat(1, 1);
  public static final TableFormat FIFT_WHO_IS_IN = new TableFormat(1, 1);
  public static final TableFormat FIFT_GET_CARDHOLDER = new TableFormat(1, 1);
  
  /**
   * These start empty; the static block appends their fields.
   */
  public static final TableFormat FOFT_ATTENDANCE_DATA = new TableFormat();
  public static final TableFormat FOFT_DAILY_ACTIVITY_DATA = new TableFormat();
  public static final TableFormat FOFT_TIMECARD = new TableFormat();
  public static final TableFormat FOFT_DAILY_UTILIZATION_DATA = new TableFormat();
  public static final TableFormat FOFT_TIMERECORDER_EVENTS = new TableFormat();
  public static final TableFormat FOFT_WHO_IS_IN = new TableFormat();
  public static final TableFormat FOFT_GET_CARDHOLDER = new TableFormat(1, 1);
  
  /**
   * Runs after all the fields above are initialized. The day reports call addDayFields first, so
   * each of them begins with date, name, card id, shift and schedule.
   */
  static
  {
    FIFT_DAILY_UTILIZATION_DATA.addField(FieldFormat.create("<contextMask><S><F=N><D=" + Cres.get().getString("conContextMask") + "><E=contextmask>"));
    FIFT_DAILY_UTILIZATION_DATA.addField(FieldFormat.create("<reportDate><D><D=" + Lres.get().getString("reportDate") + ">"));
    
    FIFT_WHO_IS_IN.addField(FieldFormat.create("<mask><S><F=N><D=" + Cres.get().getString("conContextMask") + "><E=contextmask>"));
    
    FIFT_GET_CARDHOLDER.addField(FieldFormat.create("<cardId><S><D=" + Lres.get().getString("cardId") + ">"));
    FIFT_GET_CARDHOLDER.addField(FieldFormat.create("<date><D><F=N><D=" + Cres.get().getString("date") + ">"));
    
    FOFT_GET_CARDHOLDER.addField(FieldFormat.create("<name><S><F=N><D=" + Lres.get().getString("cardholder") + ">"));
    
    addDayFields(FOFT_ATTENDANCE_DATA);
    FOFT_ATTENDANCE_DATA.addField(FieldFormat.create("<" + F_WORK_TIME + "><I><F=N><D=" + Lres.get().getString("workTime") + ">"));
    FOFT_ATTENDANCE_DATA.addField(FieldFormat.create("<" + F_TOTAL_OT + "><I><F=N><D=" + Lres.get().getString("overtime") + ">"));
    FOFT_ATTENDANCE_DATA.addField(FieldFormat.create("<" + F_COMMENTS + "><S><F=N><D=" + Cres.get().getString("comment") + ">"));
    
    addDayFields(FOFT_DAILY_ACTIVITY_DATA);
    addActivityFields(FOFT_DAILY_ACTIVITY_DATA);
    
    addDayFields(FOFT_TIMECARD);
    addActivityFields(FOFT_TIMECARD);
    
    addDayFields(FOFT_DAILY_UTILIZATION_DATA);
    FOFT_DAILY_UTILIZATION_DATA.addField(FieldFormat.create("<" + F_SCHEDULED_TIME + "><I><F=N><D=" + Lres.get().getString("schedule") + ">"));
    FOFT_DAILY_UTILIZATION_DATA.addField(FieldFormat.create("<" + F_WORK_TIME + "><I><F=N><D=" + Lres.get().getString("workTime") + ">"));
    FOFT_DAILY_UTILIZATION_DATA.addField(FieldFormat.create("<" + F_SCHEDULED_VS_ACTUAL + "><I><F=N><D=" + Lres.get().getString("scheduledVsActual") + ">"));
    FOFT_DAILY_UTILIZATION_DATA.addField(FieldFormat.create("<" + F_COMMENTS + "><S><F=N><D=" + Cres.get().getString("comment") + ">"));
    
    // The events report reuses the attendance event field names, so
    // createTimerecorderEventsReportData copies values under the same names.
    FOFT_TIMERECORDER_EVENTS.addField(FieldFormat.create("<" + AttendanceContext.EF_ATTENDANCE_TIMESTAMP + "><D><D=" + Lres.get().getString("timeRecorderTimestamp") + ">"));
    FOFT_TIMERECORDER_EVENTS.addField(FieldFormat.create("<" + F_NAME + "><S><F=N><D=" + Lres.get().getString("cardholder") + ">"));
    FOFT_TIMERECORDER_EVENTS.addField(FieldFormat.create("<" + AttendanceContext.EF_ATTENDANCE_CARD_ID + "><S><D=" + Lres.get().getString("cardId") + ">"));
    // The type column offers the attendance event types as its selection values.
    FieldFormat type = FieldFormat.create("<" + AttendanceContext.EF_ATTENDANCE_TYPE + "><S><D=" + Lres.get().getString("eventType") + ">");
    type.setSelectionValues(AttendanceContext.ATTENDANCE_EVENT_TYPES_SVS);
    FOFT_TIMERECORDER_EVENTS.addField(type);
    FOFT_TIMERECORDER_EVENTS.addField(FieldFormat.create("<" + AttendanceContext.EF_ATTENDANCE_DEVICE + "><S><F=N><D=" + Lres.get().getString("timeRecorder") + ">"));
    
    FOFT_WHO_IS_IN.addField(FieldFormat.create("<path><S><F=H>"));
    FOFT_WHO_IS_IN.addField(FieldFormat.create("<description><S><F=N><D=" + Lres.get().getString("cardholder") + ">"));
    FOFT_WHO_IS_IN.addField(FieldFormat.create("<time><D><F=N><D=" + Cres.get().getString("time") + ">"));
    FOFT_WHO_IS_IN.addField(FieldFormat.create("<parent><S><F=N><D=" + Cres.get().getString("group") + ">"));
  }
  
  private static TableFormat createPeriodInputFormat()
  {
    TableFormat format = new TableFormat(1, 1);
    format.addField(FieldFormat.create("<contextMask><S><F=N><D=" + Cres.get().getString("conContextMask") + "><E=contextmask>"));
    format.addField(FieldFormat.create("<startDate><D><D=" + Lres.get().getString("startDate") + ">"));
    format.addField(FieldFormat.create("<endDate><D><D=" + Lres.get().getString("endDate") + ">"));
    return format;
  }
  
  /**
   * The first five columns of every per-day report; createDayRecord fills exactly these.
   */
  private static void addDayFields(TableFormat format)
  {
    format.addField(FieldFormat.create("<" + F_DATE + "><D><D=" + Cres.get().getString("date") + ">"));
    format.addField(FieldFormat.create("<" + F_NAME + "><S><F=N><D=" + Lres.get().getString("cardholder") + ">"));
    format.addField(FieldFormat.create("<" + F_ID + "><S><F=N><D=" + Lres.get().getString("cardId") + ">"));
    format.addField(FieldFormat.create("<" + F_SHIFT + "><S><F=N><D=" + Lres.get().getString("shift") + ">"));
    format.addField(FieldFormat.create("<" + F_SCHEDULE + "><S><F=N><D=" + Lres.get().getString("schedule") + ">"));
  }
  
  /**
   * createActivityRecord fills these columns, so the daily activity and timecard reports share
   * this layout.
   */
  private static void addActivityFields(TableFormat format)
  {
    format.addField(FieldFormat.create("<" + F_IN_TIME + "><D><F=N><D=" + Lres.get().getString("inEventDescr") + ">"));
    format.addField(FieldFormat.create("<" + F_OUT_TIME + "><D><F=N><D=" + Lres.get().getString("outEventDescr") + ">"));
    format.addField(FieldFormat.create("<" + F_LUNCH_OUT + "><D><F=N><D=" + Lres.get().getString("lunchBeginHour") + ">"));
    format.addField(FieldFormat.create("<" + F_LUNCH_IN + "><D><F=N><D=" + Lres.get().getString("lunchFinishHour") + ">"));
    format.addField(FieldFormat.create("<" + F_LUNCH_TIME + "><I><F=N><D=" + Lres.get().getString("lunchTime") + ">"));
    format.addField(FieldFormat.create("<" + F_IN_OUT_DIFF + "><I><F=N><D=" + Lres.get().getString("inOutDiff") + ">"));
    format.addField(FieldFormat.create("<" + F_BREAK_TIME + "><I><F=N><D=" + Lres.get().getString("breakTime") + ">"));
    format.addField(FieldFormat.create("<" + F_WORK_TIME + "><I><F=N><D=" + Lres.get().getString("workTime") + ">"));
    format.addField(FieldFormat.create("<" + F_TOTAL_OT + "><I><F=N><D=" + Lres.get().getString("overtime") + ">"));
    format.addField(FieldFormat.create("<" + F_COMMENTS + "><S><F=N><D=" + Cres.get().getString("comment") + ">"));
  }
  
  // Dates and times
  
  /**
   * Sets the calendar to the start of the date's day and returns it.
   */
  public static Date cutDay(Date date, Calendar calendar)
  {
    // Leaves the calendar at the day start in its own time zone, so a reused calendar holds this
    // state afterwards. For example, 14:37:12.500 gives 00:00:00.000 of the same day.
    calendar.setTime(date);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    return calendar.getTime();
  }
  
  /**
   * The time of day of the calendar in minutes: 01:13 gives 73.
   */
  public static int getDateTimeInMinutes(Calendar calendar)
  {
    // Seconds are dropped, so 09:05:59 gives 545.
    return calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
  }
  
  /**
   * The time of day of the date in minutes, 0 for no date.
   */
  public static int getDateTimeInMinutes(Date date, Calendar calendar)
  {
    // A null date counts as midnight in every minute comparison.
    if (date == null)
    {
      return 0;
    }
    calendar.setTime(date);
    return getDateTimeInMinutes(calendar);
  }
  
  /**
   * 9 and 30 give 570, the minute form that day entry hours are compared in.
   */
  public static int getShiftEntryHour(int hour, int minute)
  {
    return hour * 60 + minute;
  }
  
  /**
   * Moves the start to the beginning of its day and the end to the last millisecond of its day, in
   * place.
   * 
   * @throws IllegalArgumentException if a date is missing or the end is before the start
   */
  public static void prepareDates(Date startDate, Date endDate)
  {
    if (startDate == null || endDate == null)
    {
      throw new IllegalArgumentException("Start and end dates are required");
    }
    if (endDate.before(startDate))
    {
      throw new IllegalArgumentException("End date is before start date: " + endDate + " < " + startDate);
    }
    // Changes the callers' Date objects in place. The end becomes the day start plus DAY - 1, so
    // any time on a day gives 23:59:59.999 of that day.
    Calendar calendar = new GregorianCalendar();
    startDate.setTime(cutDay(startDate, calendar).getTime());
    endDate.setTime(cutDay(endDate, calendar).getTime() + DAY - 1);
  }
  
  /**
   * "9.00 - 18.00" for a day entry of 9:00 to 18:00.
   */
  public static String createScheduleField(DayShiftEntry entry)
  {
    return formatMinutes(entry.getWorkBeginHour()) + " - " + formatMinutes(entry.getWorkFinishHour());
  }
  
  private static String formatMinutes(int minutes)
  {
    // 545 gives "9.05": the minutes get a leading zero, the hours none.
    int m = minutes % 60;
    return minutes / 60 + "." + (m < 10 ? "0" : "") + m;
  }
  
  /**
   * Removes every occurrence of the word, with the separator after it.
   */
  public static String stripWord(String string, String word)
  {
    // The word with its separator is removed first, so stripping "A" from "A, B" gives "B" rather
    // than ", B".
    return string.replace(word + COMMENTS_SEPARATOR, "").replace(word, "");
  }
  
  // Events
  
  /**
   * An attendance event as the time recorder gives it.
   */
  public static Event generatePseudoEvent(Date time, String type, String cardId, String device)
  {
    // Fills the same record fields a stored attendance event carries, so getEventTime,
    // getEventType, getCardId and deviceOf read it like any other event. Its creation time is the
    // given time.
    DataRecord rec = new DataRecord(AttendanceContext.EFT_ATTENDANCE);
    rec.setValue(AttendanceContext.EF_ATTENDANCE_TIMESTAMP, time);
    rec.setValue(AttendanceContext.EF_ATTENDANCE_CARD_ID, cardId);
    rec.setValue(AttendanceContext.EF_ATTENDANCE_TYPE, type);
    rec.setValue(AttendanceContext.EF_ATTENDANCE_DEVICE, device);
    return new Event(AttendanceContext.CTX_ATTENDANCE, AttendanceContext.E_ATTENDANCE, EventLevel.INFO, rec.wrap(), null, time, null);
  }
  
  /**
   * The time the event records, or when it was created if it records none.
   */
  public static Date getEventTime(Event event)
  {
    // Every sort, day split and minute calculation goes through this, so an event stored late
    // still falls on the day it records.
    Date date = event.getData().rec().getDate(AttendanceContext.EF_ATTENDANCE_TIMESTAMP);
    return date != null ? date : event.getCreationtime();
  }
  
  private static String getEventType(Event event)
  {
    return event.getData().rec().getString(AttendanceContext.EF_ATTENDANCE_TYPE);
  }
  
  private static String getCardId(Event event)
  {
    return event.getData().rec().getString(AttendanceContext.EF_ATTENDANCE_CARD_ID);
  }
  
  private static final Comparator<Event> TIME_ORDER = new Comparator<Event>()
  {
    @Override
    public int compare(Event e1, Event e2)
    {
      // Events without a timestamp sort by their creation time.
      return getEventTime(e1).compareTo(getEventTime(e2));
    }
  };
  
  /**
   * A new list of the events in time order; events of the same time keep their order.
   */
  public static List<Event> sortEventsByTimestamp(List<Event> events)
  {
    // The input list is left untouched; addMissingEvents relies on this to build its result before
    // it replaces the list's contents.
    List<Event> res = new ArrayList<Event>(events);
    Collections.sort(res, TIME_ORDER);
    return res;
  }
  
  /**
   * The earliest event of the type, or null.
   */
  public static Event getFirstEvent(List<Event> events, String type)
  {
    Event res = null;
    for (Event ev : events)
    {
      // Strictly before, so among several events at the same earliest time the first met in the
      // list wins.
      if (type.equals(getEventType(ev)) && (res == null || getEventTime(ev).before(getEventTime(res))))
      {
        res = ev;
      }
    }
    return res;
  }
  
  /**
   * The latest event of the type, or null.
   */
  public static Event getLastEvent(List<Event> events, String type)
  {
    Event res = null;
    for (Event ev : events)
    {
      // Strictly after, so among several events at the same latest time the first met in the list
      // wins.
      if (type.equals(getEventType(ev)) && (res == null || getEventTime(ev).after(getEventTime(res))))
      {
        res = ev;
      }
    }
    return res;
  }
  
  /**
   * The events by the start of their day, days in the order first met.
   */
  public static Map<Long, List<Event>> divideEventsByDay(List<Event> events)
  {
    // LinkedHashMap keeps days in the order the events arrive, so time-sorted input gives days in
    // date order.
    Map<Long, List<Event>> res = new LinkedHashMap<Long, List<Event>>();
    Calendar calendar = new GregorianCalendar();
    for (Event ev : events)
    {
      // The key is the millisecond start of the day in the default time zone. getDays produces the
      // same values, which is how the reports find a day's events by day.getTime().
      Long day = cutDay(getEventTime(ev), calendar).getTime();
      List<Event> list = res.get(day);
      if (list == null)
      {
        list = new LinkedList<Event>();
        res.put(day, list);
      }
      list.add(ev);
    }
    return res;
  }
  
  /**
   * The events by the name (as the searcher gives it) of the holder of their card at the time of
   * the event, or at the given date when the event has no time. Events of unknown cards are left
   * out.
   */
  public static Map<String, List<Event>> divideEventsByCardholderName(List<Event> events, CardholderSearcher searcher, Date date)
  {
    Map<String, List<Event>> res = new LinkedHashMap<String, List<Event>>();
    for (Event ev : events)
    {
      // Uses the raw timestamp, not getEventTime, and falls back on the given date rather than on
      // the creation time.
      Date time = ev.getData().rec().getDate(AttendanceContext.EF_ATTENDANCE_TIMESTAMP);
      Cardholder holder = searcher.getCradholder(getCardId(ev), time != null ? time : date);
      if (holder == null)
      {
        continue;
      }
      // Cardholders are grouped by this name string, so equal names share one list.
      String name = searcher.getHoldername(holder);
      List<Event> list = res.get(name);
      if (list == null)
      {
        list = new LinkedList<Event>();
        res.put(name, list);
      }
      list.add(ev);
    }
    return res;
  }
  
  /**
   * Sorts the events of a day in place and adds the missing ones, so that they begin with an in,
   * end with an out and ins and outs alternate. An in missing before an out gets the time of that
   * out; an out missing after an in gets the time of that in. Adds a comment for each kind of
   * event added.
   * 
   * @throws IllegalArgumentException if there are no events
   */
  public static void addMissingEvents(List<Event> events, Set<String> comments, DayShiftEntry entry)
  {
    if (events == null || events.isEmpty())
    {
      throw new IllegalArgumentException("No events");
    }
    
    // Works on a sorted copy, so the input list is read only until its contents are replaced at
    // the end.
    List<Event> sorted = sortEventsByTimestamp(events);
    // The +2 leaves room for one added in and one added out without resizing.
    List<Event> res = new ArrayList<Event>(sorted.size() + 2);
    
    String expected = AttendanceContext.IN_EVENT_TYPE;
    // Example: out 12:00, in 13:00, in 14:00. The out gets an in at 12:00 before it and
    // MISSING_IN. The second in follows an unmatched in, so an out at 13:00 goes before it and
    // MISSING_OUT is added. The day then ends with an open in, so an out at 14:00 is appended. The
    // result is in/out at 12:00, 13:00 and 14:00.
    for (Event ev : sorted)
    {
      String type = getEventType(ev);
      if (!expected.equals(type))
      {
        if (AttendanceContext.OUT_EVENT_TYPE.equals(type))
        {
          res.add(generatePseudoEvent(getEventTime(ev), AttendanceContext.IN_EVENT_TYPE, getCardId(ev), deviceOf(ev)));
          comments.add(MISSING_IN);
        }
        else
        {
          // When an in comes while an out is expected, an out is inserted at the time of the last
          // kept event, the unmatched in, so that stretch has zero length.
          Event previous = res.get(res.size() - 1);
          res.add(generatePseudoEvent(getEventTime(previous), AttendanceContext.OUT_EVENT_TYPE, getCardId(previous), deviceOf(previous)));
          comments.add(MISSING_OUT);
        }
      }
      res.add(ev);
      // After an in an out is expected; after any other type, an in.
      expected = AttendanceContext.IN_EVENT_TYPE.equals(type) ? AttendanceContext.OUT_EVENT_TYPE : AttendanceContext.IN_EVENT_TYPE;
    }
    
    // A day that ends inside a presence stretch gets a closing out at the last in's time, so the
    // open stretch adds no time.
    if (AttendanceContext.OUT_EVENT_TYPE.equals(expected))
    {
      Event last = res.get(res.size() - 1);
      res.add(generatePseudoEvent(getEventTime(last), AttendanceContext.OUT_EVENT_TYPE, getCardId(last), deviceOf(last)));
      comments.add(MISSING_OUT);
    }
    
    // Replaces the contents of the caller's list. The report methods pass lists from
    // selectEventsOf or eventsOfDay, which are new lists.
    events.clear();
    events.addAll(res);
  }
  
  private static String deviceOf(Event ev)
  {
    return ev.getData().rec().getString(AttendanceContext.EF_ATTENDANCE_DEVICE);
  }
  
  /**
   * Presence intervals [in, out], in minutes from the start of the day, of alternating events.
   */
  private static List<int[]> getPresence(List<Event> events, Calendar calendar)
  {
    // Example: in 08:50, out 12:05, in 12:50, out 18:20 give [530, 725] and [770, 1100]. A second
    // in before an out keeps the first in, and an out with no open in is ignored.
    List<int[]> res = new ArrayList<int[]>();
    List<Event> sorted = sortEventsByTimestamp(events);
    Integer in = null;
    for (Event ev : sorted)
    {
      // Only the time of day is used, so the events are expected to belong to one day; the reports
      // pass one day's events.
      int time = getDateTimeInMinutes(getEventTime(ev), calendar);
      if (AttendanceContext.IN_EVENT_TYPE.equals(getEventType(ev)))
      {
        if (in == null)
        {
          in = time;
        }
      }
      else if (in != null)
      {
        // Math.max keeps the interval length from going negative.
        res.add(new int[] { in, Math.max(in, time) });
        in = null;
      }
    }
    return res;
  }
  
  private static int overlap(List<int[]> intervals, int from, int to)
  {
    int res = 0;
    for (int[] i : intervals)
    {
      // With [530, 725] and the window 540 to 1080: min(725, 1080) - max(530, 540) = 185. An
      // interval outside the window gives 0 through Math.max.
      res += Math.max(0, Math.min(i[1], to) - Math.max(i[0], from));
    }
    return res;
  }
  
  private static int total(List<int[]> intervals)
  {
    // Integer.MAX_VALUE as the end counts all presence, since no minute value reaches it.
    return overlap(intervals, 0, Integer.MAX_VALUE);
  }
  
  /**
   * The lunch break: the first out followed by an in whose out falls within an hour of the
   * scheduled lunch, as [out time, in time]; empty if there is none.
   */
  public static List<Date> findLunchBreakEvents(List<Event> events, DayShiftEntry entry)
  {
    List<Date> res = new LinkedList<Date>();
    List<Event> sorted = sortEventsByTimestamp(events);
    Calendar calendar = new GregorianCalendar();
    
    // With lunch 720 to 780 the window is 660 to 840, that is 11:00 to 14:00. The larger of begin
    // and finish is the end, so a finish before the begin still gives a window.
    int from = entry.getLunchBeginHour() - LUNCH_SEARCH_MARGIN;
    int to = (entry.getLunchFinishHour() > entry.getLunchBeginHour() ? entry.getLunchFinishHour() : entry.getLunchBeginHour()) + LUNCH_SEARCH_MARGIN;
    
    // Only adjacent out/in pairs of the sorted day count, and only the out time is tested against
    // the window; the first match wins.
    for (int i = 0; i + 1 < sorted.size(); i++)
    {
      Event out = sorted.get(i);
      Event in = sorted.get(i + 1);
      if (!AttendanceContext.OUT_EVENT_TYPE.equals(getEventType(out)) || !AttendanceContext.IN_EVENT_TYPE.equals(getEventType(in)))
      {
        continue;
      }
      int outTime = getDateTimeInMinutes(getEventTime(out), calendar);
      if (outTime >= from && outTime <= to)
      {
        res.add(getEventTime(out));
        res.add(getEventTime(in));
        return res;
      }
    }
    return res;
  }
  
  /**
   * Sets the first in, the last out and the minutes between them, and comments on an early or late
   * in or out (more than TIME_TOLERANCE minutes away from the schedule).
   */
  public static void addInOutWithDifferenceFields(List<Event> events, DayShiftEntry entry, Set<String> comments, DataRecord dr, Calendar calendar)
  {
    // Taken over the whole list, so the events added by addMissingEvents take part too.
    Event first = getFirstEvent(events, AttendanceContext.IN_EVENT_TYPE);
    Event last = getLastEvent(events, AttendanceContext.OUT_EVENT_TYPE);
    
    if (first != null)
    {
      Date in = getEventTime(first);
      dr.setValue(F_IN_TIME, in);
      int inMinutes = getDateTimeInMinutes(in, calendar);
      // Early and late are judged only on working days; the time fields are set either way.
      if (entry != null && entry.isWorkDay())
      {
        // With begin 540 and TIME_TOLERANCE 10: 525 is early, 530 to 550 is on time and 551 is
        // late.
        if (inMinutes < entry.getWorkBeginHour() - TIME_TOLERANCE)
        {
          comments.add(EARLY_IN_COMMENT);
        }
        else if (inMinutes > entry.getWorkBeginHour() + TIME_TOLERANCE)
        {
          comments.add(LATE_IN_COMMENT);
        }
      }
    }
    
    if (last != null)
    {
      Date out = getEventTime(last);
      dr.setValue(F_OUT_TIME, out);
      int outMinutes = getDateTimeInMinutes(out, calendar);
      if (entry != null && entry.isWorkDay())
      {
        if (outMinutes < entry.getWorkFinishHour() - TIME_TOLERANCE)
        {
          comments.add(EARLY_OUT_COMMENT);
        }
        else if (outMinutes > entry.getWorkFinishHour() + TIME_TOLERANCE)
        {
          comments.add(LATE_OUT_COMMENT);
        }
      }
    }
    
    if (first != null && last != null)
    {
      // Whole minutes, truncated, with lunch and breaks included: 08:50 to 18:20 gives 570.
      dr.setValue(F_IN_OUT_DIFF, (int) ((getEventTime(last).getTime() - getEventTime(first).getTime()) / 60000L));
    }
  }
  
  /**
   * Regular work time, overtime and break time of one day of alternating events, by the day entry
   * of the shift for the day of the first event.
   * <p>
   * On a working day the regular work is the presence within the scheduled hours, less the
   * scheduled lunch unless the shift counts work during lunch as overtime, in which case that
   * work is both work time and overtime. Presence before the beginning and after the end counts
   * as overtime if the shift allows it. Overtime below the entry's minimum is dropped and above
   * its maximum is cut. On a day off all presence is overtime if the shift allows it, and there is
   * no work time. Breaks are the times between an out and the next in within the scheduled hours,
   * the lunch break excluded.
   */
  public static WorkTimeAndOT calculateAggregateWorkTime(List<Event> events, Shift shift, List<AttendanceEntry> personalExceptions, Set<String> comments)
  {
    // No events gives all zeros without looking at the shift.
    if (events == null || events.isEmpty())
    {
      return new WorkTimeAndOT(0, 0, 0);
    }
    Calendar calendar = new GregorianCalendar();
    // The day, and so the day entry, comes from the earliest event.
    Date day = cutDay(getEventTime(sortEventsByTimestamp(events).get(0)), calendar);
    // Without a shift the entry is null, and calculate treats the day as a day off with no
    // overtime.
    DayShiftEntry entry = shift != null ? ShiftHelper.getShiftEntryForDay(day, shift, personalExceptions != null ? personalExceptions : new LinkedList<AttendanceEntry>()) : null;
    // Only variant [0] is returned; the utilization report reads [1] itself.
    return calculate(events, shift, entry, calendar)[0];
  }
  
  /**
   * [0] as calculateAggregateWorkTime gives; [1] with the work time counting all overtime.
   */
  private static WorkTimeAndOT[] calculate(List<Event> events, Shift shift, DayShiftEntry entry, Calendar calendar)
  {
    // Callers complete the sequence with addMissingEvents first, so ins and outs alternate here.
    List<int[]> presence = getPresence(events, calendar);
    
    // On a day off or with no entry there is no regular time. All presence is overtime only if the
    // shift has isOtDayOff, limited by limitOvertime; a null entry leaves it unlimited. Variant
    // [1] also counts that overtime as work.
    if (entry == null || !entry.isWorkDay())
    {
      int ot = shift != null && shift.isOtDayOff() ? limitOvertime(total(presence), entry) : 0;
      return new WorkTimeAndOT[] { new WorkTimeAndOT(0, ot, 0), new WorkTimeAndOT(ot, ot, 0) };
    }
    
    // Reached only with a non-null entry, and getEntry and calculateAggregateWorkTime give one
    // only when there is a shift, so the shift calls below never see null.
    int begin = entry.getWorkBeginHour();
    int finish = entry.getWorkFinishHour();
    
    // Example with presence [530, 725] and [770, 1100], work 540 to 1080 and lunch 720 to 780: the
    // overlap is 185 + 310 = 495 and lunch work is 5 + 10 = 15, so regular is 480.
    int regular = overlap(presence, begin, finish);
    int lunchWork = entry.isHasLunch() ? overlap(presence, entry.getLunchBeginHour(), entry.getLunchFinishHour()) : 0;
    regular -= lunchWork;
    
    // Same example with every overtime flag set: 10 before begin (530 to 540), 20 after end (1080
    // to 1100) and 15 during lunch make 45 before the limit.
    int ot = 0;
    if (shift.isOtBeforeBegin())
    {
      ot += overlap(presence, 0, begin);
    }
    if (shift.isOtAfterEnd())
    {
      ot += overlap(presence, finish, Integer.MAX_VALUE);
    }
    if (shift.isOtDuringLunch())
    {
      ot += lunchWork;
    }
    // The limit applies to the sum, not to each part.
    ot = limitOvertime(ot, entry);
    
    // Lunch work joins work time only as far as it survived the limit: with ot cut to 10, only 10
    // of the 15 lunch minutes are added. Without isOtDuringLunch, work during lunch counts as
    // neither.
    int lunchOT = shift.isOtDuringLunch() ? Math.min(lunchWork, ot) : 0;
    
    int breakTime = 0;
    List<Date> lunch = findLunchBreakEvents(events, entry);
    // The lunch break is recognized by its out minute, matched below against the end of a presence
    // interval.
    Integer lunchOut = lunch.isEmpty() ? null : getDateTimeInMinutes(lunch.get(0), calendar);
    // Gaps between consecutive presence intervals, clipped to the scheduled hours. A gap from
    // 14:00 to 14:20 adds 20, a gap from 17:50 to 18:30 with finish 18:00 adds 10, and the gap
    // starting at the lunch out adds nothing.
    for (int i = 0; i + 1 < presence.size(); i++)
    {
      int out = presence.get(i)[1];
      int in = presence.get(i + 1)[0];
      if (lunchOut != null && out == lunchOut)
      {
        continue;
      }
      breakTime += Math.max(0, Math.min(in, finish) - Math.max(out, begin));
    }
    
    // Example with ot 45 and no limit reached: [0] has work 480 + 15 = 495 and [1] has 480 + 45 =
    // 525.
    return new WorkTimeAndOT[] { new WorkTimeAndOT(regular + lunchOT, ot, breakTime), new WorkTimeAndOT(regular + ot, ot, breakTime) };
  }
  
  private static int limitOvertime(int ot, DayShiftEntry entry)
  {
    if (entry == null)
    {
      return ot;
    }
    // With minimum 30 and maximum 120: 20 gives 0, 45 stays 45 and 150 gives 120.
    if (ot < entry.getMinimumOT())
    {
      return 0;
    }
    return Math.min(ot, entry.getMaximumOT());
  }
  
  private static int getScheduledTime(DayShiftEntry entry)
  {
    if (entry == null || !entry.isWorkDay())
    {
      return 0;
    }
    // 9:00 to 18:00 with lunch from 12:00 to 13:00 gives 540 - 60 = 480; a negative result becomes
    // 0.
    int res = entry.getWorkFinishHour() - entry.getWorkBeginHour();
    if (entry.isHasLunch())
    {
      res -= entry.getLunchFinishHour() - entry.getLunchBeginHour();
    }
    return Math.max(res, 0);
  }
  
  /**
   * Clears the fields that have no value before the day is over and, when the record has
   * comments, says the day is not finished.
   */
  public static void changeRecordAsDayIsNotFinished(DataRecord record)
  {
    for (String field : DAY_RESULT_FIELDS)
    {
      // The report formats differ (the attendance format has no lunch fields), so only fields
      // present in the record are cleared.
      if (record.getFormat().hasField(field))
      {
        record.setValue(field, null);
      }
    }
    if (record.getFormat().hasField(F_COMMENTS))
    {
      String comments = record.getString(F_COMMENTS);
      // Existing comments X become X, then the separator, then DAY_NOT_FINISHED_COMMENT. An empty
      // or null field gets the text alone.
      record.setValue(F_COMMENTS, comments != null && comments.length() > 0 ? comments + COMMENTS_SEPARATOR + DAY_NOT_FINISHED_COMMENT : DAY_NOT_FINISHED_COMMENT);
    }
  }
  
  private static String joinComments(Collection<String> comments)
  {
    // Joins in iteration order. Callers pass a LinkedHashSet, so comments appear once each, in the
    // order they were added; an empty collection gives an empty string.
    StringBuilder sb = new StringBuilder();
    for (String comment : comments)
    {
      if (sb.length() > 0)
      {
        sb.append(COMMENTS_SEPARATOR);
      }
      sb.append(comment);
    }
    return sb.toString();
  }
  
  // Cardholders and shifts
  
  /**
   * The card of the cardholder valid on the day, or null.
   */
  private static Card getCardForDay(CardholderContext context, Date dayStart)
  {
    List<Card> cards = context.getCards();
    // A null card list means there is no card.
    if (cards == null)
    {
      return null;
    }
    // The window is the whole day, from its start to start + DAY - 1, and the first card the
    // helper returns is shown.
    List<Card> valid = CardholdersHelper.getBadgesForDates(dayStart, new Date(dayStart.getTime() + DAY - 1), cards);
    return valid.isEmpty() ? null : valid.get(0);
  }
  
  private static boolean isCardOfDay(CardholderContext context, String cardId, Date time)
  {
    List<Card> cards = context.getCards();
    if (cards == null || cardId == null)
    {
      return false;
    }
    for (Card card : cards)
    {
      // Both bounds are inclusive and a null bound is open, so a card deactivated exactly at the
      // event time still matches.
      if (cardId.equals(card.getId()) && (card.getActivationDate() == null || !card.getActivationDate().after(time))
          && (card.getDeactivationDate() == null || !card.getDeactivationDate().before(time)))
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * The events of the cards the cardholder held at the time of each event.
   */
  private static List<Event> selectEventsOf(CardholderContext context, Collection<Event> events)
  {
    List<Event> res = new LinkedList<Event>();
    // Null events, as for a day missing from the event map, give an empty list. The result is
    // always a new list, so addMissingEvents can change it without touching the shared map.
    if (events == null)
    {
      return res;
    }
    for (Event ev : events)
    {
      if (isCardOfDay(context, getCardId(ev), getEventTime(ev)))
      {
        res.add(ev);
      }
    }
    return res;
  }
  
  /**
   * The shift of each cardholder (his own, else his department's, division's, then the default
   * shift of his organization or of all cardholders); cardholders without one are left out.
   */
  public static Map<CardholderContext, Shift> getEmployeeShiftsForDate(CallerController caller, List<CardholderContext> cardholders, Date date) throws ContextException
  {
    Map<CardholderContext, Shift> res = new LinkedHashMap<CardholderContext, Shift>();
    // A cache for this call, so each shift context is read once however many cardholders share it.
    // A name whose context is missing or not a ShiftContext is not cached and is looked up again
    // for the next holder.
    Map<String, Shift> loaded = new LinkedHashMap<String, Shift>();
    for (CardholderContext holder : cardholders)
    {
      String shiftName = findShiftName(holder, caller);
      if (shiftName == null)
      {
        continue;
      }
      Shift shift = loaded.get(shiftName);
      if (shift == null)
      {
        // Shift contexts are found under ShiftsContext.CTX_SHIFTS by shift name.
        Context shiftContext = Server.getContextManager().get(ShiftsContext.CTX_SHIFTS + "." + shiftName, caller);
        if (!(shiftContext instanceof ShiftContext))
        {
          continue;
        }
        shift = ((ShiftContext) shiftContext).getBean(caller);
        loaded.put(shiftName, shift);
      }
      res.put(holder, shift);
    }
    return res;
  }
  
  private static String findShiftName(Context context, CallerController caller) throws ContextException
  {
    // Walks from the cardholder up through its parents. At each level V_CUSTOM_SHIFT is tried
    // before V_SHIFT, and the first non-empty name wins, so a value on the cardholder overrides
    // any inherited one.
    for (Context con = context; con != null; con = con.getParent())
    {
      for (String variable : new String[] { AttendanceContextPlugin.V_CUSTOM_SHIFT, AttendanceContextPlugin.V_SHIFT })
      {
        // Levels where the variable is not defined are skipped rather than read.
        if (con.getVariableDefinition(variable) == null)
        {
          continue;
        }
        DataTable value = con.getVariable(variable, caller);
        String name = value != null && value.getRecordCount() > 0 ? value.rec().getString(variable) : null;
        if (name != null && name.length() > 0)
        {
          return name;
        }
      }
    }
    return null;
  }
  
  /**
   * The shift of each cardholder, by cardholder name.
   */
  public static Map<String, Shift> getShiftToCardholderNameMap(Date date, CallerController caller, Map<Cardholder, CardholderContext> cardholders) throws DaoException, ContextException
  {
    Map<String, Shift> res = new LinkedHashMap<String, Shift>();
    // Shifts are found per context and then keyed by Cardholder.getName(); cardholders without a
    // shift are left out of the result.
    Map<CardholderContext, Shift> shifts = getEmployeeShiftsForDate(caller, new LinkedList<CardholderContext>(cardholders.values()), date);
    for (Map.Entry<Cardholder, CardholderContext> entry : cardholders.entrySet())
    {
      Shift shift = shifts.get(entry.getValue());
      if (shift != null)
      {
        res.put(entry.getKey().getName(), shift);
      }
    }
    return res;
  }
  
  /**
   * The stored attendance events of the cards of the cardholders from the start date (or the
   * beginning) to the end date (or now), in time order. The dates are those of the events' own
   * timestamps, which may differ from the time they were stored.
   */
  public static List<Event> getAttendanceEvents(CallerController caller, List<CardholderContext> cardholders, Date startDate, Date endDate) throws DaoException
  {
    // Only card ids select events here; selectEventsOf later decides whose card it was at the
    // time.
    Set<String> cardIds = new HashSet<String>();
    for (CardholderContext holder : cardholders)
    {
      List<Card> cards = holder.getCards();
      if (cards != null)
      {
        for (Card card : cards)
        {
          cardIds.add(card.getId());
        }
      }
    }
    
    List<Event> res = new LinkedList<Event>();
    // No cards means no events, and the store is not read.
    if (cardIds.isEmpty())
    {
      return res;
    }
    
    try
    {
      // All attendance events are read, then filtered below.
      Iterator<Event> it = Server.getDaoFactory().getEventDao().getEvents(Server.getContextManager(), caller,
          new EntityList(AttendanceContext.CTX_ATTENDANCE, AttendanceContext.E_ATTENDANCE), null, null, null, null, null, true);
      while (it.hasNext())
      {
        Event ev = it.next();
        Date time = getEventTime(ev);
        // The start is inclusive and the end exclusive, so an event exactly at the end date is
        // left out; a null bound is open.
        if (!cardIds.contains(getCardId(ev)) || (startDate != null && time.before(startDate)) || (endDate != null && !time.before(endDate)))
        {
          continue;
        }
        res.add(ev);
      }
    }
    catch (com.renretec.aggregate.common.dao.DaoException ex)
    {
      throw new DaoException(ex.getMessage(), ex);
    }
    
    // The order follows event time, not the order the events were stored.
    return sortEventsByTimestamp(res);
  }
  
  private static Map<Cardholder, CardholderContext> getCardholders(String contextMask, CallerController caller)
  {
    // A null or empty mask means all cardholders.
    return contextMask != null && contextMask.length() > 0 ? CardholdersHelper.getCardholdersMap(contextMask, caller, true) : CardholdersHelper.getAllCardholdersMap(caller);
  }
  
  // Reports
  
  private static DataRecord createDayRecord(TableFormat format, Date day, Cardholder holder, CardholderContext context, Shift shift, DayShiftEntry entry)
  {
    DataRecord rec = new DataRecord(format);
    // The schedule is set only on working days, so days off show none.
    rec.setValue(F_DATE, day);
    rec.setValue(F_NAME, holder.toString());
    // The card shown is the one valid on the day, not necessarily the one in the events.
    Card card = getCardForDay(context, day);
    rec.setValue(F_ID, card != null ? card.getId() : null);
    rec.setValue(F_SHIFT, shift != null ? shift.getDescription() : null);
    rec.setValue(F_SCHEDULE, entry != null && entry.isWorkDay() ? createScheduleField(entry) : null);
    return rec;
  }
  
  private static DayShiftEntry getEntry(Shift shift, Date day, Cardholder holder, ShiftsDesk shiftsDesk) throws ContextException
  {
    // No shift means no entry, and the reports then treat the day as a day off.
    if (shift == null)
    {
      return null;
    }
    List<AttendanceEntry> exceptions = shiftsDesk.getAttendanceExceptions(holder);
    // A null exceptions list is replaced by an empty one.
    return ShiftHelper.getShiftEntryForDay(day, shift, exceptions != null ? exceptions : new LinkedList<AttendanceEntry>());
  }
  
  private static boolean isDayFinished(Date day, DayShiftEntry entry, Date endDate)
  {
    // A working day ends at its scheduled finish, and a day off or a day without an entry at
    // midnight. With finish 1080, an end date of 17:30 that day means the day is not finished. A
    // null end date counts as finished.
    int finish = entry != null && entry.isWorkDay() ? entry.getWorkFinishHour() : 24 * 60;
    return endDate == null || endDate.getTime() >= day.getTime() + finish * 60000L;
  }
  
  /**
   * Work time and overtime of every cardholder for each day from the start to the end date:
   * cardholders with events on a day first, then those without (whose times are empty).
   */
  public static DataTable createAttendanceReportData(Date startDate, Date endDate, Map<Long, List<Event>> events, Map<Cardholder, CardholderContext> cardholders, ShiftsDesk shiftsDesk)
      throws DaoException, ContextException
  {
    DataTable res = new DataTable(FOFT_ATTENDANCE_DATA);
    Calendar calendar = new GregorianCalendar();
    
    // Each day's events are looked up by day.getTime(), the same key divideEventsByDay uses.
    for (Date day : getDays(startDate, endDate, calendar))
    {
      // Shifts are looked up once per day for all cardholders, keyed by cardholder name.
      Map<String, Shift> shifts = shiftsDesk.getShifts(day);
      // Records of cardholders without events are held back and added after the others of the same
      // day.
      List<DataRecord> absent = new LinkedList<DataRecord>();
      
      for (Map.Entry<Cardholder, CardholderContext> holder : cardholders.entrySet())
      {
        Shift shift = shifts.get(holder.getKey().getName());
        DayShiftEntry entry = getEntry(shift, day, holder.getKey(), shiftsDesk);
        DataRecord rec = createDayRecord(FOFT_ATTENDANCE_DATA, day, holder.getKey(), holder.getValue(), shift, entry);
        
        List<Event> own = selectEventsOf(holder.getValue(), events.get(day.getTime()));
        Set<String> comments = new LinkedHashSet<String>();
        
        // With no events, only a working day gets the absent comment. Work time and overtime stay
        // empty, and the day-not-finished check is skipped.
        if (own.isEmpty())
        {
          if (entry != null && entry.isWorkDay())
          {
            comments.add(ABSENT_COMMENT);
          }
          rec.setValue(F_COMMENTS, joinComments(comments));
          absent.add(rec);
          continue;
        }
        
        // A new DayShiftEntry is passed when there is no entry, since addMissingEvents takes one.
        // calculate still gets the real entry, so a null entry is a day off there.
        addMissingEvents(own, comments, entry != null ? entry : new DayShiftEntry());
        WorkTimeAndOT time = calculate(own, shift, entry, calendar)[0];
        rec.setValue(F_WORK_TIME, time.getWorkTime());
        rec.setValue(F_TOTAL_OT, time.getOverTime());
        rec.setValue(F_COMMENTS, joinComments(comments));
        
        // Measured against the report's end date.
        if (!isDayFinished(day, entry, endDate))
        {
          changeRecordAsDayIsNotFinished(rec);
        }
        res.addRecord(rec);
      }
      
      for (DataRecord rec : absent)
      {
        res.addRecord(rec);
      }
    }
    
    return res;
  }
  
  public static DataTable createAttendanceReportData(String contextMask, Date startDate, Date endDate, CallerController caller) throws DaoException, ContextException
  {
    Map<Cardholder, CardholderContext> cardholders = getCardholders(contextMask, caller);
    // The Dates are copied, so the caller's are never changed; a null end means now.
    Date start = new Date(startDate.getTime());
    Date end = endDate != null ? new Date(endDate.getTime()) : new Date();
    // Events are fetched from the start of the start day up to the end time, exclusive, so a start
    // time within a day keeps that day's earlier events.
    List<Event> events = getAttendanceEvents(caller, new LinkedList<CardholderContext>(cardholders.values()), cutDay(start, new GregorianCalendar()), end);
    return createAttendanceReportData(start, end, divideEventsByDay(events), cardholders, new BasicShiftsDesk(cardholders, caller));
  }
  
  /**
   * The day of every cardholder for each day from the start to the end date: first in, last out,
   * lunch, breaks, work time and overtime, with comments on what was unusual.
   */
  public static DataTable createDailyActivityReportData(Date startDate, Date endDate, Map<Long, List<Event>> events, Map<Cardholder, CardholderContext> cardholders, ShiftsDesk shiftsDesk)
      throws DaoException, ContextException
  {
    DataTable res = new DataTable(FOFT_DAILY_ACTIVITY_DATA);
    Calendar calendar = new GregorianCalendar();
    
    for (Date day : getDays(startDate, endDate, calendar))
    {
      Map<String, Shift> shifts = shiftsDesk.getShifts(day);
      List<DataRecord> absent = new LinkedList<DataRecord>();
      
      for (Map.Entry<Cardholder, CardholderContext> holder : cardholders.entrySet())
      {
        List<Event> own = selectEventsOf(holder.getValue(), events.get(day.getTime()));
        // As in the attendance report, cardholders without events go after the others of that day.
        DataRecord rec = createActivityRecord(FOFT_DAILY_ACTIVITY_DATA, day, holder.getKey(), holder.getValue(), shifts, shiftsDesk, own, endDate, calendar);
        if (own.isEmpty())
        {
          absent.add(rec);
        }
        else
        {
          res.addRecord(rec);
        }
      }
      
      for (DataRecord rec : absent)
      {
        res.addRecord(rec);
      }
    }
    
    return res;
  }
  
  public static DataTable createDailyActivityReportData(String contextMask, Date startDate, Date endDate, CallerController caller) throws DaoException, ContextException
  {
    Map<Cardholder, CardholderContext> cardholders = getCardholders(contextMask, caller);
    Date start = new Date(startDate.getTime());
    Date end = endDate != null ? new Date(endDate.getTime()) : new Date();
    List<Event> events = getAttendanceEvents(caller, new LinkedList<CardholderContext>(cardholders.values()), cutDay(start, new GregorianCalendar()), end);
    return createDailyActivityReportData(start, end, divideEventsByDay(events), cardholders, new BasicShiftsDesk(cardholders, caller));
  }
  
  private static DataRecord createActivityRecord(TableFormat format, Date day, Cardholder holder, CardholderContext context, Map<String, Shift> shifts, ShiftsDesk shiftsDesk,
      List<Event> own, Date endDate, Calendar calendar) throws ContextException
  {
    Shift shift = shifts.get(holder.getName());
    DayShiftEntry entry = getEntry(shift, day, holder, shiftsDesk);
    DataRecord rec = createDayRecord(format, day, holder, context, shift, entry);
    Set<String> comments = new LinkedHashSet<String>();
    
    if (own.isEmpty())
    {
      if (entry != null && entry.isWorkDay())
      {
        comments.add(ABSENT_COMMENT);
      }
      rec.setValue(F_COMMENTS, joinComments(comments));
      return rec;
    }
    
    // The effective entry drives the comments and the lunch search, while calculate below gets the
    // real entry.
    DayShiftEntry effective = entry != null ? entry : new DayShiftEntry();
    addMissingEvents(own, comments, effective);
    addInOutWithDifferenceFields(own, effective, comments, rec, calendar);
    
    List<Date> lunch = findLunchBreakEvents(own, effective);
    if (!lunch.isEmpty())
    {
      // Whole minutes: an out at 12:05 and an in at 12:50 give 45. With a scheduled 60-minute
      // lunch and tolerance 10, under 50 is short and over 70 is long, so 45 is short.
      int lunchTime = (int) ((lunch.get(1).getTime() - lunch.get(0).getTime()) / 60000L);
      rec.setValue(F_LUNCH_OUT, lunch.get(0));
      rec.setValue(F_LUNCH_IN, lunch.get(1));
      rec.setValue(F_LUNCH_TIME, lunchTime);
      // Lunch comments need a scheduled lunch; the lunch times are set either way.
      if (effective.isHasLunch())
      {
        int scheduled = effective.getLunchFinishHour() - effective.getLunchBeginHour();
        if (lunchTime < scheduled - TIME_TOLERANCE)
        {
          comments.add(SHORT_LUNCH_COMMENT);
        }
        else if (lunchTime > scheduled + TIME_TOLERANCE)
        {
          comments.add(LONG_LUNCH_COMMENT);
        }
      }
    }
    
    // Variant [0]: the work time includes only the lunch work that survived the overtime limit.
    WorkTimeAndOT time = calculate(own, shift, entry, calendar)[0];
    rec.setValue(F_WORK_TIME, time.getWorkTime());
    rec.setValue(F_TOTAL_OT, time.getOverTime());
    rec.setValue(F_BREAK_TIME, time.getBreakTime());
    rec.setValue(F_COMMENTS, joinComments(comments));
    
    if (!isDayFinished(day, entry, endDate))
    {
      changeRecordAsDayIsNotFinished(rec);
    }
    return rec;
  }
  
  /**
   * The day of each cardholder on the report date: scheduled time, time worked (overtime included)
   * and their difference.
   * 
   * @param events the events of the day by cardholder name
   */
  public static DataTable createDailyUtilizationReportData(Date reportDate, Map<String, List<Event>> events, Map<Cardholder, CardholderContext> cardholders, ShiftsDesk shiftsDesk)
      throws DaoException, ContextException
  {
    DataTable res = new DataTable(FOFT_DAILY_UTILIZATION_DATA);
    Calendar calendar = new GregorianCalendar();
    // The report covers the day of the report date.
    Date day = cutDay(reportDate, calendar);
    Map<String, Shift> shifts = shiftsDesk.getShifts(day);
    
    for (Map.Entry<Cardholder, CardholderContext> holder : cardholders.entrySet())
    {
      Shift shift = shifts.get(holder.getKey().getName());
      DayShiftEntry entry = getEntry(shift, day, holder.getKey(), shiftsDesk);
      DataRecord rec = createDayRecord(FOFT_DAILY_UTILIZATION_DATA, day, holder.getKey(), holder.getValue(), shift, entry);
      Set<String> comments = new LinkedHashSet<String>();
      
      // Scheduled minutes, 0 on a day off or without an entry.
      int scheduled = getScheduledTime(entry);
      rec.setValue(F_SCHEDULED_TIME, scheduled);
      
      List<Event> own = selectEventsOf(holder.getValue(), events.get(holder.getKey().getName()));
      // The events given may cover other days, so they are cut to this one.
      own = eventsOfDay(own, day);
      
      int actual = 0;
      if (own.isEmpty())
      {
        if (entry != null && entry.isWorkDay())
        {
          comments.add(ABSENT_COMMENT);
        }
      }
      else
      {
        addMissingEvents(own, comments, entry != null ? entry : new DayShiftEntry());
        // Variant [1] counts all limited overtime as time worked.
        actual = calculate(own, shift, entry, calendar)[1].getWorkTime();
      }
      
      rec.setValue(F_WORK_TIME, actual);
      // Scheduled 480 and worked 525 give +45; an absence on a working day gives -480.
      rec.setValue(F_SCHEDULED_VS_ACTUAL, actual - scheduled);
      rec.setValue(F_COMMENTS, joinComments(comments));
      
      // The report date itself is the end time, so a report for today made before the scheduled
      // finish marks the day as not finished.
      if (!isDayFinished(day, entry, reportDate))
      {
        changeRecordAsDayIsNotFinished(rec);
      }
      res.addRecord(rec);
    }
    
    return res;
  }
  
  public static DataTable createDailyUtilizationReportData(String contextMask, Date reportDate, CallerController caller) throws DaoException, ContextException
  {
    Map<Cardholder, CardholderContext> cardholders = getCardholders(contextMask, caller);
    // A null report date means now.
    Date date = reportDate != null ? reportDate : new Date();
    Date day = cutDay(date, new GregorianCalendar());
    // Exactly that day's events, from its start up to the next day's start.
    List<Event> events = getAttendanceEvents(caller, new LinkedList<CardholderContext>(cardholders.values()), day, new Date(day.getTime() + DAY));
    Map<String, List<Event>> byName = new LinkedHashMap<String, List<Event>>();
    for (Map.Entry<Cardholder, CardholderContext> holder : cardholders.entrySet())
    {
      // Events are grouped per cardholder context here, keyed by cardholder name.
      byName.put(holder.getKey().getName(), selectEventsOf(holder.getValue(), events));
    }
    return createDailyUtilizationReportData(date, byName, cardholders, new BasicShiftsDesk(cardholders, caller));
  }
  
  private static List<Event> eventsOfDay(List<Event> events, Date day)
  {
    List<Event> res = new LinkedList<Event>();
    for (Event ev : events)
    {
      long time = getEventTime(ev).getTime();
      // A day is [start, start + DAY).
      if (time >= day.getTime() && time < day.getTime() + DAY)
      {
        res.add(ev);
      }
    }
    return res;
  }
  
  /**
   * The days of each cardholder from the start to the end date, cardholder after cardholder, as
   * in the daily activity report.
   * 
   * @param events the events by cardholder name
   */
  public static DataTable createTimecardReportData(Date startDate, Date endDate, Map<String, List<Event>> events, Map<Cardholder, CardholderContext> cardholders, ShiftsDesk shiftsDesk)
      throws DaoException, ContextException
  {
    DataTable res = new DataTable(FOFT_TIMECARD);
    Calendar calendar = new GregorianCalendar();
    // The days are computed once; shifts are looked up per cardholder and day.
    List<Date> days = getDays(startDate, endDate, calendar);
    
    // Cardholder-major order: all days of one cardholder, then the next, with days without events
    // kept in place.
    for (Map.Entry<Cardholder, CardholderContext> holder : cardholders.entrySet())
    {
      List<Event> own = selectEventsOf(holder.getValue(), events.get(holder.getKey().getName()));
      
      for (Date day : days)
      {
        Map<String, Shift> shifts = shiftsDesk.getShifts(day);
        // Each day gets a new filtered list, so addMissingEvents inside createActivityRecord never
        // changes own.
        res.addRecord(createActivityRecord(FOFT_TIMECARD, day, holder.getKey(), holder.getValue(), shifts, shiftsDesk, eventsOfDay(own, day), endDate, calendar));
      }
    }
    
    return res;
  }
  
  public static DataTable createTimecardReportData(String contextMask, Date startDate, Date endDate, CallerController caller) throws DaoException, ContextException
  {
    Map<Cardholder, CardholderContext> cardholders = getCardholders(contextMask, caller);
    Date start = new Date(startDate.getTime());
    Date end = endDate != null ? new Date(endDate.getTime()) : new Date();
    List<Event> events = getAttendanceEvents(caller, new LinkedList<CardholderContext>(cardholders.values()), cutDay(start, new GregorianCalendar()), end);
    Map<String, List<Event>> byName = new LinkedHashMap<String, List<Event>>();
    for (Map.Entry<Cardholder, CardholderContext> holder : cardholders.entrySet())
    {
      byName.put(holder.getKey().getName(), selectEventsOf(holder.getValue(), events));
    }
    return createTimecardReportData(start, end, byName, cardholders, new BasicShiftsDesk(cardholders, caller));
  }
  
  /**
   * The attendance events of the cardholders in the period, in time order, with the name of the
   * holder of each card.
   */
  public static DataTable createTimerecorderEventsReportData(String contextMask, Date startDate, Date endDate, CallerController caller) throws DaoException, ContextException
  {
    Map<Cardholder, CardholderContext> cardholders = getCardholders(contextMask, caller);
    // Unlike the other wrappers, the dates are passed as given: the start is not cut to its day,
    // and a null end stays open.
    List<Event> events = getAttendanceEvents(caller, new LinkedList<CardholderContext>(cardholders.values()), startDate, endDate);
    
    DataTable res = new DataTable(FOFT_TIMERECORDER_EVENTS);
    for (Event ev : events)
    {
      Date time = getEventTime(ev);
      // The holder is the one whose card it was at the event time; an unknown card leaves the name
      // empty.
      Cardholder holder = CardholdersHelper.getCardholderByCardID(getCardId(ev), cardholders.values(), time);
      DataRecord rec = res.addRecord();
      rec.setValue(AttendanceContext.EF_ATTENDANCE_TIMESTAMP, time);
      rec.setValue(F_NAME, holder != null ? holder.toString() : null);
      rec.setValue(AttendanceContext.EF_ATTENDANCE_CARD_ID, getCardId(ev));
      rec.setValue(AttendanceContext.EF_ATTENDANCE_TYPE, getEventType(ev));
      rec.setValue(AttendanceContext.EF_ATTENDANCE_DEVICE, deviceOf(ev));
    }
    return res;
  }
  
  /**
   * The starts of the days from the start date's day to the end date's day.
   */
  private static List<Date> getDays(Date startDate, Date endDate, Calendar calendar)
  {
    List<Date> res = new LinkedList<Date>();
    // Both ends are cut to day starts and the end is inclusive. A start on a Monday at 15:00 and
    // an end on Wednesday at 09:00 give the starts of Monday, Tuesday and Wednesday; a null end
    // means today.
    Date first = cutDay(startDate, calendar);
    Date last = cutDay(endDate != null ? endDate : new Date(), calendar);
    calendar.setTime(first);
    while (!calendar.getTime().after(last))
    {
      res.add(calendar.getTime());
      // Steps by calendar day, so each result lands on a day start even when a day is not DAY
      // long.
      calendar.add(Calendar.DAY_OF_MONTH, 1);
    }
    return res;
  }
}
