/*
 * Checks chart data when two of three series reference the same device and event: series 1 and 3
 * both use deviceContext1 and "event1", and series 2 uses deviceContext2. Setup, teardown and data
 * preparation create two virtual devices, wait on them and fill each through the base-class hooks.
 * Every test builds three records, wraps them once with prepareParameters, then changes them
 * between checks without rebuilding params. Every expected array gives the repeated series the
 * same value as the others, so the repeated reference must not change its result.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.DeviceManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang.time.DateUtils;
import org.rrd4j.DsType;

public class TestChartDataFunctionWithRepeatedReferences extends ChartDataFunctionTestCase
{
  private static final String EVENT1_NAME = "event1";
  private static final String EVENT2_NAME = "event2";
  private static final String SERIES1 = "series1";
  private static final String SERIES2 = "series2";
  private static final String SERIES3 = "series3";
  /**
   * Three records are built over only two devices, so this counts series records, not devices.
   */
  private static final int NUM_SERIES = 3;
  
  private static final String DEVICE1 = "testDevice1";
  private static final String DEVICE2 = "testDevice2";

  /**
   * Assigned in each setUp and deleted by name in tearDown; deviceContext1 backs two of the three
   * series.
   */
  private DefaultDeviceContext deviceContext1;
  private DefaultDeviceContext deviceContext2;
  
  @Override
  public void setUp() throws Exception
  {
    super.setUp();
    
    DeviceManager dm = new DeviceManager((ContextManager) getContextManager());
    deviceContext1 = (DefaultDeviceContext) dm.create(devicesContext, DEVICE1, DEVICE1, "com.renretec.linkserver.plugin.device.virtual");
    deviceContext2 = (DefaultDeviceContext) dm.create(devicesContext, DEVICE2, DEVICE2, "com.renretec.linkserver.plugin.device.virtual");
    
    waitForStatus(deviceContext1, 3000, 21);
    waitForStatus(deviceContext2, 3000, 21);
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    super.tearDown();
    
    new DeviceManager((ContextManager) getContextManager()).delete(devicesContext, DEVICE1);
    new DeviceManager((ContextManager) getContextManager()).delete(devicesContext, DEVICE2);
    
    getContextManager().getRoot().removeChild("devices");
  }

  @Override
  void prepareEvents() throws Exception
  {
    prepareEvents(deviceContext1, EVENT1_NAME);
    prepareEvents(deviceContext2, EVENT2_NAME);
  }

  @Override
  void prepareVariableHistory() throws Exception
  {
    prepareVariableHistory(deviceContext1, EVENT1_NAME);
    prepareVariableHistory(deviceContext2, EVENT2_NAME);
  }

  /**
   * Channels are created per device, not per series, so series 1 and 3 both read the channel
   * created on deviceContext1.
   */
  private void createChannels(final String customType, final Calendar calendar, final String channelName, final DefaultDeviceContext ... devices) {
    for (final DefaultDeviceContext device : devices) {
      createChannel(customType, calendar, channelName, device);
    }
  }

  public void testEventChartData() throws Exception {
    prepareEvents();
    
    DataRecord rec1 = prepareRecord(SERIES1, deviceContext1, "event1", 4);
    rec1.setValue("expression", "{string}");
    DataRecord rec2 = prepareRecord(SERIES2, deviceContext2, "event2", 4);
    rec2.setValue("expression", "{string}");
    // rec3 repeats the device, event and expression of rec1.
    DataRecord rec3 = prepareRecord(SERIES3, deviceContext1, "event1", 4);
    rec3.setValue("expression", "{string}");

    DataTable params = prepareParameters(rec1, rec2, rec3);
    
    // All three series expect 60 records; the {int} step below keeps that count.
    doTestRecordCount(params, NUM_SERIES, new Integer[]{60, 60, 60});
    
    rec1.setValue("expression", "{int}");
    rec2.setValue("expression", "{int}");
    rec3.setValue("expression", "{int}");

    
    doTestRecordCount(params, NUM_SERIES, new Integer[]{60, 60, 60});
    
    // With fromDate set to the current time, every series, including the repeated one, expects
    // zero records.
    rec1.setValue("fromDate", new Date());
    rec2.setValue("fromDate", new Date());
    rec3.setValue("fromDate", new Date());

    
    doTestRecordCount(params, NUM_SERIES, new Integer[]{0, 0, 0});
  }
  
  public void testStatisticChartData() throws Exception {
    GregorianCalendar calendar = new GregorianCalendar();
    long currentTimeRoundedToMinute = DateUtils.round(new Date(), Calendar.MINUTE).getTime();

    // The current time rounded to the nearest minute, minus 3600000 ms (one hour), gives the gauge
    // history a whole-minute start.
    calendar.setTimeInMillis(currentTimeRoundedToMinute - 3600000L);
    createChannels(null, calendar, "gaugeChannel", deviceContext1, deviceContext2);
    
    DataRecord rec1 = prepareRecord(SERIES1, deviceContext1, "table", 1);
    rec1.setValue("grouping", 2);
    rec1.setValue("expression", "{statistics/gaugeChannel(\"string\")}");
    rec1.setValue("aggregation", 0);
    
    DataRecord rec2 = prepareRecord(SERIES2, deviceContext2, "table", 1);
    rec2.setValue("grouping", 2);
    rec2.setValue("expression", "{statistics/gaugeChannel(\"string\")}");
    rec2.setValue("aggregation", 0);
    
    // rec3 again reads the first device's gauge channel, the same source as rec1.
    DataRecord rec3 = prepareRecord(SERIES3, deviceContext1, "table", 1);
    rec3.setValue("grouping", 2);
    rec3.setValue("expression", "{statistics/gaugeChannel(\"string\")}");
    rec3.setValue("aggregation", 0);

    DataTable params = prepareParameters(rec1, rec2, rec3);
    
    // Each of the three series expects 60 records and 16 at index 16.
    doTestRecordCountAndValueAtGivenIndex(params, NUM_SERIES, new Integer[]{60, 60, 60}, 16, new Float[]{16f, 16f, 16f});
    
    // The counter channel starts one hour before the unrounded current time and is created once on
    // each of the two devices.
    calendar.setTimeInMillis(System.currentTimeMillis() - 3600000L);
    createChannels(DsType.COUNTER.toString(), calendar, "counterChannel", deviceContext1, deviceContext2);
    
    // Grouping 2 remains from the gauge step; aggregation, changeType and expression are switched
    // on all three records.
    rec1.setValue("aggregation", 3);
    rec1.setValue("changeType", 1);
    rec1.setValue("expression", "{statistics/counterChannel(\"string\")}");
    
    rec2.setValue("aggregation", 3);
    rec2.setValue("changeType", 1);
    rec2.setValue("expression", "{statistics/counterChannel(\"string\")}");

    rec3.setValue("aggregation", 3);
    rec3.setValue("changeType", 1);
    rec3.setValue("expression", "{statistics/counterChannel(\"string\")}");
    
    // Every series expects 60 records and 1/60, about 0.0167, at index 20.
    doTestRecordCountAndValueAtGivenIndex(params, NUM_SERIES, new Integer[]{60, 60, 60}, 20, new Float[]{1/(float)60, 1/(float)60, 1/(float)60});
  }
  
  public void testVariableHistoryChartData() throws Exception {
    prepareVariableHistory();
    
    DataRecord rec1 = prepareRecord(SERIES1, deviceContext1, "table", 1);
    rec1.setValue("expression", "{int[0]}*1000");
    
    DataRecord rec2 = prepareRecord(SERIES2, deviceContext2, "table", 1);
    rec2.setValue("expression", "{int[0]}*1000");

    // rec3 duplicates rec1's device and expression for the variable history check.
    DataRecord rec3 = prepareRecord(SERIES3, deviceContext1, "table", 1);
    rec3.setValue("expression", "{int[0]}*1000");

    DataTable params = prepareParameters(rec1, rec2, rec3);
    
    // The ×1000 expression makes the expected 1000 at index 1 correspond to an int of 1, for all
    // three series.
    doTestRecordCountAndValueAtGivenIndex(params, NUM_SERIES, new Integer[]{60, 60, 60}, 1, new Float[]{1000f, 1000f, 1000f});
    
    // The unscaled {int[0]} with grouping 3 is used by all the aggregation checks that follow.
    rec1.setValue("expression", "{int[0]}");
    rec1.setValue("grouping", 3);
    rec1.setValue("aggregation", 1);

    rec2.setValue("expression", "{int[0]}");
    rec2.setValue("grouping", 3);
    rec2.setValue("aggregation", 1);

    rec3.setValue("expression", "{int[0]}");
    rec3.setValue("grouping", 3);
    rec3.setValue("aggregation", 1);

    // Aggregation 1 expects a difference of 30 for each of the three series.
    doTestDifference(params, NUM_SERIES, new Float[]{30f, 30f, 30f});
    
    rec1.setValue("aggregation", 3);
    rec2.setValue("aggregation", 3);
    rec3.setValue("aggregation", 3);
    
    // Sums 0 through 59: 59 × 60 / 2 = 1770, expected for aggregation 3 and later as the single
    // record under grouping 4.
    float expected = 0;
    
    for (int i = 0; i < 60; i++) {
      expected += i;
    }
    
    doTestSum(params, 2, new Float[]{expected,expected,expected});
    
    rec1.setValue("aggregation", 2);
    rec2.setValue("aggregation", 2);
    rec3.setValue("aggregation", 2);

    // Aggregation 2 expects 29 at index 0; aggregation 4 then expects 30 at index 1, and
    // aggregation 5 expects 29 at index 0.
    doTestValueAtGivenIndex(params, NUM_SERIES, 0, new Float[]{29f, 29f, 29f});
    
    rec1.setValue("aggregation", 4);
    rec2.setValue("aggregation", 4);
    rec3.setValue("aggregation", 4);

    doTestValueAtGivenIndex(params, NUM_SERIES, 1, new Float[]{30f, 30f, 30f});
    
    rec1.setValue("aggregation", 5);
    rec2.setValue("aggregation", 5);
    rec3.setValue("aggregation", 5);

    doTestValueAtGivenIndex(params, NUM_SERIES, 0, new Float[]{29f, 29f, 29f});
    
    rec1.setValue("aggregation", 3);
    rec1.setValue("grouping", 4);
    
    rec2.setValue("aggregation", 3);
    rec2.setValue("grouping", 4);
    
    rec3.setValue("aggregation", 3);
    rec3.setValue("grouping", 4);

    // Grouping 4 with aggregation 3 expects one record holding 1770 for every series.
    doTestRecordCountAndValueAtGivenIndex(params, NUM_SERIES, new Integer[]{1, 1, 1}, 0, new Float[]{expected, expected, expected});
    
    // Setting a series expression and propagate on all three records leads the subseries check to
    // expect 9.
    rec1.setValue("series", "{string}");
    rec1.setValue("propagate", true);
    
    rec2.setValue("series", "{string}");
    rec2.setValue("propagate", true);
    
    rec3.setValue("series", "{string}");
    rec3.setValue("propagate", true);
    
    doTestSubseries(params, 9);
  }
}
