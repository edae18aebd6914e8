/*
 * Integration test of the utilities context's chartData function across changeType values 0 to 3.
 * setUp creates a virtual device, and tearDown deletes it. prepareVariableHistory sets the
 * device's "table" variable, then writes sixty "change" events straight to the event DAO, one
 * second apart. Their int column rises 0 to 29, then falls 30 to 1. The test checks the aggregated
 * value at two probe indices for each changeType.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.dao.EventDao;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.tests.AggreGateTestingUtils;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.widget.chart.util.ChartHelper;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;

public class TestChartDataChangeTypes extends ServerTestCase
{
  private static final String DEVICE = "testTypesDevice";
  private static final int EVENT_COUNT = 60;
  private static final String SERIES = "series1";
  private static final String A_STRING = "A";
  /**
   * Index 18 lies in the rising half (value 18, previous 17), and index 48 in the falling half
   * (value 12, previous 13).
   */
  private static final int PROBE_RECORD1 = 18;
  private static final int PROBE_RECORD2 = 48;
  /**
   * Used for the changeType 1 expectation at index 48: a drop of 1 there is expected as 2^32 - 1.
   */
  private static final double MAX_32_BIT = Math.pow(2,32);


  private DeviceContext deviceContext;

  public TestChartDataChangeTypes() throws Exception
  {
    super(SetupType.FULL);
  }

  @Before
  @Override
  public void setUp() throws Exception
  {
    super.setUp();
    
    getServer();
    
    deviceContext = Server.getDeviceManager().create("admin", DEVICE, DEVICE, "com.renretec.linkserver.plugin.device.virtual");
  }

  private void prepareVariableHistory(boolean withMissingRecords) throws Exception
  {
    Condition cond = new Condition()
    {
      @Override
      public boolean check()
      {
        return deviceContext.getVariableDefinition("table", getCallerController()) != null;
      }
    };
    
    // Fails the test if the device never publishes its "table" definition, because the format read
    // below depends on it.
    if (!AggreGateTestingUtils.wait(1 * 1000, 10 * 10, cond))
      fail("Failed to get variable definition 'table'");
    
    getServer();
    
    EventDao eventDao = Server.getDaoFactory().getEventDao();
    EventDefinition ed = deviceContext.getEventDefinition("change", getCallerController());

    // Clearing minutes, seconds and milliseconds starts the history at the whole hour of
    // SOME_DAY_AGO.
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(TestChartDataFunction.SOME_DAY_AGO);
    calendar.set(Calendar.MILLISECOND, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MINUTE, 0);    
    
    TableFormat format = deviceContext.getVariable("table", getCallerController()).getFormat();
    
    DataTable presentValue = new SimpleDataTable(format);
    DataRecord vr = presentValue.addRecord();
    vr.setValue(0, A_STRING);
    vr.setValue(1, 222);

    // The present value, with "A" and 222, is written first; the history events below set only
    // column 1.
    deviceContext.setVariable("table", getCallerController(), presentValue);
    
    for (int i = 0; i < EVENT_COUNT; i++)
    {
      DataTable data = new SimpleDataTable(ed.getFormat());
      
      DataRecord rec = data.addRecord();
      // Names "table" in the variable field, which the history query in ServerContextUtils filters
      // on.
      rec.setValue("variable", "table");
      
      DataTable val = new SimpleDataTable(format);
      vr = val.addRecord();
      
      // For i below 30 the value is i (0 to 29); otherwise it is 60 - i, so i = 30 gives 30 and i
      // = 59 gives 1.
      if (i < EVENT_COUNT / 2)
      {
        vr.setValue(1, i);
      }
      else
      {
        vr.setValue(1, EVENT_COUNT - i);
      }
      
      rec.setValue("value", val);
      
      // Random non-negative id, from 0 up to Long.MAX_VALUE.
      long id = Math.round(Long.MAX_VALUE * Math.random());
      
      Event event = new Event(deviceContext.getPath(), ed.getName(), ed.getLevel(), data, id);

      // The explicit creation time places each event at the prepared timestamp, not at posting
      // time.
      event.setCreationtime(calendar.getTime());
      
      eventDao.postEvent(ed, event);

      // One second per step, so the sixty events span one minute.
      calendar.setTimeInMillis(calendar.getTimeInMillis() + 1000);
    }
  }

  public void testVariableHistoryWithDifferentTypes() throws Exception
  {
    prepareVariableHistory(false);

    getServer();
    
    ServerContext utilsCtx = Server.getContextManager().get(ContextUtils.createName("utilities"), getCallerController());

    DataTable params = new SimpleDataTable(ChartHelper.FIFT_CHART_DATA);
    DataRecord rec = params.addRecord();
    rec.setValue("series", SERIES);
    rec.setValue("context", deviceContext.getPath());
    rec.setValue("entity", "table");
    rec.setValue("type", 1);    
    rec.setValue("expression", "{int[0]}");
    rec.setValue("aggregation", 3);
    
    // changeType 0: the point at index 18 equals the raw value 18.
    rec.setValue("changeType", 0);

    DataTable result = utilsCtx.callFunction("chartData", getCallerController(), params);
    
    DataTable seriesData = result.rec().getDataTable("data");
    
    assertEquals(Float.valueOf((float)PROBE_RECORD1), seriesData.getRecord(PROBE_RECORD1).getFloat(3));    

    // changeType 1: the rise at index 18 gives 1, and the fall of 1 at index 48 gives 2^32 - 1.
    rec.setValue("changeType", 1);
    
    result = utilsCtx.callFunction("chartData", getCallerController(), params);
    seriesData = result.rec().getDataTable("data");
    
    assertEquals(Float.valueOf(1f), seriesData.getRecord(PROBE_RECORD1).getFloat(3));   
    assertEquals(Float.valueOf((float)MAX_32_BIT - 1), seriesData.getRecord(PROBE_RECORD2).getFloat(3));        

    // changeType 2: the same two steps give 1 and -1.
    rec.setValue("changeType", 2);
    
    result = utilsCtx.callFunction("chartData", getCallerController(), params);
    seriesData = result.rec().getDataTable("data");
    
    assertEquals(Float.valueOf(1f), seriesData.getRecord(PROBE_RECORD1).getFloat(3));   
    assertEquals(Float.valueOf(-1f), seriesData.getRecord(PROBE_RECORD2).getFloat(3));      

    // changeType 3: both probes equal the raw values, 18 and 60 - 48 = 12.
    rec.setValue("changeType", 3);
    
    result = utilsCtx.callFunction("chartData", getCallerController(), params);
    seriesData = result.rec().getDataTable("data");
    
    assertEquals(Float.valueOf((float)PROBE_RECORD1), seriesData.getRecord(PROBE_RECORD1).getFloat(3));   
    assertEquals(Float.valueOf((float)EVENT_COUNT - (float)PROBE_RECORD2), seriesData.getRecord(PROBE_RECORD2).getFloat(3));    
    
    // A repeated call with unchanged parameters gives the same value at index 18.
    result = utilsCtx.callFunction("chartData", getCallerController(), params);
    seriesData = result.rec().getDataTable("data"); 
    assertEquals(Float.valueOf((float)PROBE_RECORD1), seriesData.getRecord(PROBE_RECORD1).getFloat(3));      
  }

  @Override
  protected void tearDown() throws Exception
  {
    getServer();
    
    // Removes the device created in setUp before the base teardown runs.
    Server.getDeviceManager().delete("admin", DEVICE);
    
    super.tearDown();
  }

}
