/*
 * Integration tests for the utilities context's "chartData" function over three data sources:
 * "event1" events, the stored "change" history of the "table" variable, and statistics channels.
 * setUp creates a virtual device. Each test fills data through prepareEvents,
 * prepareVariableHistory or createChannel, and builds one parameter record in the
 * ChartHelper.FIFT_CHART_DATA format. The test changes fields of that record in place between
 * calls and reads the series from the "data" table of the result's first record. tearDown deletes
 * the device so the next test can recreate it under the same name.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.aggregate.common.widget.chart.util.ChartHelper;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.dao.DaoException;
import com.renretec.linkserver.dao.EventDao;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.spc.Statistics;
import com.renretec.linkserver.spc.StatisticsChannelProperties;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.rrd4j.DsType;

public class TestChartDataFunction extends ServerTestCase {
  private static final String C_STRING = "C";
  private static final String B_STRING = "B";
  private static final String A_STRING = "A";
  private static final String EVENT1_NAME = "event1";
  private static final String SERIES = "series1";  
  private static final String DEVICE = "testDevice";
  private static final String GAUGE_CHANNEL = "gaugeChannel";
  private static final String COUNTER_CHANNEL = "counterChannel";
  /**
   * Number of events, history entries and statistics updates that each fill creates.
   */
  private static final int EVENT_COUNT = 60;

  /**
   * Set once when the class loads, to 24 hours before that moment; both event fills start from it.
   */
  public static final Date YESTERDAY = new Date(new Date().getTime() - 24 * 3600 * 1000);

  private DefaultDeviceContext deviceContext;

  public TestChartDataFunction() throws Exception {
    super(SetupType.NORMAL);
  }

  @Override
  @Before
  public void setUp() throws Exception {
    super.setUp();
    getServer();
    deviceContext =
        LinkServer.getDeviceManager().create("admin", DEVICE, DEVICE,
            "com.renretec.linkserver.plugin.device.virtual");
  }

  /**
   * Posts 60 "event1" events starting at YESTERDAY, one millisecond apart, after waiting for the
   * event definition to appear; field 0 holds a string and field 1 an int.
   */
  private void prepareEvents() throws DaoException {
    Condition cond = new Condition() {
      @Override
      public boolean check() {
        if (deviceContext.getEventDefinition(EVENT1_NAME, getCaller()) != null)
          return true;
        return false;
      }
    };
    // Fails the test unless the "event1" definition appears while TestUtils.wait polls the
    // condition.
    if (!TestUtils.wait(1000, 100, cond))
      fail("Failed to get event definition " + EVENT1_NAME);

    getServer();
    EventDao eventDao = LinkServer.getDaoFactory().getEventDao();

    EventDefinition ed = deviceContext.getEventDefinition(EVENT1_NAME, getCaller());
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(YESTERDAY);

    // posting 60 events(string value = 'non digital value',1,2,...,59; int value = 1,2,...,60)
    for (int i = 0; i < EVENT_COUNT; i++) {
      DataTable data = new DataTable(ed.getFormat());
      DataRecord rec = data.addRecord();
      if (i != 0) {
        rec.setValue(0, Integer.toString(i));
      } else {
        rec.setValue(0, "non digital value");
      }
      // Field 1 runs 1..60, so every event has a numeric int value, unlike field 0 of event 0.
      rec.setValue(1, (i + 1));

      long id = Math.round(Math.random() * Long.MAX_VALUE);
      Event event = new Event(deviceContext.getPath(), ed.getName(), ed.getLevel(), data, id);
      event.setCreationtime(calendar.getTime());

      // setting posting event time interval
      eventDao.postEvent(event, ed);
      // All 60 timestamps lie within 59 ms after YESTERDAY.
      calendar.setTimeInMillis(calendar.getTimeInMillis() + 1);

    }
  }

  /**
   * Sets a three-record present value for "table", then posts 60 "change" events two minutes apart
   * from the top of YESTERDAY's hour; with withMissingRecords the first ten stored values are
   * empty tables.
   */
  private void prepareVariableHistory(boolean withMissingRecords) throws DaoException, ContextException {
    Condition cond = new Condition() {
      @Override
      public boolean check() {
        if (deviceContext.getEventDefinition(EVENT1_NAME, getCaller()) != null)
          return true;
        return false;
      }
    };
    // Waits for the "event1" definition before reading the "change" definition and the "table"
    // variable.
    if (!TestUtils.wait(1000, 100, cond))
      fail("Failed to get event definition " + EVENT1_NAME);

    getServer();
    EventDao eventDao = LinkServer.getDaoFactory().getEventDao();

    EventDefinition ed =
        deviceContext.getEventDefinition("change", getCaller());
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(YESTERDAY);
    // let seconds always be 0
    calendar.set(Calendar.MILLISECOND, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MINUTE, 0);

    TableFormat format = deviceContext.getVariable("table", getCaller()).getFormat();

    // The present-value rows carry strings A, B and C with ints 222, 333 and 777; the history
    // values set only column 1.
    DataTable presentValue = new DataTable(format);
    
    DataRecord vr = presentValue.addRecord();
    vr.setValue(0, A_STRING);
    vr.setValue(1, 222);
    vr = presentValue.addRecord();
    vr.setValue(0, B_STRING);
    vr.setValue(1, 333);
    vr = presentValue.addRecord();
    vr.setValue(0, C_STRING);
    vr.setValue(1, 777);
    
    deviceContext.setVariable("table", getCaller(), presentValue);


    // posting 60 events('variable', 'table' of three records with value = 0,1,...,59;
    // the first 10 values are empty if records are missing)
    for (int i = 0; i < EVENT_COUNT; i++) {
      DataTable data = new DataTable(ed.getFormat());
      DataRecord rec = data.addRecord();
      rec.setValue("variable", "table");

      DataTable val = new DataTable(format);
      // Each stored value gets three records all holding i in column 1, except for empty tables
      // when i < 10 and withMissingRecords is true.
      if (i >= 10 || !withMissingRecords) {
        vr = val.addRecord();
        vr.setValue(1, i);
        vr = val.addRecord();
        vr.setValue(1, i);
        vr = val.addRecord();
        vr.setValue(1, i);        
      }  
      rec.setValue("value", val);

      long id = Math.round(Math.random() * Long.MAX_VALUE);
      Event event = new Event(deviceContext.getPath(), ed.getName(), ed.getLevel(), data, id);
      event.setCreationtime(calendar.getTime());

      // setting posting event time interval
      eventDao.postEvent(event, ed);
      // Two-minute steps put events 0..29 at minutes 0..58 of the first hour and events 30..59 in
      // the next hour, the last one 118 minutes after the start.
      calendar.setTimeInMillis(calendar.getTimeInMillis() + 1000 * 60 * 2);

    }
  }

  public void testEventChartData() throws ContextException, DaoException {
    prepareEvents();

    getServer();
    ServerContext utilsCtx =
        (ServerContext) LinkServer.getContextManager().get(
            ContextUtils.createName("utilities"), getCaller());

    DataTable params = new DataTable(ChartHelper.FIFT_CHART_DATA);
    DataRecord rec = params.addRecord();
    rec.setValue("series", SERIES);
    rec.setValue("context", deviceContext.getPath());
    rec.setValue("entity", EVENT1_NAME);
    // Type 4 with expression "{str}" plots field 0 of each "event1" event.
    rec.setValue("type", 4);
    rec.setValue("expression", "{str}");

    DataTable result = utilsCtx.callFunction("chartData", getCaller(), params);
    DataTable seriesData = result.rec().getDataTable("data");
    // 59, because of impossibility convert to digital 'non digital value'
    assertEquals(EVENT_COUNT - 1, seriesData.getRecordCount());

    rec.setValue("expression", "{int}");
    result = utilsCtx.callFunction("chartData", getCaller(), params);
    seriesData = result.rec().getDataTable("data");
    // The int field is numeric for all 60 events, so none is dropped.
    assertEquals(EVENT_COUNT, seriesData.getRecordCount());

    // if Date fromDate is very large
    Date date = new Date();
    // All events lie about 24 hours before now, so a fromDate of now leaves an empty series.
    rec.setValue("fromDate", date);
    result = utilsCtx.callFunction("chartData", getCaller(), params);
    seriesData = result.rec().getDataTable("data");
    assertEquals(0, seriesData.getRecordCount());
  }

  /**
   * Checks chart data from statistics channels: a gauge channel plotted with aggregation 0, then a
   * counter channel with aggregation 3 and changeType 1.
   */
  public void testStatisticChartData() throws ContextException, DaoException {
    /*
     * Creates gauge statistics channel. Fills it with 60 updates: update i with
     * value = i (i = 0,1,..29), update i (i = 30,31,..59) with value = 60 - i.
     */
    Calendar calendar = new GregorianCalendar(2221, 1, 1);
    // A null type leaves the channel's default type in place.
    createChannel(null, calendar, GAUGE_CHANNEL);

    getServer();
    ServerContext utilsCtx =
            (ServerContext) LinkServer.getContextManager().get(
                    ContextUtils.createName("utilities"), getCaller());

    DataTable params = new DataTable(ChartHelper.FIFT_CHART_DATA);
    DataRecord rec = params.addRecord();
    rec.setValue("series", SERIES);
    rec.setValue("context", deviceContext.getPath());
    rec.setValue("entity", "table");
    rec.setValue("grouping", 2);
    rec.setValue("expression", "{statistics/gaugeChannel#string}");
    rec.setValue("aggregation", 0);
    rec.setValue("type", 1);

    DataTable result = utilsCtx.callFunction("chartData", getCaller(), params);
    DataTable seriesData = result.rec().getDataTable("data");
    
    assertEquals(EVENT_COUNT, seriesData.getRecordCount());
    
    // The expected 13 is 16 - 3, the difference between two samples in the rising half.
    assertEquals(Float.valueOf(13), Float.valueOf(seriesData.getRecord(16).getFloat("float") - seriesData.getRecord(3).getFloat("float")));

    calendar = new GregorianCalendar(2220, 1 ,1);
    // The counter channel gets the same sample pattern on its own starting calendar.
    createChannel(DsType.COUNTER.toString(), calendar, COUNTER_CHANNEL);
    
    rec.setValue("aggregation", 3);
    rec.setValue("changeType", 1);
    rec.setValue("expression", "{statistics/counterChannel#string}");

    result = utilsCtx.callFunction("chartData", getCaller(), params);
    seriesData = result.rec().getDataTable("data");
    assertEquals(EVENT_COUNT, seriesData.getRecordCount());
    // An RRD4J COUNTER stores a rate per second, so a rise of 1 over a 60-second step gives 1/60
    // at record 20.
    assertEquals(Float.valueOf(1f/60f), seriesData.getRecord(20).getFloat("float"));
  }

  /**
   * Adds a statistics channel on "table" with expression "{int}", storage 2 and total enabled,
   * then feeds 60 updates one minute apart under the key "string": i for i < 30, 60 - i after
   * that. The caller's calendar is advanced in place by the loop.
   */
  private void createChannel(String customType, Calendar calendar, String channelName)
      throws ContextException
  {
    StatisticsChannelProperties props = new StatisticsChannelProperties();
    props.setExpression("{int}");
    props.setStorage(2);
    props.setTotal(true);

    if (customType != null) {
      props.setType(customType);
    }

    deviceContext.getContextStatistics().addStatisticsChannel(channelName, "table", props);
    Statistics channelStatistics = deviceContext.getContextStatistics().getChannelStatistics(channelName);
    for (int i = 0; i < EVENT_COUNT; i++) {
        Map<String, Number> samples = new LinkedHashMap<String, Number>();
        if (i < 30) {
        	samples.put("string", i);
        } else {
        	samples.put("string", (EVENT_COUNT - i));        	
        }
        channelStatistics.update(samples, calendar.getTime());
        calendar.setTimeInMillis(calendar.getTimeInMillis() + 60 * 1000);
    }
  }

  /**
   * Plots the 60-value "table" history (values 0..59) under several groupings and aggregations,
   * then as propagated subseries.
   */
  public void testVariableHistoryChartData() throws ContextException, DaoException {
    prepareVariableHistory(false);

    getServer();
    ServerContext utilsCtx =
        (ServerContext) LinkServer.getContextManager().get(
            ContextUtils.createName("utilities"), getCaller());

    DataTable params = new DataTable(ChartHelper.FIFT_CHART_DATA);
    DataRecord rec = params.addRecord();
    rec.setValue("series", SERIES);
    rec.setValue("context", deviceContext.getPath());
    rec.setValue("entity", "table");
    rec.setValue("type", 1);
    rec.setValue("expression", "{int[0]}*1000");
    DataTable result = utilsCtx.callFunction("chartData", getCaller(), params);
    DataTable seriesData = result.rec().getDataTable("data");
    assertEquals(EVENT_COUNT, seriesData.getRecordCount());
    // Record 1 holds the value of event 1 times 1000: 1 * 1000.
    assertEquals(Float.valueOf(1000), seriesData.getRecord(1).getValue("float"));
    
    rec.setValue("expression", "{int[0]}");
    // The expected numbers below fit a split of the values into the two hours the events span,
    // 0..29 and 30..59.
    rec.setValue("grouping", 3);
    rec.setValue("aggregation", 1);
    result = utilsCtx.callFunction("chartData", getCaller(), params);
    seriesData = result.rec().getDataTable("data");
    float f = seriesData.getRecord(1).getFloat(3) - seriesData.getRecord(0).getFloat(3);
    assertEquals(Float.valueOf(30), Float.valueOf(f));
    
    rec.setValue("aggregation", 3);
    result = utilsCtx.callFunction("chartData", getCaller(), params);
    seriesData = result.rec().getDataTable("data");
    Float sum = Float.valueOf(0);
    for (DataRecord dr : seriesData)
      sum += dr.getFloat(3);
    // Sum of all stored values: 0 + 1 + ... + 59 = 1770.
    Float expected = Float.valueOf(0);
    for (int i = 0; i < EVENT_COUNT; i++) {
      expected += i;
    }
    assertEquals(expected, sum);
    
    rec.setValue("aggregation", 2);
    result = utilsCtx.callFunction("chartData", getCaller(), params);
    seriesData = result.rec().getDataTable("data");
    // EVENT_COUNT / 2 - 1 = 29, the largest value in the first hour.
    assertEquals(Float.valueOf(EVENT_COUNT / 2 - 1), seriesData.getRecord(0).getFloat(3));
    
    rec.setValue("aggregation", 4);
    result = utilsCtx.callFunction("chartData", getCaller(), params);
    seriesData = result.rec().getDataTable("data");
    assertEquals(Float.valueOf(30), seriesData.getRecord(1).getFloat(3));
    
    rec.setValue("aggregation", 5);
    result = utilsCtx.callFunction("chartData", getCaller(), params);
    seriesData = result.rec().getDataTable("data");
    assertEquals(Float.valueOf(29), seriesData.getRecord(0).getFloat(3));
    
    rec.setValue("aggregation", 3);
    // Grouping 4 is expected to give one record holding the full sum, 1770.
    rec.setValue("grouping", 4);
    result = utilsCtx.callFunction("chartData", getCaller(), params);
    seriesData = result.rec().getDataTable("data");
    assertEquals(1, seriesData.getRecordCount());
    assertEquals(expected, seriesData.getRecord(0).getFloat(3));
    
    // With series "{string}" and propagate set, the result is expected to have one record per
    // present-value row, with subseries A, B and C in that order.
    rec.setValue("series", "{string}");
    rec.setValue("propagate", true);
    result = utilsCtx.callFunction("chartData", getCaller(), params);
    assertEquals(3, result.getRecordCount());
    assertEquals(A_STRING, result.getRecord(0).getString("subseries"));
    assertEquals(B_STRING, result.getRecord(1).getString("subseries"));
    assertEquals(C_STRING, result.getRecord(2).getString("subseries"));
  }
  
  /**
   * With the first ten stored values empty, chartData must throw ContextException; returning from
   * the catch passes the test.
   */
  public void testVariableHistoryWithMissingRecords() throws ContextException, DaoException {
    prepareVariableHistory(true);

    getServer();
    ServerContext utilsCtx =
        (ServerContext) LinkServer.getContextManager().get(
            ContextUtils.createName("utilities"), getCaller());

    DataTable params = new DataTable(ChartHelper.FIFT_CHART_DATA);
    DataRecord rec = params.addRecord();
    rec.setValue("series", SERIES);
    rec.setValue("context", deviceContext.getPath());
    rec.setValue("entity", "table");
    rec.setValue("type", 1);
    rec.setValue("expression", "{int[0]}");

    try {
        utilsCtx.callFunction("chartData", getCaller(), params);
    } catch (ContextException e) {
      return;
    }
    fail("ContextException expected after call function");
  }

  @Override
  protected void tearDown() throws Exception {
    // Removes the device created in setUp so each test starts with a fresh one.
    getServer();
    LinkServer.getDeviceManager().delete("admin", DEVICE);
    super.tearDown();
  }
}
