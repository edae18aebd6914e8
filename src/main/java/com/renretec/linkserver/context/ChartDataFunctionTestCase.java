/*
 * Supplies fixed history for chartData tests: event instances, variable change events and
 * statistics samples, all dated two days back. A subclass's prepare methods call the
 * package-private helpers, build series records with prepareRecord and prepareParameters, and
 * check results with the doTest methods. Those methods call the utilities context's chartData
 * function and read each result record's data table as one series of points. The server runs from
 * setUp until the finally block of runBare, after the subclass's own cleanup.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.dao.EventDao;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.common.widget.chart.util.ChartHelper;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.DevicesContext;
import com.renretec.linkserver.statistics.ChannelProperties;
import com.renretec.linkserver.statistics.Statistics;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;

/**
 * Base of the tests of the utilities context's chartData function over virtual devices of the
 * admin's devices context. Subclasses create their devices in setUp and delete them in tearDown
 * after calling super.tearDown(), so the server stops only after that (runBare).
 */
public abstract class ChartDataFunctionTestCase extends ServerTestCase
{
  /**
   * Noon two days back: the histories start there, so they lie in the past and the two hours they
   * span stay within one day.
   */
  public static final Date SOME_DAY_AGO = DateUtils.addHours(DateUtils.truncate(DateUtils.addDays(new Date(), -2), Calendar.DAY_OF_MONTH), 12);
  
  /**
   * Shared with subclasses in the package, whose expected counts derive from it, e.g. 60 events,
   * or 30 changes per hour.
   */
  static final int EVENT_COUNT = 60;
  
  /**
   * Milliseconds passed as the timeout of every wait for an event definition or a device sync.
   */
  private static final int DEFINITION_TIMEOUT = 3000;
  /**
   * Milliseconds between checks while waiting for an event definition.
   */
  private static final int WAIT_PERIOD = 50;
  /**
   * Tolerance used when comparing float point values.
   */
  private static final float PRECISION = 0.00001f;
  
  /**
   * Parallel arrays: row j of the table's present value gets ROW_STRINGS[j] and ROW_INTS[j], e.g.
   * B with 333.
   */
  private static final String[] ROW_STRINGS = { "A", "B", "C" };
  private static final int[] ROW_INTS = { 222, 333, 777 };
  
  protected DevicesContext devicesContext;
  
  public ChartDataFunctionTestCase()
  {
    super(SetupType.NORMAL);
  }
  
  @Override
  protected void setUp() throws Exception
  {
    super.setUp();
    
    devicesContext = (DevicesContext) getContextManager().get(ContextUtils.devicesContextPath(DEFAULT_OWNER), getCallerController());
  }
  
  /**
   * Leaves the server running for the subclass's own cleanup that follows it.
   */
  @Override
  protected void tearDown() throws Exception
  {
  }
  
  @Override
  public void runBare() throws Throwable
  {
    try
    {
      // super.runBare runs the test with its setUp and tearDown; the finally block then stops the
      // server even when any of them throws.
      super.runBare();
    }
    finally
    {
      stopServer();
    }
  }
  
  abstract void prepareEvents() throws Exception;
  
  abstract void prepareVariableHistory() throws Exception;
  
  /**
   * Posts 60 instances of the event, one a minute from SOME_DAY_AGO. Their "string" is the index,
   * except for the first one, which no number can be read from; their "int" is the index plus one.
   */
  void prepareEvents(DefaultDeviceContext device, String eventName) throws Exception
  {
    // The definition may not exist right after the device is created, so it is polled for.
    EventDefinition ed = waitForEventDefinition(device, eventName);
    
    EventDao eventDao = Server.getDaoFactory().getEventDao();
    
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(SOME_DAY_AGO);
    
    for (int i = 0; i < EVENT_COUNT; i++)
    {
      DataTable data = new SimpleDataTable(ed.getFormat());
      DataRecord rec = data.addRecord();
      // Example values: event 0 has string non digital value and int 1, and event 59 has string 59
      // and int 60. The ints sum to 1830 and the readable strings, 1 to 59, to 1770.
      rec.setValue("string", i != 0 ? Integer.toString(i) : "non digital value");
      rec.setValue("int", i + 1);
      
      Event event = new Event(device.getPath(), ed.getName(), ed.getLevel(), data, Math.round(Math.random() * Long.MAX_VALUE));
      // The creation time is set explicitly so the event takes its place in the history, e.g.
      // event 15 at 12:15 two days back, rather than the posting time.
      event.setCreationtime(calendar.getTime());
      eventDao.postEvent(ed, event);
      
      calendar.add(Calendar.MINUTE, 1);
    }
  }
  
  /**
   * Sets the device's "table" to three rows (A, B, C) and posts 60 changes of it, two minutes
   * apart from the hour of SOME_DAY_AGO: change i holds three rows of int i, so the first hour
   * holds 0..29 and the second 30..59. The event name tells the device is synchronized.
   */
  void prepareVariableHistory(DefaultDeviceContext device, String eventName) throws Exception
  {
    waitForEventDefinition(device, eventName);
    // a sync still queued after the device's creation would rewrite the table set below
    waitForSync(device, DEFINITION_TIMEOUT);
    
    EventDao eventDao = Server.getDaoFactory().getEventDao();
    // The history is always written as change events, whatever event name was waited for.
    EventDefinition ed = device.getEventDefinition("change", getCallerController());
    
    Calendar calendar = new GregorianCalendar();
    // SOME_DAY_AGO already falls on the hour, so truncating changes nothing; the history runs from
    // 12:00 to 13:58.
    calendar.setTime(DateUtils.truncate(SOME_DAY_AGO, Calendar.HOUR_OF_DAY));
    
    TableFormat format = device.getVariable("table", getCallerController()).getFormat();
    
    DataTable presentValue = new SimpleDataTable(format);
    for (int i = 0; i < ROW_STRINGS.length; i++)
    {
      DataRecord rec = presentValue.addRecord();
      rec.setValue("string", ROW_STRINGS[i]);
      rec.setValue("int", ROW_INTS[i]);
    }
    // The present value is set before the history is posted; it holds the strings A, B and C,
    // which the change events leave unset.
    device.setVariable("table", getCallerController(), presentValue);
    
    for (int i = 0; i < EVENT_COUNT; i++)
    {
      DataTable data = new SimpleDataTable(ed.getFormat());
      DataRecord rec = data.addRecord();
      rec.setValue("variable", "table");
      
      DataTable value = new SimpleDataTable(format);
      for (int j = 0; j < ROW_STRINGS.length; j++)
      {
        // Only int is set, so every row of change i carries i, e.g. change 30 holds three rows of
        // 30.
        value.addRecord().setValue("int", i);
      }
      rec.setValue("value", value);
      
      Event event = new Event(device.getPath(), ed.getName(), ed.getLevel(), data, Math.round(Math.random() * Long.MAX_VALUE));
      event.setCreationtime(calendar.getTime());
      eventDao.postEvent(ed, event);
      
      // Two minutes apart: change 29 falls at 12:58 and change 30 at 13:00.
      calendar.add(Calendar.MINUTE, 2);
    }
  }
  
  /**
   * Adds a statistics channel of the device's "table" (in memory, of the type if given, a gauge
   * otherwise) and feeds it 60 samples of key "string", one a minute from the calendar's time:
   * sample i is i in the first half and 60 - i in the second. The calendar ends a minute after
   * the last sample. A sync of the device writes its "table" into the channel at the present
   * time, after which older samples are refused, so the device's syncs are waited out first.
   */
  protected void createChannel(String customType, Calendar calendar, String channelName, DefaultDeviceContext device)
  {
    waitForSync(device, DEFINITION_TIMEOUT);
    
    ChannelProperties props = new ChannelProperties();
    // Each sample the channel takes from the table is its int field.
    props.setExpression("{int}");
    props.setStorage(ChannelProperties.MEMORY_STORAGE);
    props.setTotal(true);
    if (customType != null)
    {
      props.setType(customType);
    }
    
    device.getContextStatistics().addStatisticsChannel(channelName, "table", props);
    // Fetched back by name, so the samples go into the channel just registered.
    Statistics statistics = device.getContextStatistics().getStatisticsChannel(channelName);
    
    for (int i = 0; i < EVENT_COUNT; i++)
    {
      Map<String, Number> samples = new LinkedHashMap<String, Number>();
      // Samples rise from 0 to 29, peak at 30 when i is 30, then fall to 1 when i is 59; they sum
      // to 900.
      samples.put("string", i < EVENT_COUNT / 2 ? i : EVENT_COUNT - i);
      statistics.update(samples, calendar.getTime());
      calendar.add(Calendar.MINUTE, 1);
    }
  }
  
  /**
   * A chartData series of the entity (type 1 for a variable, 4 for an event) of the device; the
   * caller sets its expression and the rest.
   */
  protected DataRecord prepareRecord(String series, DefaultDeviceContext device, String entity, int type)
  {
    // The record uses the chartData input format, so it can go into the table that
    // prepareParameters builds.
    DataRecord rec = new DataRecord(ChartHelper.FIFT_CHART_DATA);
    rec.setValue("series", series);
    rec.setValue("context", device.getPath());
    rec.setValue("entity", entity);
    rec.setValue("type", type);
    return rec;
  }
  
  /**
   * The chartData input holding these very records, so later changes of them show in later calls.
   */
  protected DataTable prepareParameters(DataRecord... records)
  {
    DataTable params = new SimpleDataTable(ChartHelper.FIFT_CHART_DATA);
    for (DataRecord rec : records)
    {
      params.addRecord(rec);
    }
    return params;
  }
  
  /**
   * Calls chartData and checks the number of points of each of the first numSeries series; a null
   * count stands for a series without points.
   */
  protected DataTable doTestRecordCount(DataTable params, int numSeries, Integer[] counts) throws Exception
  {
    DataTable result = callChartData(params);
    
    for (int i = 0; i < numSeries; i++)
    {
      // counts needs at least numSeries entries; e.g. counts {60, null} with numSeries 2 expects
      // 60 points in series 0 and none in series 1.
      assertEquals("Points of series " + i, counts[i] != null ? counts[i].intValue() : 0, seriesData(result, i).getRecordCount().intValue());
    }
    
    return result;
  }
  
  protected void doTestRecordCountAndValueAtGivenIndex(DataTable params, int numSeries, Integer[] counts, int index, Float[] values) throws Exception
  {
    DataTable result = doTestRecordCount(params, numSeries, counts);
    
    for (int i = 0; i < numSeries; i++)
    {
      // A null value skips the value check for that series, but its count has already been
      // checked.
      if (values[i] != null)
      {
        assertEquals("Value " + index + " of series " + i, values[i], valueAt(seriesData(result, i), index), PRECISION);
      }
    }
  }
  
  protected void doTestValueAtGivenIndex(DataTable params, int numSeries, int index, Float[] values) throws Exception
  {
    DataTable result = callChartData(params);
    
    for (int i = 0; i < numSeries; i++)
    {
      // Every one of the first numSeries series is checked, so values must hold an entry for each.
      assertEquals("Value " + index + " of series " + i, values[i], valueAt(seriesData(result, i), index), PRECISION);
    }
  }
  
  /**
   * The second point of each series minus its first.
   */
  protected void doTestDifference(DataTable params, int numSeries, Float[] differences) throws Exception
  {
    DataTable result = callChartData(params);
    
    for (int i = 0; i < numSeries; i++)
    {
      DataTable data = seriesData(result, i);
      // valueAt asserts that both points exist, so a series with fewer than two points fails; e.g.
      // points 3.0 and 5.5 give 2.5.
      assertEquals("Difference in series " + i, differences[i], valueAt(data, 1) - valueAt(data, 0), PRECISION);
    }
  }
  
  protected void doTestSum(DataTable params, int numSeries, Float[] sums) throws Exception
  {
    DataTable result = callChartData(params);
    
    for (int i = 0; i < numSeries; i++)
    {
      DataTable data = seriesData(result, i);
      float sum = 0;
      // Adds every point of the series as a float, e.g. points 1, 2 and 3 give 6; an empty series
      // sums to 0.
      for (int j = 0; j < data.getRecordCount(); j++)
      {
        sum += valueAt(data, j);
      }
      assertEquals("Sum of series " + i, sums[i], sum, PRECISION);
    }
  }
  
  /**
   * The number of series chartData gives, propagated ones included.
   */
  protected void doTestSubseries(DataTable params, int count) throws Exception
  {
    // chartData returns one record per series, so the record count is the series count.
    assertEquals(count, callChartData(params).getRecordCount().intValue());
  }
  
  private DataTable callChartData(DataTable params) throws Exception
  {
    ServerContext utilities = getContextManager().get(ContextUtils.createName(Data.UTILITIES_CONTEXT), getCallerController());
    return utilities.callFunction(UtilitiesContext.F_CHART_DATA, getCallerController(), params);
  }
  
  private static DataTable seriesData(DataTable result, int series)
  {
    assertTrue("No series " + series + " in the result", series < result.getRecordCount());
    // Each result record holds one series, with its points in the nested data table.
    return result.getRecord(series).getDataTable("data");
  }
  
  /**
   * A point's value, floating or whole; fails for a point without one.
   */
  private static float valueAt(DataTable data, int index)
  {
    assertTrue("No point " + index + " in the series", index < data.getRecordCount());
    DataRecord rec = data.getRecord(index);
    // The float field is used first; the long field is read only when the float is null.
    Number value = rec.getFloat("float") != null ? rec.getFloat("float") : rec.getLong("long");
    assertNotNull("No value at point " + index, value);
    return value.floatValue();
  }
  
  private EventDefinition waitForEventDefinition(final DefaultDeviceContext device, final String eventName)
  {
    TestUtils.wait(DEFINITION_TIMEOUT, WAIT_PERIOD, "No event '" + eventName + "' in " + device.getPath(), new Condition()
    {
      @Override
      public boolean check()
      {
        return device.getEventDefinition(eventName, getCallerController()) != null;
      }
    });
    
    // Read again after the wait because the condition only reports that the definition is present.
    return device.getEventDefinition(eventName, getCallerController());
  }
}
