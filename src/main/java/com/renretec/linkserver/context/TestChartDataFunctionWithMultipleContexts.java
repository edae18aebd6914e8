/*
 * Checks chart data built from two series, each bound to its own virtual device, so a single
 * parameter table draws from two contexts at once. setUp creates both devices and waits on them,
 * and tearDown deletes them. The preparation hooks fill each device under its own event name. Each
 * test builds its records once, wraps them with prepareParameters, and then changes the same
 * records between checks without rebuilding params. Each later check therefore runs with every
 * setting left over from the earlier steps, plus the new change.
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

public class TestChartDataFunctionWithMultipleContexts extends ChartDataFunctionTestCase
{
  private static final String EVENT1_NAME = "event1";
  private static final String EVENT2_NAME = "event2";
  private static final String SERIES1 = "series1";
  private static final String SERIES2 = "series2";
  /**
   * Must match the two records passed to prepareParameters and the length of each expected array.
   */
  private static final int NUM_SERIES = 2;
  
  private static final String DEVICE1 = "testDevice1";
  private static final String DEVICE2 = "testDevice2";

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
   * Calls createChannel once per device with the same type, start calendar and channel name;
   * passing no devices creates nothing.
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

    DataTable params = prepareParameters(rec1, rec2);
    
    // The string expression yields 60 records per series, and switching both records to {int}
    // below must keep the same count.
    doTestRecordCount(params, NUM_SERIES, new Integer[]{60, 60});
    
    rec1.setValue("expression", "{int}");
    rec2.setValue("expression", "{int}");
    
    doTestRecordCount(params, NUM_SERIES, new Integer[]{60, 60});
    
    // With fromDate set to the current time, both series expect zero records instead of 60.
    rec1.setValue("fromDate", new Date());
    rec2.setValue("fromDate", new Date());
    
    doTestRecordCount(params, NUM_SERIES, new Integer[]{0, 0});
  }
  
  public void testStatisticChartData() throws Exception {
    GregorianCalendar calendar = new GregorianCalendar();
    long currentTimeRoundedToMinute = DateUtils.round(new Date(), Calendar.MINUTE).getTime();

    // The start time is the current time rounded to the nearest minute, minus 3600000 ms (one
    // hour), so the gauge history begins on a whole minute.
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

    DataTable params = prepareParameters(rec1, rec2);
    
    // Both series expect 60 records and the value 16 at index 16.
    doTestRecordCountAndValueAtGivenIndex(params, NUM_SERIES, new Integer[]{60, 60}, 16, new Float[]{16f, 16f});
    
    // Unlike the gauge channel, the counter channel starts one hour before the unrounded current
    // time; both devices get one.
    calendar.setTimeInMillis(System.currentTimeMillis() - 3600000L);
    createChannels(DsType.COUNTER.toString(), calendar, "counterChannel", deviceContext1, deviceContext2);
    
    // Grouping 2 from the gauge step stays in place; only aggregation, changeType and the channel
    // in the expression change.
    rec1.setValue("aggregation", 3);
    rec1.setValue("changeType", 1);
    rec1.setValue("expression", "{statistics/counterChannel(\"string\")}");
    
    rec2.setValue("aggregation", 3);
    rec2.setValue("changeType", 1);
    rec2.setValue("expression", "{statistics/counterChannel(\"string\")}");

    // Both series expect 60 records and 1/60, about 0.0167, at index 20.
    doTestRecordCountAndValueAtGivenIndex(params, NUM_SERIES, new Integer[]{60, 60}, 20, new Float[]{1/(float)60, 1/(float)60});
  }
  
  public void testVariableHistoryChartData() throws Exception {
    prepareVariableHistory();
    
    DataRecord rec1 = prepareRecord(SERIES1, deviceContext1, "table", 1);
    rec1.setValue("expression", "{int[0]}*1000");
    
    DataRecord rec2 = prepareRecord(SERIES2, deviceContext2, "table", 1);
    rec2.setValue("expression", "{int[0]}*1000");


    DataTable params = prepareParameters(rec1, rec2);
    
    // The expression scales the first int by 1000, so the expected 1000 at index 1 corresponds to
    // an int of 1.
    doTestRecordCountAndValueAtGivenIndex(params, NUM_SERIES, new Integer[]{60, 60}, 1, new Float[]{1000f, 1000f});
    
    // The plain {int[0]} expression, without scaling, is used from here on, with grouping 3 for
    // all the aggregation checks that follow.
    rec1.setValue("expression", "{int[0]}");
    rec1.setValue("grouping", 3);
    rec1.setValue("aggregation", 1);

    rec2.setValue("expression", "{int[0]}");
    rec2.setValue("grouping", 3);
    rec2.setValue("aggregation", 1);

    doTestDifference(params, NUM_SERIES, new Float[]{30f, 30f});
    
    rec1.setValue("aggregation", 3);
    rec2.setValue("aggregation", 3);
    
    // Sums 0 through 59, giving 59 × 60 / 2 = 1770. This value is checked for aggregation 3 and
    // again as the single grouped record under grouping 4.
    float expected = 0;
    
    for (int i = 0; i < 60; i++) {
      expected += i;
    }
    
    doTestSum(params, NUM_SERIES, new Float[]{expected,expected});
    
    rec1.setValue("aggregation", 2);
    rec2.setValue("aggregation", 2);


    // Aggregation 2 expects 29 at index 0; aggregation 4 below expects 30 at index 1, and
    // aggregation 5 expects 29 at index 0 again.
    doTestValueAtGivenIndex(params, NUM_SERIES, 0, new Float[]{29f, 29f});
    
    rec1.setValue("aggregation", 4);
    rec2.setValue("aggregation", 4);


    doTestValueAtGivenIndex(params, NUM_SERIES, 1, new Float[]{30f, 30f});
    
    rec1.setValue("aggregation", 5);
    rec2.setValue("aggregation", 5);


    doTestValueAtGivenIndex(params, NUM_SERIES, 0, new Float[]{29f, 29f});
    
    rec1.setValue("aggregation", 3);
    rec1.setValue("grouping", 4);
    
    rec2.setValue("aggregation", 3);
    rec2.setValue("grouping", 4);

    // With grouping 4 and aggregation 3, each series expects one record holding 1770.
    doTestRecordCountAndValueAtGivenIndex(params, NUM_SERIES, new Integer[]{1, 1}, 0, new Float[]{expected, expected});
    
    rec1.setValue("series", "{string}");
    rec1.setValue("propagate", true);
    
    rec2.setValue("series", "{string}");
    rec2.setValue("propagate", true);
    
    // With a series expression and propagate set on both records, the subseries check expects 6.
    doTestSubseries(params, 6);
  }
}
