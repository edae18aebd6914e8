/*
 * JUnit tests for AttendanceEventHelper's handling of door-style "in"/"out" events. A
 * ConfiguredEventGenerator fixed to one day builds the events, and the tests check several
 * behaviours: filling in missing events, sorting, splitting by day and cardholder, finding the
 * lunch break, finding the first and last event, and calculating work time and overtime against a
 * Shift. Each test fills the shared events list and, where needed, the comments set, calls one
 * helper method and asserts on the result. JUnit 4 creates a new instance for each test method, so
 * the fields start fresh, and most tests also clear them first.
 */
package com.renretec.linkserver.plugin.context.attendance.test;

import com.renretec.aggregate.common.data.Event;
import com.renretec.linkserver.plugin.context.attendance.AttendanceEntry;
import com.renretec.linkserver.plugin.context.attendance.AttendanceEventHelper;
import com.renretec.linkserver.plugin.context.attendance.CardholderSearcher;
import com.renretec.linkserver.plugin.context.attendance.DayShiftEntry;
import com.renretec.linkserver.plugin.context.attendance.Lres;
import com.renretec.linkserver.plugin.context.attendance.Shift;
import com.renretec.linkserver.plugin.context.attendance.WorkTimeAndOT;
import com.renretec.linkserver.plugin.context.cardholders.Cardholder;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class TestEvents {

  /**
   * Holds the events under test; the sorting tests replace it with the list returned by
   * sortEventsByTimestamp.
   */
  private List<Event> events = new LinkedList<Event>();
  /**
   * Receives the messages the helper writes; a LinkedHashSet keeps them in insertion order and
   * collapses repeats, so a test can only check whether a message is present, not how often it was
   * added.
   */
  private Set<String> comments = new LinkedHashSet<String>();
  /**
   * Every event takes its date from this generator's common calendar, so all events in a test fall
   * on the same day unless a test moves that calendar.
   */
  private ConfiguredEventGenerator generator = new ConfiguredEventGenerator(2011, 4, 13);
  /**
   * Always empty, so calculateAggregateWorkTime sees no attendance entries and the expected
   * figures come from the events and the shift alone.
   */
  private List<AttendanceEntry> stubExceptions;
  
  private static final String CARD_ID = "134";

  /**
   * One shared shift entry is used by most calls to addMissingEvents; the generator gets its own
   * default entry per instance, so a test that changes the generator's entry (maximum OT, work day)
   * does not change what the others see.
   */
  public static DayShiftEntry DEFAULT_SHIFT_ENTRY = AttendanceEventGenerator.createDefaultShiftEntry();

  /**
   * Gives the generator its own default shift entry, so tests can change that entry without
   * touching DEFAULT_SHIFT_ENTRY.
   */
  public TestEvents() {
    generator.setDevice("dc1");
    generator.setShiftEntry(AttendanceEventGenerator.createDefaultShiftEntry());
    this.stubExceptions = new LinkedList<AttendanceEntry>();
  }

  /**
   * The helper must reject an empty list with IllegalArgumentException rather than return with
   * nothing added.
   */
  @Test(expected = IllegalArgumentException.class)
  public void testExceptionOnEmptyEventsList() {
    events.clear();
    comments.clear();
    AttendanceEventHelper.addMissingEvents(events, comments, DEFAULT_SHIFT_ENTRY);
  }

  /**
   * A lone "out" at 13:01 gets a matching "in" inserted before it, giving [in, out] with the
   * original event object still at index 1.
   */
  @Test
  public void testSequence1() {
    events.clear();
    comments.clear();
    Event outEvent = generator.generateEvent(CARD_ID, "13:01:12:11", "out");
    events.add(outEvent);

    AttendanceEventHelper.addMissingEvents(events, comments, DEFAULT_SHIFT_ENTRY);

    Assert.assertEquals(2, events.size());

    Event addedEvent = events.get(0);
    Assert.assertEquals("in", addedEvent.getData().rec().getString("type"));
    Assert.assertEquals(outEvent, events.get(1));
  }

  /**
   * A well-formed sequence must come back unchanged: no messages, and a list equal element by
   * element to the copy taken beforehand.
   */
  @Test
  public void testSequence2() {
    events.clear();
    comments.clear();
    AttendanceEventGenerator.generateNormalEventSequence(CARD_ID, generator, events);
    List<Event> before = new LinkedList<Event>(events);

    AttendanceEventHelper.addMissingEvents(events, comments, DEFAULT_SHIFT_ENTRY);

    Assert.assertEquals(0, comments.size());
    Assert.assertEquals(before, events);

  }

  /**
   * Checks that chaotic generation produces exactly the requested count and that its events stay
   * on the generator's day.
   */
  @Test
  public void testChaoticGeneration() {
    events.clear();
    comments.clear();
    AttendanceEventGenerator.generateChaoticEventSequence(CARD_ID, generator, events, 10);
    Assert.assertEquals(10, events.size());

    generator.getCommonCalendar().get(Calendar.HOUR);
    Event ev = events.get(4);
    Calendar cal = new GregorianCalendar();
    // The assertions read cal, so they rely on cutDay writing the event's day into the calendar it
    // is given.
    AttendanceEventHelper.cutDay(AttendanceEventHelper.getEventTime(ev), cal);
    Assert.assertEquals(cal.get(Calendar.YEAR), generator.getCommonCalendar().get(Calendar.YEAR));
    Assert.assertEquals(cal.get(Calendar.MONTH), generator.getCommonCalendar().get(Calendar.MONTH));
    Assert.assertEquals(cal.get(Calendar.DAY_OF_MONTH), generator.getCommonCalendar()
        .get(Calendar.DAY_OF_MONTH));
  }

  /**
   * After repair and sorting, 100 random events must form an even-length sequence that starts with
   * "in" and ends with "out".
   */
  @Test
  public void testAddMissingToChaoticSequence() {
    events.clear();
    comments.clear();

    AttendanceEventGenerator.generateChaoticEventSequence(CARD_ID, generator, events, 100);

    AttendanceEventHelper.addMissingEvents(events, comments, DEFAULT_SHIFT_ENTRY);
    // Sorting returns a list, so the field is reassigned to use the sorted result.
    events = AttendanceEventHelper.sortEventsByTimestamp(events);
    Assert.assertTrue(events.size() % 2 == 0);
    Assert.assertEquals("in", events.get(0).getData().rec().getString("type"));
    Assert.assertEquals("out", events.get(events.size() - 1).getData().rec().getString("type"));

    // Seeding with "out" lets the first event, an "in", pass the check.
    String type = "out";
    Date date = events.get(0).getData().rec().getDate("timestamp");
    for (Event ev : events) {
      String curType = ev.getData().rec().getString("type");
      Date curDate = AttendanceEventHelper.getEventTime(ev);
      // Fails only when two neighbours share both type and timestamp, so duplicate events at the
      // same instant are caught.
      Assert.assertFalse(type.equals(curType) && curDate.equals(date));
      type = curType;
      date = curDate;
    }
  }

  @Test
  public void testEventSequenceSorting() {
    events.clear();
    comments.clear();
    AttendanceEventGenerator.generateChaoticEventSequence(CARD_ID, generator, events, 100);

    // The assertion fails only when a timestamp is strictly greater than the next one, so equal
    // timestamps in a row are allowed.
    events = AttendanceEventHelper.sortEventsByTimestamp(events);
    Date date = events.get(0).getData().rec().getDate("timestamp");

    for (Event ev : events) {
      Date curDate = AttendanceEventHelper.getEventTime(ev);
      Assert.assertFalse(date.getTime() > curDate.getTime());
      date = curDate;
    }
  }

  /**
   * One day worked as 08:49–13:00 and 13:56–18:12; overtime is allowed only after the shift end,
   * and the test raises the maximum overtime step by step.
   */
  @Test
  public void testCalculateAggregateWorkTime() {
    events.clear();
    comments.clear();

    events.add(generator.generateEvent("134", "08:49:0:0", "in"));
    events.add(generator.generateEvent("134", "13:00:0:0", "out"));
    events.add(generator.generateEvent("134", "13:56:0:0", "in"));
    events.add(generator.generateEvent("134", "18:12:0:0", "out"));

    Date day = AttendanceEventHelper.getEventTime(events.get(0));
    Calendar cal = new GregorianCalendar();
    cal.setTime(day);

    Shift shift = new Shift("name", "description");
    shift.setType(0);
    // Uses the generator's entry rather than DEFAULT_SHIFT_ENTRY, so the setMaximumOT calls below
    // affect only this test.
    DayShiftEntry entry = generator.getShiftEntry();
    // With the cap at 0, no overtime can be reported even though the "out" at 18:12 is late in the
    // day.
    entry.setMaximumOT(0);
    shift.addDayEntry(cal.get(Calendar.DAY_OF_WEEK), entry);

    shift.setOtBeforeBegin(false);
    shift.setOtAfterEnd(true);
    shift.setOtDuringLunch(false);

    WorkTimeAndOT result = AttendanceEventHelper
        .calculateAggregateWorkTime(events, shift, stubExceptions, comments);
    Assert.assertEquals(0, result.getOverTime());

    shift.setOtAfterEnd(true);
    result = AttendanceEventHelper
        .calculateAggregateWorkTime(events, shift, stubExceptions, comments);
    Assert.assertEquals(0, result.getOverTime());

    // Raising the cap to 11 yields exactly 11, so the overtime found after the shift end is at
    // least that long and is cut down to the cap.
    entry.setMaximumOT(11);
    result = AttendanceEventHelper
        .calculateAggregateWorkTime(events, shift, stubExceptions, comments);
    Assert.assertEquals(11, result.getOverTime());

    entry.setMaximumOT(19);
    shift.setOtBeforeBegin(true);
    result = AttendanceEventHelper
        .calculateAggregateWorkTime(events, shift, stubExceptions, comments);
    Assert.assertEquals(19, result.getOverTime());
  }

  /**
   * Removes events to test repair and work time on incomplete data, then moves to a day-off
   * scenario.
   */
  @Test
  public void testCalculateAggregateWorkTimeWithMissingEvents() {
    events.clear();
    comments.clear();

    events.add(generator.generateEvent(CARD_ID, "08:49:0:0", "in"));
    events.add(generator.generateEvent(CARD_ID, "13:00:0:0", "out"));
    events.add(generator.generateEvent(CARD_ID, "13:56:0:0", "in"));
    events.add(generator.generateEvent(CARD_ID, "18:12:0:0", "out"));

    Date day = AttendanceEventHelper.getEventTime(events.get(0));
    Calendar cal = new GregorianCalendar();
    cal.setTime(day);

    Shift shift = new Shift("name", "description");
    shift.setType(0);
    DayShiftEntry entry = generator.getShiftEntry();
    entry.setMaximumOT(19);
    shift.addDayEntry(cal.get(Calendar.DAY_OF_WEEK), entry);

    shift.setOtBeforeBegin(false);
    shift.setOtAfterEnd(true);
    shift.setOtDuringLunch(false);

    // Dropping the 13:56 "in" leaves in, out, out; the repair must add an "in" before the final
    // "out" and record the missingInEvent message.
    events.remove(2);
    comments.clear();
    AttendanceEventHelper.addMissingEvents(events, comments, entry);
    Assert.assertTrue(comments.contains(Lres.get().getString("missingInEvent")));
    Assert.assertEquals("in", events.get(2).getData().rec().getString("type"));

    cal.setTime(AttendanceEventHelper.getEventTime(events.get(2)));
    // The inserted "in" takes the time of the following "out", 18:12, so the afternoon adds
    // nothing and only the morning counts.
    Assert.assertEquals(18, cal.get(Calendar.HOUR_OF_DAY));
    Assert.assertEquals(12, cal.get(Calendar.MINUTE));

    WorkTimeAndOT result = AttendanceEventHelper
        .calculateAggregateWorkTime(events, shift, stubExceptions, comments);
    // Expected 240, below the 251 minutes between 08:49 and 13:00, so not all of the morning span
    // is counted as work.
    Assert.assertEquals(240, result.getWorkTime());

    // Removes index 2 before index 1 so the second index still points at the intended event,
    // leaving only in 08:49 and out 18:12.
    events.remove(2);
    events.remove(1);
    shift.setOtAfterEnd(false);
    result = AttendanceEventHelper
        .calculateAggregateWorkTime(events, shift, stubExceptions, comments);
    Assert.assertEquals(480, result.getWorkTime());

    shift.setOtDuringLunch(true);
    entry.setMaximumOT(61);
    result = AttendanceEventHelper
        .calculateAggregateWorkTime(events, shift, stubExceptions, comments);
    // 540 equals the previous 480 plus the 60 minutes of overtime, so work time here includes
    // overtime; 60 is under the cap of 61, so the cap does not apply.
    Assert.assertEquals(540, result.getWorkTime());
    Assert.assertEquals(60, result.getOverTime());

    // On a non-working day with no day-off overtime, both totals drop to zero.
    entry.setWorkDay(false);
    result = AttendanceEventHelper
        .calculateAggregateWorkTime(events, shift, stubExceptions, comments);
    Assert.assertEquals(0, result.getWorkTime());
    Assert.assertEquals(0, result.getOverTime());
    shift.setOtDayOff(true);
    result = AttendanceEventHelper
        .calculateAggregateWorkTime(events, shift, stubExceptions, comments);
    Assert.assertEquals(0L, result.getWorkTime());
    // With day-off overtime enabled, the whole stay counts as overtime and is cut to the current
    // cap of 61.
    Assert.assertEquals(entry.getMaximumOT(), result.getOverTime());

    entry.setMaximumOT(600);
    result = AttendanceEventHelper
        .calculateAggregateWorkTime(events, shift, stubExceptions, comments);
    // 08:49 to 18:12 is 9 h 23 min = 563 minutes, which is under the new cap of 600, so the full
    // span is returned.
    Assert.assertEquals(563, result.getOverTime());

  }

  /**
   * Twenty cardholders each get one "in" event whose card id is their index; the name is the same
   * string, so each key also gives the expected cardId.
   */
  @Test
  public void testDivideEventsByCardholderName() {
    events.clear();

    final Map<Cardholder, String> pathes = new LinkedHashMap<Cardholder, String>();
    final Map<String, Cardholder> cardholders = new LinkedHashMap<String, Cardholder>();

    int cardholdersCount = 20;
    String date = "10:20:30:40";
    for (int i = 0; i < cardholdersCount; i++) {
      events.add(createEvent(i, date, pathes, cardholders));
    }

    // Anonymous searcher backed by the two maps filled in createEvent; the date argument is
    // ignored.
    CardholderSearcher searcher = new CardholderSearcher() {

      public String getHoldername(Cardholder holder) {
        return pathes.get(holder);
      }

      public Cardholder getCradholder(String string, Date date) {
        return cardholders.get(string);
      }
    };

    Map<String, List<Event>> result = AttendanceEventHelper.divideEventsByCardholderName(events,
        searcher, new Date());

    Assert.assertEquals(cardholdersCount, result.keySet().size());
    for (int i = 0; i < cardholdersCount; i++) {
      String key = Integer.toString(i);
      Event item = result.get(key).get(0);
      Assert.assertEquals(key, item.getData().rec().getValue("cardId"));
    }
  }

  /**
   * Registers the cardholder in both lookup maps before building its event, so the searcher can
   * resolve the card id and the name.
   */
  private Event createEvent(int number, String date, Map<Cardholder, String> pathes,
      Map<String, Cardholder> cardholders) {
    String string = Integer.toString(number);
    Cardholder cardholder = new Cardholder(string);
    pathes.put(cardholder, string);
    cardholders.put(string, cardholder);
    return generator.generateEvent(string, date, "in");
  }

  /**
   * Moves the generator's shared calendar between days so that events land on days 1, 2 and 4; day
   * 3 has no events and must not appear as a key.
   */
  @Test
  public void testDivideEventsByDay() {
    events.clear();

    String time = "10:20:30:40";
    Calendar calendar = generator.getCommonCalendar();
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    // Keys are the millisecond values of the cut day; cutDay also updates the shared calendar, and
    // the next generateEvent call sets the time of day again from the string.
    long firstDay = AttendanceEventHelper.cutDay(calendar.getTime(), calendar).getTime();
    events.add(generator.generateEvent(CARD_ID, time, "in"));

    calendar.set(Calendar.DAY_OF_MONTH, 2);
    long secondDay = AttendanceEventHelper.cutDay(calendar.getTime(), calendar).getTime();
    events.add(generator.generateEvent(CARD_ID, time, "in"));
    events.add(generator.generateEvent(CARD_ID, time, "in"));

    calendar.set(Calendar.DAY_OF_MONTH, 4);
    long forthDay = AttendanceEventHelper.cutDay(calendar.getTime(), calendar).getTime();
    for (int i = 0; i < 4; i++) {
      events.add(generator.generateEvent(CARD_ID, time, "in"));
    }

    Map<Long, List<Event>> result = AttendanceEventHelper.divideEventsByDay(events);
    Assert.assertEquals(3, result.keySet().size());

    Assert.assertTrue(result.keySet().contains(firstDay));
    Assert.assertEquals(1, result.get(firstDay).size());
    Assert.assertTrue(result.keySet().contains(secondDay));
    Assert.assertEquals(2, result.get(secondDay).size());
    Assert.assertTrue(result.keySet().contains(forthDay));
    Assert.assertEquals(4, result.get(forthDay).size());
  }

  @Test
  public void testFindLunchBreakEvents() {
    events.clear();
    
    // only lunch exit
    events.add(generator.generateEvent(CARD_ID, "13:02:30:40", "out"));
    events.add(generator.generateEvent(CARD_ID, "14:11:02:111", "in"));
    List<Date> result = AttendanceEventHelper.findLunchBreakEvents(events, generator
        .getShiftEntry());
    Assert.assertEquals(2, result.size());

    // two exits during the lunch break
    events.add(generator.generateEvent(CARD_ID, "13:26:56:3", "in"));
    events.add(generator.generateEvent(CARD_ID, "13:47:0:40", "out"));
    result = AttendanceEventHelper.findLunchBreakEvents(events, generator.getShiftEntry());
    Assert.assertEquals(2, result.size());

    // find lunch time correctly in different positions of array of events
    events.clear();
    // parseTime changes the generator's own calendar, so these bounds and the expected lunch dates
    // fall on the same day as the generated events.
    Calendar cal = generator.getCommonCalendar();

    AttendanceEventGenerator.parseTime(cal, "8:0:0:0");
    Date startDate = cal.getTime();
    AttendanceEventGenerator.parseTime(cal, "11:49:11:0");
    Date endDate = cal.getTime();
    List<Event> beforeLunchTime = new LinkedList<Event>();
    AttendanceEventGenerator.generateChaoticEventSequence(CARD_ID, generator, beforeLunchTime,
        40, startDate, endDate);
    Event ev = generator.generateEvent(CARD_ID, "12:11:37:7", "out");
    beforeLunchTime.add(ev);
    // Built by parsing the same time strings as the generated events, so the dates can be compared
    // for equality with the helper's result.
    List<Date> realLunch = new LinkedList<Date>();
    AttendanceEventGenerator.parseTime(cal, "12:11:37:7");
    realLunch.add(cal.getTime());
    ev = generator.generateEvent(CARD_ID, "12:43:51:9", "in");
    beforeLunchTime.add(ev);
    AttendanceEventGenerator.parseTime(cal, "12:43:51:9");
    realLunch.add(cal.getTime());

    List<Date> resultBefore = AttendanceEventHelper.findLunchBreakEvents(beforeLunchTime, generator
        .getShiftEntry());
    Assert.assertEquals(realLunch, resultBefore);

    AttendanceEventGenerator.parseTime(cal, "15:12:0:20");
    startDate = cal.getTime();
    AttendanceEventGenerator.parseTime(cal, "18:32:6:0");
    endDate = cal.getTime();

    List<Event> afterLunchTime = new LinkedList<Event>();
    AttendanceEventGenerator.generateChaoticEventSequence(CARD_ID, generator, afterLunchTime, 40,
        startDate, endDate);
    // The lunch pair is appended after events timed later, so the helper must find it by time, not
    // by position in the list.
    ev = generator.generateEvent(CARD_ID, "14:11:37:7", "out");
    afterLunchTime.add(ev);
    realLunch = new LinkedList<Date>();
    AttendanceEventGenerator.parseTime(cal, "14:11:37:7");
    realLunch.add(cal.getTime());
    ev = generator.generateEvent(CARD_ID, "14:43:51:9", "in");
    afterLunchTime.add(ev);
    AttendanceEventGenerator.parseTime(cal, "14:43:51:9");
    realLunch.add(cal.getTime());

    result = AttendanceEventHelper.findLunchBreakEvents(afterLunchTime, generator.getShiftEntry());
    Assert.assertEquals(realLunch, result);

    events.clear();
    events.addAll(beforeLunchTime);
    events.addAll(afterLunchTime);

    // With both candidate breaks present, the 12:11–12:43 pair is returned, and it is earlier both
    // in time and in list order.
    result = AttendanceEventHelper.findLunchBreakEvents(events, generator.getShiftEntry());
    Assert.assertEquals(resultBefore, result);

  }
  
  /**
   * The earliest "in" is added last, after 40 events between 15:12 and 18:32, so getFirstEvent
   * must pick by time rather than position.
   */
  @Test
  public void testFirstEvent() {
    events.clear();
    
    Calendar cal = generator.getCommonCalendar();
    AttendanceEventGenerator.parseTime(cal, "15:12:0:20");
    Date startDate = cal.getTime();
    AttendanceEventGenerator.parseTime(cal, "18:32:6:0");
    Date endDate = cal.getTime();

    AttendanceEventGenerator.generateChaoticEventSequence(CARD_ID, generator, events, 40,
        startDate, endDate);
    Event realFirst  = generator.generateEvent(CARD_ID, "14:43:51:9", "in");
    events.add(realFirst);
    
    Event found = AttendanceEventHelper.getFirstEvent(events, "in");
    Assert.assertEquals(realFirst, found);
  }
  
  /**
   * The "in" at 18:54 comes after the whole generated range, so it must be returned as the last
   * "in".
   */
  @Test
  public void testLastEvent() {
    events.clear();
    
    Calendar cal = generator.getCommonCalendar();
    AttendanceEventGenerator.parseTime(cal, "15:12:0:20");
    Date startDate = cal.getTime();
    AttendanceEventGenerator.parseTime(cal, "18:32:6:0");
    Date endDate = cal.getTime();

    AttendanceEventGenerator.generateChaoticEventSequence(CARD_ID, generator, events, 40,
        startDate, endDate);
    Event lastEvent = generator.generateEvent(CARD_ID, "18:54:7:1", "in");
    events.add(lastEvent);
    
    Event found = AttendanceEventHelper.getLastEvent(events, "in");
    Assert.assertEquals(lastEvent, found);
  }

}
