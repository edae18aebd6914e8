/*
 * Chart data tests against a virtual device that setUp creates in devicesContext, waiting for it
 * with waitForStatus. tearDown deletes the device and removes the root's "devices" child. The two
 * overrides point the ChartDataFunctionTestCase data helpers at this device and event1. The test
 * methods then vary expression, grouping, aggregation, change type and date range, and check
 * record counts and values.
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

public class TestChartDataFunction extends ChartDataFunctionTestCase
{
  private static final String EVENT1_NAME = "event1";  
  private static final String SERIES = "series1";  
  private static final String DEVICE = "testDevice";
  
  private DefaultDeviceContext deviceContext;
  
  public TestChartDataFunction()
  {
  }

  @Override
  public void setUp() throws Exception
  {
    super.setUp();
    
    DeviceManager dm = new DeviceManager((ContextManager)getContextManager());
    deviceContext = (DefaultDeviceContext)dm.create(devicesContext, DEVICE, DEVICE, "com.renretec.linkserver.plugin.device.virtual");

    waitForStatus(deviceContext, 3000, 21);
  }

  @Override
  protected void tearDown() throws Exception
  {
    super.tearDown();
    
    DeviceManager dm = new DeviceManager((ContextManager)getContextManager());
    dm.delete(devicesContext, DEVICE);
    
    getContextManager().getRoot().removeChild("devices");
  }
    
  @Override
  void prepareEvents() throws Exception
  {
    prepareEvents(deviceContext, EVENT1_NAME);
  }
    
  @Override
  void prepareVariableHistory() throws Exception
  {
    prepareVariableHistory(deviceContext, EVENT1_NAME);
  }
  
  public void testEventChartData() throws Exception
  {
    prepareEvents();

    DataTable params = prepareParameters(prepareRecord(SERIES, deviceContext, EVENT1_NAME, 4));
    DataRecord rec = params.rec();
    
    rec.setValue("expression", "{string}");
    
    // Both the string and the int expression expect one series of 60 records.
    doTestRecordCount(params, 1, new Integer[] {60});
    
    rec.setValue("expression", "{int}");
    
    doTestRecordCount(params, 1, new Integer[] {60});
    
    Date now = new Date();
    // Moving fromDate to the present expects an empty series.
    rec.setValue("fromDate", now);
    
    doTestRecordCount(params, 1, new Integer[] {0});
  }
  
  public void testStatisticChartData() throws Exception
  {
    GregorianCalendar calendar = new GregorianCalendar();
    
    // The gauge channel starts one hour before the current time rounded to the minute.
    long currentTimeRoundedToMinute = DateUtils.round(new Date(), Calendar.MINUTE).getTime();
    
    calendar.setTimeInMillis(currentTimeRoundedToMinute - (60 * 60 * 1000));
    
    createChannel(null, calendar, "gaugeChannel", deviceContext);
    
    DataTable params = prepareParameters(prepareRecord(SERIES, deviceContext, "table", 1)); 
    DataRecord rec = params.rec();
    
    rec.setValue("grouping", 2);
    rec.setValue("expression", "{statistics/gaugeChannel(\"string\")}");
    rec.setValue("aggregation", 0);
    
    // Expects 60 records, with 16 at index 16.
    doTestRecordCountAndValueAtGivenIndex(params, 1, new Integer[] {60}, 16, new Float[] {16f});
    
    // The counter channel's start is not rounded to the minute.
    calendar.setTimeInMillis(System.currentTimeMillis() - (60 * 60 * 1000));
    
    createChannel(DsType.COUNTER.toString(), calendar, "counterChannel", deviceContext);  
    
    rec.setValue("aggregation", 3);
    rec.setValue("changeType", 1);
    rec.setValue("expression", "{statistics/counterChannel(\"string\")}");
    
    // With aggregation 3 and changeType 1, the counter channel expects 1/60 at index 20.
    doTestRecordCountAndValueAtGivenIndex(params, 1, new Integer[] {60}, 20, new Float[] {1f / 60f});
  }
    
  public void testVariableHistoryChartData() throws Exception
  {    
    prepareVariableHistory();
    
    DataTable params = prepareParameters(prepareRecord(SERIES, deviceContext, "table", 1)); 
    DataRecord rec = params.rec();
    
    rec.setValue("expression", "{int[0]}*1000");
    // Scaling by 1000 expects 1000 at index 1.
    doTestRecordCountAndValueAtGivenIndex(params, 1, new Integer[] {60}, 1, new Float[] {1000f});
    
    rec.setValue("expression", "{int[0]}");
    rec.setValue("grouping", 3);
    
    rec.setValue("aggregation", 1);
    doTestDifference(params, 1, new Float[] {30f});
    
    rec.setValue("aggregation", 3);
    
    // Expected sum 0 + 1 + ... + 59 = 1770.
    float expected = 0;
    for (int i = 0; i < 60; i++)
    {
      expected += i;
    }
    
    doTestSum(params, 1, new Float[] {expected});
    
    rec.setValue("aggregation", 2);
    doTestValueAtGivenIndex(params, 1, 0, new Float[] {29f});
    
    rec.setValue("aggregation", 4);
    doTestValueAtGivenIndex(params, 1, 1, new Float[] {30f});  
    
    rec.setValue("aggregation", 5);
    doTestValueAtGivenIndex(params, 1, 0, new Float[] {29f});
  
    rec.setValue("aggregation", 3);
    // Grouping 4 expects a single record holding the same sum, 1770.
    rec.setValue("grouping", 4);
    doTestRecordCountAndValueAtGivenIndex(params, 1, new Integer[] {1}, 0, new Float[] {expected}); 
    
    rec.setValue("series", "{string}");
    // Taking series names from the string column with propagate set expects three subseries.
    rec.setValue("propagate", true);
    
    doTestSubseries(params, 3);
  }
}
