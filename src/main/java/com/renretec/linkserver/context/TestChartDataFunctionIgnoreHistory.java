/*
 * Checks chart data for three series in which the middle one, on the second virtual device, has
 * includeHistory set to false, while the first and third both read the first device. setUp creates
 * the two devices through DeviceManager and waits on each. Each test fills data through the
 * base-class preparation hooks, builds one record per series with prepareRecord, joins them with
 * prepareParameters and checks the result with a doTest helper. Expected arrays follow the order
 * in which the records are passed, so index 1 always carries the null for the series without
 * history.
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

public class TestChartDataFunctionIgnoreHistory extends ChartDataFunctionTestCase
{
  /**
   * EVENT1_NAME is paired with deviceContext1 and EVENT2_NAME with deviceContext2 in both
   * preparation hooks, and they match the literal event names the tests put into their records.
   */
  private static final String EVENT1_NAME = "event1";
  private static final String EVENT2_NAME = "event2";
  private static final String SERIES1 = "series1";
  private static final String SERIES2 = "series2";
  private static final String SERIES3 = "series3";
  /**
   * Must equal the number of records handed to prepareParameters and the length of every expected
   * array in the tests.
   */
  private static final int NUM_SERIES = 3;
  
  private static final String DEVICE1 = "testDevice1";
  private static final String DEVICE2 = "testDevice2";

  /**
   * Assigned in each setUp and deleted by name in tearDown, so every test works on devices created
   * just for it.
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
    
    // The devices are awaited one after the other, so a test body starts only after both
    // waitForStatus calls have returned.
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
   * Calls createChannel once per device with the same type, start calendar and channel name; an
   * empty device list creates nothing.
   */
  private void createChannels(final String customType, final Calendar calendar, final String channelName, final DefaultDeviceContext ... devices) {
    for (final DefaultDeviceContext device : devices) {
      createChannel(customType, calendar, channelName, device);
    }
  }
  

  public void testEventChartData() throws Exception {
    prepareEvents();
    
    // Series 1 and 3 use the same device, event and expression, so they act as a pair of controls
    // around series 2, which differs by device and by includeHistory false.
    DataRecord rec1 = prepareRecord(SERIES1, deviceContext1, "event1", 4);
    rec1.setValue("expression", "{string}");
    DataRecord rec2 = prepareRecord(SERIES2, deviceContext2, "event2", 4);
    rec2.setValue("expression", "{string}");
    rec2.setValue("includeHistory", false);
    DataRecord rec3 = prepareRecord(SERIES3, deviceContext1, "event1", 4);
    rec3.setValue("expression", "{string}");

    DataTable params = prepareParameters(rec1, rec2, rec3);
    
    // Each series that includes history expects 60 records; the null is the expectation given for
    // the series with includeHistory false.
    doTestRecordCount(params, NUM_SERIES, new Integer[]{60, null, 60});
  }
  
  public void testStatisticChartData() throws Exception {
    GregorianCalendar calendar = new GregorianCalendar();
    // Rounding to the nearest minute and then stepping back 3600000 ms, one hour, starts the
    // channel history on a whole minute; a clock reading 40 seconds past a minute rounds up to the
    // next minute before the hour is subtracted.
    long currentTimeRoundedToMinute = DateUtils.round(new Date(), Calendar.MINUTE).getTime();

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
    rec2.setValue("includeHistory", false);
    
    DataRecord rec3 = prepareRecord(SERIES3, deviceContext1, "table", 1);
    rec3.setValue("grouping", 2);
    rec3.setValue("expression", "{statistics/gaugeChannel(\"string\")}");
    rec3.setValue("aggregation", 0);
    
    DataTable params = prepareParameters(rec1, rec2, rec3);
    
    // Both history series expect 60 records and the value 16 at index 16, with null again in the
    // middle slot.
    doTestRecordCountAndValueAtGivenIndex(params, NUM_SERIES, new Integer[]{60, null, 60}, 16, new Float[]{16f, null, 16f});
  }
  
  public void testVariableHistoryChartData() throws Exception {
    prepareVariableHistory();
    
    DataRecord rec1 = prepareRecord(SERIES1, deviceContext1, "table", 1);
    rec1.setValue("expression", "{int[0]}*1000");
    
    DataRecord rec2 = prepareRecord(SERIES2, deviceContext2, "table", 1);
    rec2.setValue("expression", "{int[0]}*1000");
    rec2.setValue("includeHistory", false);
    
    DataRecord rec3 = prepareRecord(SERIES3, deviceContext1, "table", 1);
    rec3.setValue("expression", "{int[0]}*1000");

    DataTable params = prepareParameters(rec1, rec2, rec3);
    
    // The expression multiplies the first int by 1000, so the expected 1000 at index 1 corresponds
    // to an int of 1 there; series 2 again gets null.
    doTestRecordCountAndValueAtGivenIndex(params, NUM_SERIES, new Integer[]{60, null, 60}, 1, new Float[]{1000f, null, 1000f});
  }
}
