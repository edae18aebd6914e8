/*
 * Checks the attendance report builders in AttendanceEventHelper. They run against in-memory event
 * lists and two jMock cardholder contexts, and the checks cover record counts, record order,
 * computed minute totals and comment flags. setUp builds the two contexts, each owning one card id
 * ("123" or "345"). createShiftsDesc supplies one Shift, shared by both cardholder paths, through
 * a ShiftsDesk that returns fixed data. Each report check generates events, builds a report and
 * asserts on its records, then changes the events or the shared shift and rebuilds. Report end
 * times are set one minute after or one minute before the shift finish, which switches the last
 * day between finished and unfinished.
 */
package com.renretec.linkserver.plugin.context.attendance.test;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.tests.ChaetalClassImposteriser;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.linkserver.plugin.context.attendance.AttendanceEntry;
import com.renretec.linkserver.plugin.context.attendance.AttendanceEventHelper;
import com.renretec.linkserver.plugin.context.attendance.DayShiftEntry;
import com.renretec.linkserver.plugin.context.attendance.Shift;
import com.renretec.linkserver.plugin.context.attendance.ShiftException;
import com.renretec.linkserver.plugin.context.attendance.ShiftsDesk;
import com.renretec.linkserver.plugin.context.cardholders.Cardholder;
import com.renretec.linkserver.plugin.context.cardholders.CardholderContext;
import com.renretec.linkserver.plugin.context.cardholders.TestCardholders;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.BasicConfigurator;
import org.jmock.Expectations;
import org.jmock.integration.junit4.JMock;
import org.jmock.integration.junit4.JUnit4Mockery;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.DOMException;

/**
 * The JMock runner verifies the mockery's expectations after each test method; extending the
 * server harness lets the constructor request logging setup.
 */
@RunWith(JMock.class)
public class TestReports extends ServerTestCase {
    

  private static final String SHIFT_DESCRIPTION = "shiftDescription";
  private static final String SHIFT_NAME = "testShift";

  /**
   * Rebuilt in every setUp; owns the two cardholder context mocks.
   */
  private JUnit4Mockery context;
  /**
   * Insertion-ordered, so iteration yields cardholder1 before cardholder2.
   */
  private Map<Cardholder, CardholderContext> cardholders;
  /**
   * Set by createShiftsDesc. Tests change this object after the desk is built (adding exceptions,
   * setting the overtime flag), and the desk sees those changes because it returns the same
   * object.
   */
  private Shift shift;

  /**
   * Scratch calendar passed to cutDay, parseTime and getDateTimeInMinutes; compareMinutes
   * overwrites its time, so its state must not be relied on between calls.
   */
  private Calendar tempCalendar;

  /**
   * JUnit 4 creates a new instance for each test method, so every test starts from a fresh entry.
   * Its begin and finish values are minutes since midnight: they are divided by 60 for the hour
   * and multiplied by 60000 for milliseconds.
   */
  private final DayShiftEntry defaultShiftEntry = AttendanceEventGenerator.createDefaultShiftEntry();
    /**
     * Asks the harness for logging setup and attaches log4j's default console configuration.
     */
    public TestReports() {
    super(SetupType.LOGGING);
    BasicConfigurator.configure();
  }

  @Override
  @Before
  public void setUp() throws Exception {
    super.setUp();
    // A class-capable imposteriser is installed so CardholderContext can be mocked even though it
    // is not an interface.
    context = new JUnit4Mockery() {
      {
        setImposteriser(ChaetalClassImposteriser.INSTANCE);
      }
    };

    tempCalendar = new GregorianCalendar();

    // Two cardholders
    cardholders = new LinkedHashMap<Cardholder, CardholderContext>();
    Cardholder cardholder1 = new Cardholder("cardHolder1");
    // The mock is named after its cardholder; jMock needs distinct names when two mocks of the
    // same type exist.
    final CardholderContext con1 = createMockedCardholderContext(cardholder1);
    cardholders.put(cardholder1, con1);
    Cardholder cardholder2 = new Cardholder("cardHolder2");
    final CardholderContext con2 = createMockedCardholderContext(cardholder2);
    cardholders.put(cardholder2, con2);

    // Five days before TODAY, earlier than the first report day (TODAY minus two days);
    // 5*24*60*60*1000 = 432,000,000 ms still fits in an int.
    final Date activateDate = new Date(TestCardholders.TODAY.getTime() - 5*24*60*60*1000);
    // allowing accepts any number of calls, so the report code may query cards, cardholder and
    // path as often as it likes without failing verification.
    context.checking(new Expectations() {
      {
        allowing(con1).getCards();
        will(returnValue(TestEventStorage.getCardsList("123", activateDate)));
        allowing(con2).getCards();
        will(returnValue(TestEventStorage.getCardsList("345", activateDate)));
        allowing(con1).getCardholder();
        will(returnValue(cardholder1));
        allowing(con2).getCardholder();
        will(returnValue(cardholder2));
        allowing(con1).getPath();
        will(returnValue("cardHolder1"));
        allowing(con2).getPath();
        will(returnValue("cardHolder2"));
      }
    });

  }

  /**
   * Three-day attendance report, first plain, then with a non-work exception on the first day,
   * then with the last day still unfinished.
   */
  @Test
  public void testAttendanceReport() throws ContextException, DaoException, DOMException, ParserConfigurationException, IOException {
    ConfiguredEventGenerator generator = new ConfiguredEventGenerator();
    generator.setDevice("dev");
    generator.setShiftEntry(defaultShiftEntry);
    // Events are keyed by day-start millis for TODAY-2, TODAY-1 and TODAY; "123" has none on the
    // middle day and "345" none on the last.
    Map<Long, List<Event>> events = createEvents(tempCalendar, generator);

    // Starts two days before TODAY, so together with TODAY the window covers three calendar days.
    Date startDate = new Date(TestCardholders.TODAY.getTime() - 2 * 24 * 3600 * 1000L);
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(TestCardholders.TODAY);
    int workFinish = generator.getShiftEntry().getWorkFinishHour();
    calendar.set(Calendar.HOUR_OF_DAY, (workFinish) / 60);
    // By default 0 minutes
    calendar.set(Calendar.MINUTE, (workFinish % 60) + 1);
    // One minute past the shift finish on TODAY, so the last day counts as finished. For a finish
    // of 1080 minutes, the hour is 1080/60 = 18 and the minute is 0+1 = 1, giving 18:01.
    Date endDate = calendar.getTime();

    ShiftsDesk shiftsDesc = createShiftsDesc();
    DataTable dt = AttendanceEventHelper.createAttendanceReportData(startDate, endDate, events, cardholders, shiftsDesc);
    // 3 days and 2 cardholders for every day
    assertEquals(3 * 2, dt.getRecordCount().intValue());
    // Each day occupies two consecutive records, 2*i and 2*i+1, and both record dates must
    // truncate to that day.
    for (int i = 0; i < 3; i++) {
      Date day = AttendanceEventHelper.cutDay(new Date(TestCardholders.TODAY.getTime() - (2 - i) * 24 * 3600 * 1000L), tempCalendar);
      DataRecord record1 = dt.getRecord(2 * i);
      Date date1 = record1.getDate("date");
      assertEquals(day, AttendanceEventHelper.cutDay(date1, tempCalendar));
      DataRecord record2 = dt.getRecord(2 * i + 1);
      Date date2 = record2.getDate("date");
      assertEquals(day, AttendanceEventHelper.cutDay(date2, tempCalendar));

      // The second day there are no events for cardholder 1, the third for
      // cardholder 2
      // So, on these days 1 record is empty
      if (i == 1) {
        // On the middle day the cardholder with events ("345") is expected first and the one
        // without events second.
        assertEquals("345", record1.getString("id"));
        assertEquals("123", record2.getString("id"));
      } else {
        assertEquals("123", record1.getString("id"));
        assertEquals("345", record2.getString("id"));
      }

      // Check numbers
      if (i == 1 || i == 2) {
        // On days 1 and 2, record 2*i+1 is the cardholder with no events, so its workTime is null
        // rather than zero.
        assertNull(record2.getInt("workTime"));
        assertTrue(record1.getInt("workTime") > 0);
      } else {
        assertTrue(record1.getInt("workTime") > 0);
        assertTrue(record2.getInt("workTime") > 0);
      }
    }

    // Non-work exception covering only the first report day. It is added to the shared shift, so
    // rebuilding with the same desk picks it up.
    ShiftException exception = new ShiftException();
    exception.setWorkDay(false);
    exception.setStartDate(new Date(TestCardholders.TODAY.getTime() - 2 * 24 * 3600 * 1000L));
    exception.setEndDate(new Date(TestCardholders.TODAY.getTime() - 2 * 24 * 3600 * 1000L));
    shift.addException(exception);
    dt = AttendanceEventHelper.createAttendanceReportData(startDate, endDate, events, cardholders, shiftsDesc);
    DataRecord record1 = dt.getRecord(0);
    DataRecord record2 = dt.getRecord(1);
    // Holiday
    assertTrue(record2.getInt("workTime") == 0);
    // On a holiday both cardholders get zero workTime even though events exist, unlike the null
    // given to a day with no events.
    assertTrue(record1.getInt("workTime") == 0);
    // Clearing restores the plain shift so the next build in this method is not treated as a
    // holiday.
    shift.getExceptions().clear();
    
    // Less than work ends
    calendar.set(Calendar.HOUR_OF_DAY, (workFinish) / 60);
    // Minute -1 on a lenient GregorianCalendar rolls back into the previous hour, so a finish of
    // 18:00 gives 17:59, one minute before the shift ends.
    calendar.set(Calendar.MINUTE, (workFinish % 60) - 1);
    endDate = calendar.getTime();
    dt = AttendanceEventHelper.createAttendanceReportData(startDate, endDate, events, cardholders, shiftsDesc);
    // Last day is not finished yet
    assertNull(dt.getRecord(4).getInt("workTime"));
    // Records 4 and 5 are TODAY's two cardholders; both totals stay null while the end time is
    // before the finish.
    assertNull(dt.getRecord(5).getInt("workTime"));
  }

  /**
   * Maps each day start (TODAY-2, TODAY-1, TODAY) to one list holding that day's events for both
   * card ids, all inside the shift's begin–finish window. Day index 1 skips "123" and index 2
   * skips "345", which produces the empty records checked in testAttendanceReport.
   */
  public Map<Long, List<Event>> createEvents(Calendar tempCalendar, ConfiguredEventGenerator generator) {
    Map<Long, List<Event>> events = new LinkedHashMap<Long, List<Event>>();
    for (int i = 0; i < 3; i++) {
      Date day = AttendanceEventHelper.cutDay(new Date(TestCardholders.TODAY.getTime() - (2 - i) * 24 * 3600 * 1000L), tempCalendar);
      // Begin and finish minutes are converted to ms with 60000 and added to the truncated day
      // start.
      Date startDate = new Date(day.getTime() + defaultShiftEntry.getWorkBeginHour() * 60000L);
      Date endDate = new Date(day.getTime() + defaultShiftEntry.getWorkFinishHour() * 60000L);
      // The generator's calendar is positioned on the day before that day's events are generated.
      generator.getCommonCalendar().setTime(day);
      List<Event> list = new LinkedList<Event>();
      if (i != 1) {
        // Cardholder 1
        AttendanceEventGenerator.generateChaoticEventSequence("123", generator, list, 6, startDate, endDate);
      }
      if (i != 2) {
        // Cardholder 2
        AttendanceEventGenerator.generateChaoticEventSequence("345", generator, list, 6, startDate, endDate);
      }
      events.put(day.getTime(), list);
    }
    return events;
  }

  /**
   * Uses the cardholder name as the mock name, keeping the two CardholderContext mocks distinct.
   */
  private CardholderContext createMockedCardholderContext(Cardholder cardholder1) {
    return context.mock(CardholderContext.class, cardholder1.getName());
  }

  /**
   * Creates a new Shift with the default entry at day index 0, stores it in the shift field, and
   * maps both cardholder paths to it. The anonymous desk returns that same map for any date and an
   * empty exception list for any holder. Later changes to the field's object therefore appear in
   * reports built with this desk, and each call replaces the field with a new Shift.
   */
  public ShiftsDesk createShiftsDesc() {
    shift = new Shift(SHIFT_NAME, SHIFT_DESCRIPTION);
    shift.setType(1);
    shift.addDayEntry(0, defaultShiftEntry);
    // Start date is the moment of the call.
    shift.setStartDate(new Date());

    Map<String, Shift> shifts = new LinkedHashMap<String, Shift>();
    // Keys equal the mocked getPath values, which links each cardholder to this shift.
    shifts.put("cardHolder1", shift);
    shifts.put("cardHolder2", shift);

    ShiftsDesk shiftsDesc = new ShiftsDesk() {

      @Override
      public Map<String, Shift> getShifts(Date date) throws DaoException, ContextException {
        return shifts;
      }

      @Override
      public List<AttendanceEntry> getAttendanceExceptions(Cardholder holder) throws ContextException {
        return new ArrayList<AttendanceEntry>();
      }

    };
    return shiftsDesc;
  }

  /**
   * Single-day activity report for TODAY, rebuilt after each change to cardholder1's event list.
   */
  @Test
  public void testDailyActivityReport() throws ContextException, DaoException {
    ConfiguredEventGenerator generator = new ConfiguredEventGenerator();
    generator.setDevice("dev");
    generator.setShiftEntry(defaultShiftEntry);

    Date day = AttendanceEventHelper.cutDay(TestCardholders.TODAY, tempCalendar);
    Map<Long, List<Event>> events = new LinkedHashMap<Long, List<Event>>();
    // Only card "123" gets events; "345" has none and must be reported absent.
    List<Event> list = new ArrayList<Event>();
    // missing: out
    list.add(generator.generateEvent("123", "9:9:9:9", "in"));
    list.add(generator.generateEvent("123", "13:0:0:0", "out"));
    // Short lunch
    list.add(generator.generateEvent("123", "13:39:0:0", "in"));
    events.put(day.getTime(), list);

    ShiftsDesk shiftsDesc = createShiftsDesc();

    Calendar calendar = new GregorianCalendar();
    calendar.setTime(TestCardholders.TODAY);
    int workFinish = generator.getShiftEntry().getWorkFinishHour();
    calendar.set(Calendar.HOUR_OF_DAY, (workFinish) / 60);
    // By default 0 minutes
    calendar.set(Calendar.MINUTE, (workFinish % 60) + 1);
    Date endDate = calendar.getTime();

    // Record 0 is cardholder1 ("123") and record 1 is cardholder2.
    DataTable dt = AttendanceEventHelper.createDailyActivityReportData(TestCardholders.TODAY, endDate, events, cardholders,
                    shiftsDesc);
    DataRecord record1 = dt.getRecord(0);
    // Absent
    DataRecord record2 = dt.getRecord(1);
    String comments2 = record2.getString("comments");
    assertTrue(comments2.contains(AttendanceEventHelper.ABSENT_COMMENT));
    // Lunch is the gap from the 13:00 out to the 13:39 in, 39 minutes, which also gives the
    // short-lunch comment; the final in with no out gives missing-out.
    assertTrue(record1.getInt("lunchTime") == 39);
    String comments1 = record1.getString("comments");
    assertTrue(comments1.contains(AttendanceEventHelper.MISSING_OUT));
    assertTrue(comments1.contains(AttendanceEventHelper.SHORT_LUNCH_COMMENT));

    // The list becomes in 9:17, out 13:00, in 14:17, out 17:43; time strings are
    // hour:minute:second:millisecond.
    list.set(0, generator.generateEvent("123", "9:17:9:9", "in"));
    list.set(2, generator.generateEvent("123", "14:17:14:14", "in"));
    list.add(generator.generateEvent("123", "17:43:0:0", "out"));
    dt = AttendanceEventHelper.createDailyActivityReportData(TestCardholders.TODAY, endDate, events, cardholders, shiftsDesc);
    record1 = dt.getRecord(0);
    comments1 = record1.getString("comments");
    // Lunch now spans 13:00 to 14:17, 77 minutes, and is flagged long.
    assertTrue(comments1.contains(AttendanceEventHelper.LONG_LUNCH_COMMENT));
    assertEquals(SHIFT_DESCRIPTION, record1.getString("shift"));
    // The pairs 9:17–13:00 (223 minutes) and 14:17–17:43 (206 minutes) add up to the asserted 429,
    // with seconds not counted.
    assertTrue(record1.getInt("workTime") == 429);
    
    // 557 = 9*60+17, the first in; the out is 17*60+43 = 1063.
    assertTrue(compareMinutes(record1.getDate("inTime"), 557));
    assertTrue(compareMinutes(record1.getDate("outTime"), 17 * 60 + 43));

    // After these edits the list reads in 8:30, out 13:00, in 14:17, out 15:03, in 15:14, out
    // 18:29, out 18:30. The set(6) replaces the 17:43 out, which add(5) had shifted to index 6.
    list.add(3, generator.generateEvent("123", "15:03:0:0", "out"));
    list.add(4, generator.generateEvent("123", "15:14:0:0", "in"));
    list.set(0, generator.generateEvent("123", "8:30:0:0", "in"));
    list.add(5, generator.generateEvent("123", "18:29:0:0", "out"));
    list.set(6, generator.generateEvent("123", "18:30:0:0", "out"));
    dt = AttendanceEventHelper.createDailyActivityReportData(TestCardholders.TODAY, endDate, events, cardholders, shiftsDesc);
    record1 = dt.getRecord(0);
    // Break is the 15:03–15:14 gap, 11 minutes; the two outs in a row give the missing-in comment.
    assertTrue(record1.getInt("breakTime") == 11);
    // Without in event
    comments1 = record1.getString("comments");
    assertTrue(comments1.contains(AttendanceEventHelper.MISSING_IN));
        
    // The day is not finished
    calendar.set(Calendar.HOUR_OF_DAY, (workFinish) / 60);
    // Rolls back to one minute before the finish, as in testAttendanceReport.
    calendar.set(Calendar.MINUTE, (workFinish % 60) - 1);
    endDate = calendar.getTime();
    dt = AttendanceEventHelper.createDailyActivityReportData(TestCardholders.TODAY, endDate, events, cardholders, shiftsDesc);
    // With the day unfinished, every field that depends on the day's end is null and only inTime
    // is filled.
    assertNull(dt.getRecord(0).getValue("lunchOut"));
    assertNull(dt.getRecord(0).getValue("lunchIn"));
    assertNull(dt.getRecord(0).getValue("lunchTime"));
    assertNull(dt.getRecord(0).getValue("outTime"));
    assertNull(dt.getRecord(0).getValue("inOutDiff"));
    assertNull(dt.getRecord(0).getValue("workTime"));
    assertNull(dt.getRecord(0).getValue("breakTime"));
    assertNull(dt.getRecord(0).getValue("totalOT"));
    assertNotNull(dt.getRecord(0).getValue("inTime"));
    assertTrue(dt.getRecord(0).getString("comments").contains(AttendanceEventHelper.DAY_NOT_FINISHED_COMMENT));
  }
    
  // Check if date corresponds to the given time of day in minutes
  private boolean compareMinutes(Date date, int minutes) {
    // Overwrites the time of the shared tempCalendar.
    tempCalendar.setTime(date);
    // Minutes since midnight of the given date, compared with the expected value.
    int calculated = AttendanceEventHelper.getDateTimeInMinutes(tempCalendar);
    
    if (calculated == minutes) {
      return true;
    }
    
    return false;
  }
  
  @Test
  public void testDailyUtilizationReport() throws ContextException, DaoException {
    ConfiguredEventGenerator generator = new ConfiguredEventGenerator();
    generator.setDevice("dev");
    generator.setShiftEntry(defaultShiftEntry);

    // Keyed by cardholder path instead of by day; "cardHolder2" gets no entry.
    Map<String, List<Event>> events = new LinkedHashMap<String, List<Event>>();
    List<Event> list = new ArrayList<Event>();
    list.add(generator.generateEvent("123", "8:30:0:0", "in")); //510
    list.add(generator.generateEvent("123", "18:30:0:0", "out")); //1110
    events.put("cardHolder1", list);
    
    ShiftsDesk shiftsDesc = createShiftsDesc();

    Calendar calendar = new GregorianCalendar();
    calendar.setTime(TestCardholders.TODAY);
    int workFinish = generator.getShiftEntry().getWorkFinishHour();
    calendar.set(Calendar.HOUR_OF_DAY, (workFinish) / 60);
    // By default 0 minutes
    calendar.set(Calendar.MINUTE, (workFinish % 60) + 1);
    Date reportDate = calendar.getTime();

    // One record per cardholder for the report day.
    DataTable dt = AttendanceEventHelper.createDailyUtilizationReportData(reportDate, events, cardholders, shiftsDesc);
    assertEquals(2, dt.getRecordCount().intValue());
    assertTrue(dt.rec().getInt("scheduledVsActual") == 0);
    assertTrue(dt.getRecord(1).getString("comments").contains(AttendanceEventHelper.ABSENT_COMMENT));
    // The absent cardholder scores -480, while 8:30–18:30 scores 0 for the first record as long as
    // otAfterEnd is unset.
    assertTrue(dt.getRecord(1).getInt("scheduledVsActual") == -480);
    
    list.set(0, generator.generateEvent("123", "8:00:0:0", "in"));
    // With an 8:00 in and otAfterEnd set, the first record is expected to move to 30.
    shift.setOtAfterEnd(true);
    dt = AttendanceEventHelper.createDailyUtilizationReportData(reportDate, events, cardholders, shiftsDesc);
    assertTrue(dt.rec().getInt("scheduledVsActual") == 30);
    // The day is not finished
    calendar.set(Calendar.MINUTE, (workFinish % 60) - 1);
    reportDate = calendar.getTime();
    
    dt = AttendanceEventHelper.createDailyUtilizationReportData(reportDate, events, cardholders, shiftsDesc);
    assertNull(dt.getRecord(0).getValue("scheduledVsActual"));
    assertTrue(dt.getRecord(0).getString("comments").contains(AttendanceEventHelper.DAY_NOT_FINISHED_COMMENT));
  }

  @Test
  public void testScheduleField() throws ContextException, DaoException {
    // getShiftEntryHour encodes hour and minute; createScheduleField prints "h.mm - h.mm" with no
    // leading zero on the hour and two-digit minutes.
    DayShiftEntry dse = new DayShiftEntry();
    dse.setWorkBeginHour(AttendanceEventHelper.getShiftEntryHour(9, 0));
    dse.setWorkFinishHour(AttendanceEventHelper.getShiftEntryHour(18, 0));
    String val = AttendanceEventHelper.createScheduleField(dse);
    assertEquals("9.00 - 18.00", val);
    
    dse.setWorkBeginHour(AttendanceEventHelper.getShiftEntryHour(11, 34));
    dse.setWorkFinishHour(AttendanceEventHelper.getShiftEntryHour(19, 56));
    val = AttendanceEventHelper.createScheduleField(dse);
    assertEquals("11.34 - 19.56", val);
  }
  
  @Test
  public void testAddInOutWithDifferenceFields() throws ContextException, DaoException {
    ConfiguredEventGenerator generator = new ConfiguredEventGenerator();
    generator.setDevice("dev");
    generator.setShiftEntry(defaultShiftEntry);

    List<Event> events = new ArrayList<Event>();
    // parseTime resolves against tempCalendar; the random events fall between 8:51:12 and
    // 18:02:29.
    Date startDate = new Date(AttendanceEventGenerator.parseTime(tempCalendar, "8:51:12:456"));
    Date endDate = new Date(AttendanceEventGenerator.parseTime(tempCalendar, "18:2:29:12"));
    AttendanceEventGenerator.generateChaoticEventSequence("123", generator, events, 6, startDate, endDate);
    // With an 8:30 first in and an 18:30 last out appended, first in to last out is 600 minutes.
    events.set(0, generator.generateEvent("123", "8:30:0:0", "in"));
    events.add(generator.generateEvent("123", "18:30:0:0", "out"));
        
    Set<String> comments = new HashSet<String>();
    // Built on the daily activity format; the same record is reused by the later calls.
    DataRecord dr = new DataRecord(AttendanceEventHelper.FOFT_DAILY_ACTIVITY_DATA);
    AttendanceEventHelper.addInOutWithDifferenceFields(events, defaultShiftEntry, comments, dr, tempCalendar);
    assertTrue(dr.getInt("inOutDiff") == 600);
    assertTrue(comments.contains(AttendanceEventHelper.EARLY_IN_COMMENT));
    assertTrue(comments.contains(AttendanceEventHelper.LATE_OUT_COMMENT));
    
    comments.clear();
    // An in at 9:07 must not be flagged late, while 9:17 below is, so the lateness threshold lies
    // between them.
    events.set(0, generator.generateEvent("123", "9:7:8:9", "in"));
    AttendanceEventHelper.addInOutWithDifferenceFields(events, defaultShiftEntry, comments, dr, tempCalendar);
    assertFalse(comments.contains(AttendanceEventHelper.LATE_IN_COMMENT));

    comments.clear();
    // Check late in
    events.clear();
    // A 9:17 in and a 17:43 out give both late-in and early-out.
    events.add(generator.generateEvent("123", "9:17:9:9", "in"));
    events.add(generator.generateEvent("123", "17:43:0:0", "out"));
    AttendanceEventHelper.addInOutWithDifferenceFields(events, defaultShiftEntry, comments, dr, tempCalendar);
    assertTrue(comments.contains(AttendanceEventHelper.LATE_IN_COMMENT));
    assertTrue(comments.contains(AttendanceEventHelper.EARLY_OUT_COMMENT));
  }
  
  
  @Test
  public void testTimecardReport() throws ContextException, DaoException {
    ConfiguredEventGenerator generator = new ConfiguredEventGenerator();
    generator.setDevice("dev");
    generator.setShiftEntry(defaultShiftEntry);
    Map<String, List<Event>> events = new LinkedHashMap<String, List<Event>>();
    List<Event> list = new ArrayList<Event>();
    
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(TestCardholders.TODAY);
    int workFinish = generator.getShiftEntry().getWorkFinishHour();
    calendar.set(Calendar.HOUR_OF_DAY, (workFinish) / 60);
    // By default 0 minutes -1
    calendar.set(Calendar.MINUTE, (workFinish % 60) - 1);
    // One minute before the finish on TODAY, so the last day is unfinished.
    Date endDate = calendar.getTime();
    Date twoDaysAgo = new Date(endDate.getTime() - 2 * 24 * 3600 * 1000L);
    
    for (int i = 0; i < 3; i++) {
      // Each generated window runs from that same time of day for 24 hours minus 1 ms.
      Date startDate = new Date(endDate.getTime() - (2 - i) * 24 * 3600 * 1000L);
      Date endDate1 = new Date(startDate.getTime() + 24 * 3600 * 1000L - 1L);
      AttendanceEventHelper.prepareDates(startDate, endDate1);
      // Cardholder 1
      AttendanceEventGenerator.generateChaoticEventSequence("123", generator, list, 6, startDate, endDate1);
    }
    // The same list object is put under both keys, so after the second loop each entry holds the
    // events of both card ids.
    events.put("cardHolder1", list);
    
    for (int i = 0; i < 3; i++) {
      Date startDate = new Date(endDate.getTime() - (2 - i) * 24 * 3600 * 1000L);
      Date endDate1 = new Date(startDate.getTime() + 24 * 3600 * 1000L - 1L);
      AttendanceEventHelper.prepareDates(startDate, endDate1);
      // Cardholder 2
      AttendanceEventGenerator.generateChaoticEventSequence("345", generator, list, 6, startDate, endDate1);
    }
    events.put("cardHolder2", list);
    
    ShiftsDesk shiftsDesk = createShiftsDesc();
    // Expects three records per cardholder, with cardholder1's records first.
    DataTable dt = AttendanceEventHelper.createTimecardReportData(twoDaysAgo, endDate, events, cardholders, shiftsDesk);
    int expectedDays = 3;
    
    assertEquals(expectedDays * 2, dt.getRecordCount().intValue());   
    for (int i = 0; i < expectedDays * 2; i++) {
      DataRecord record = dt.getRecord(i);
      if (i > expectedDays - 1) {
        assertEquals("345", record.getString("id"));
      } else {
        assertEquals("123", record.getString("id"));
      }
    }
    
    for (int i = 0; i < dt.getRecordCount(); i++) {
      // (i+1)%3 != 0 skips indices 2 and 5, each cardholder's unfinished last day; for example i=2
      // gives 3%3 = 0.
      if ((i + 1) % expectedDays != 0) {
        assertTrue(dt.getRecord(i).getInt("inOutDiff") > 0);
        assertFalse(dt.getRecord(i).getString("comments").contains(AttendanceEventHelper.ABSENT_COMMENT));
      }
    }
    // Check that last totals aren't displayed before day is finished
    // lunchOut, lunchIn, lunchTime, outTime, inOutDiff, workTime, breakTime, inOutDiff
    assertNull(dt.getRecord(expectedDays * 2 - 1).getValue("lunchOut"));
    // Index 5 is cardholder2's last day, the final record.
    assertNull(dt.getRecord(expectedDays * 2 - 1).getValue("lunchIn"));
    assertNull(dt.getRecord(expectedDays * 2 - 1).getValue("lunchTime"));
    assertNull(dt.getRecord(expectedDays * 2 - 1).getValue("outTime"));
    assertNull(dt.getRecord(expectedDays * 2 - 1).getValue("inOutDiff"));
    assertNull(dt.getRecord(expectedDays * 2 - 1).getValue("workTime"));
    assertNull(dt.getRecord(expectedDays * 2 - 1).getValue("breakTime"));
    assertNull(dt.getRecord(expectedDays * 2 - 1).getValue("inOutDiff"));
    assertTrue(dt.getRecord(expectedDays * 2 - 1).getString("comments").contains(AttendanceEventHelper.DAY_NOT_FINISHED_COMMENT));
  }
  
  
  private int checkFor30October2011(Date date, int days) {
    Calendar calendar = new GregorianCalendar();
    calendar.set(Calendar.YEAR, 2011);
    calendar.set(Calendar.MONTH, Calendar.OCTOBER);
    calendar.set(Calendar.DAY_OF_MONTH, 30);
    Date oct302011 = AttendanceEventHelper.cutDay(calendar.getTime(), calendar);
    if (date.getTime() <= oct302011.getTime()) {
      return days + 1;
    }
    return days;
  }
}
