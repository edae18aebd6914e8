/*
 * Checks how the utilities context's "chartData" function applies each change type to a variable
 * history. Each test run creates a virtual device in setUp. prepareVariableHistory then sets the
 * device's "table" variable and posts 60 stored "change" events for it. The test calls "chartData"
 * with changeType 0 to 3, reusing one parameter record, and probes the series at records 18 and
 * 48. tearDown deletes the device so the next setUp can create it again under the same name.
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
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Before;

public class TestChartDataChangeTypes extends ServerTestCase {
  private DefaultDeviceContext deviceContext;
  private static final String DEVICE = "testTypesDevice";
  private static final int EVENT_COUNT = 60;
  private static final String SERIES = "series1";  
  private static final String A_STRING = "A";
  /**
   * Event 18 lies in the rising half of the history (value 18, previous 17); event 48 lies in the
   * falling half (value 60 - 48 = 12, previous 13).
   */
  private static final int PROBE_RECORD1 = 18;
  private static final int PROBE_RECORD2 = 48;
  /**
   * 2^32 as a double, used to express the expected wrap of a negative step under changeType 1.
   */
  private static final double MAX_32_BIT = Math.pow(2, 32);

  public static final Date YESTERDAY = new Date(new Date().getTime() - 24 * 3600 * 1000);

  public TestChartDataChangeTypes() throws Exception {
    super(SetupType.NORMAL);
  }

  @Override
  @Before
  public void setUp() throws Exception {
    super.setUp();
    getServer();
    deviceContext =
        LinkServer.getDeviceManager().create("admin", "testTypesDevice", "testTypesDevice",
            "com.renretec.linkserver.plugin.device.virtual");
  }

  private void prepareVariableHistory(boolean withMissingRecords) throws DaoException, ContextException {
    Condition cond = new Condition() {
      @Override
      public boolean check() {
        if (deviceContext.getVariableDefinition("table", getCaller()) != null)
          return true;
        return false;
      }
    };
    // Fails the test unless the device's "table" variable definition appears while TestUtils.wait
    // polls the condition.
    if (!TestUtils.wait(1000, 100, cond))
      fail("Failed to get cariable definition 'table'");

    getServer();
    EventDao eventDao = LinkServer.getDaoFactory().getEventDao();

    EventDefinition ed =
        deviceContext.getEventDefinition("change", getCaller());
    Calendar calendar = new GregorianCalendar();
    calendar.setTime(YESTERDAY);
    // let seconds always be 0
    calendar.set(Calendar.MILLISECOND, 0);
    calendar.set(Calendar.SECOND, 0);
    // Zeroing minutes as well starts the history on an hour boundary; with one-second steps all 60
    // events fall at seconds 0..59 of that hour's first minute.
    calendar.set(Calendar.MINUTE, 0);

    TableFormat format = deviceContext.getVariable("table", getCaller()).getFormat();

    // The present value has one record, "A" in column 0 and 222 in column 1; the history values
    // below set only column 1.
    DataTable presentValue = new DataTable(format);
    
    DataRecord vr = presentValue.addRecord();
    vr.setValue(0, A_STRING);
    vr.setValue(1, 222);
    
    deviceContext.setVariable("table", getCaller(), presentValue);


    // posting 60 events('variable', 'table' value = 0,1,...,29, then 30,29,...,1)
    for (int i = 0; i < EVENT_COUNT; i++) {
      DataTable data = new DataTable(ed.getFormat());
      DataRecord rec = data.addRecord();
      rec.setValue("variable", "table");

      DataTable val = new DataTable(format);
      vr = val.addRecord();
      if (i < 30) {
        vr.setValue(1, i);
      } else {
        vr.setValue(1, EVENT_COUNT - i);        
      }  
      rec.setValue("value", val);

      long id = Math.round(Math.random() * Long.MAX_VALUE);
      Event event = new Event(deviceContext.getPath(), ed.getName(), ed.getLevel(), data, id);
      event.setCreationtime(calendar.getTime());

      // setting posting event time interval
      eventDao.postEvent(event, ed);
      // One-second steps keep creation times distinct and in the same order as the loop index.
      calendar.setTimeInMillis(calendar.getTimeInMillis() + 1000);

    }
  }

  public void testVariableHistoryWithDifferentTypes() throws ContextException, DaoException {
    
    prepareVariableHistory(false);

    getServer();
    ServerContext utilsCtx =
        (ServerContext) LinkServer.getContextManager().get(
            ContextUtils.createName("utilities"), getCaller());

    // One parameter record is changed in place between calls, so later calls keep series, context,
    // entity, type, expression and aggregation and differ only in changeType.
    DataTable params = new DataTable(ChartHelper.FIFT_CHART_DATA);
    DataRecord rec = params.addRecord();
    rec.setValue("series", SERIES);
    rec.setValue("context", deviceContext.getPath());
    rec.setValue("entity", "table");
    rec.setValue("type", 1);
    // Reads column "int" of record 0 of each historical value, the only column the history sets.
    rec.setValue("expression", "{int[0]}");
    rec.setValue("aggregation", 3);
    rec.setValue("changeType", 0);
       

   
    DataTable result = utilsCtx.callFunction("chartData", getCaller(), params);
    // The series rows sit in the "data" table of the result's first record; column 3 holds the
    // plotted value, read as a float.
    DataTable seriesData = result.rec().getDataTable("data");
    assertEquals(Float.valueOf(PROBE_RECORD1), seriesData.getRecord(PROBE_RECORD1).getFloat(3));      

    rec.setValue("changeType", 1);
    result = utilsCtx.callFunction("chartData", getCaller(), params);
    seriesData = result.rec().getDataTable("data");
    // Event 18 expects 18 - 17 = 1; event 48 has step 12 - 13 = -1, expected as 2^32 - 18 + 18 - 1
    // = 2^32 - 1, which rounds to 2^32 as a float.
    assertEquals(Float.valueOf(PROBE_RECORD1-PROBE_RECORD1+1), seriesData.getRecord(PROBE_RECORD1).getFloat(3));
    assertEquals(Float.valueOf((float)(MAX_32_BIT-PROBE_RECORD1+PROBE_RECORD1-1)), seriesData.getRecord(PROBE_RECORD2).getFloat(3));
    
    rec.setValue("changeType", 2);
    result = utilsCtx.callFunction("chartData", getCaller(), params);
    seriesData = result.rec().getDataTable("data");
    // changeType 2 is expected to keep the sign of the step: +1 on the rising side and -1 on the
    // falling side.
    assertEquals(Float.valueOf(1), seriesData.getRecord(PROBE_RECORD1).getFloat(3));
    assertEquals(Float.valueOf(-1), seriesData.getRecord(PROBE_RECORD2).getFloat(3));
    
    rec.setValue("changeType", 3);
    result = utilsCtx.callFunction("chartData", getCaller(), params);
    seriesData = result.rec().getDataTable("data");
    // changeType 3 is expected to give the stored values themselves at both probes: 18, and 60 -
    // 48 = 12.
    assertEquals(Float.valueOf(PROBE_RECORD1), seriesData.getRecord(PROBE_RECORD1).getFloat(3));
    assertEquals(Float.valueOf(EVENT_COUNT - PROBE_RECORD2), seriesData.getRecord(PROBE_RECORD2).getFloat(3));
 
    // A repeat call with changeType still 3 must give the same value at event 18.
    result = utilsCtx.callFunction("chartData", getCaller(), params);
    seriesData = result.rec().getDataTable("data");  
    assertEquals(Float.valueOf(PROBE_RECORD1), seriesData.getRecord(PROBE_RECORD1).getFloat(3));
  }

  @Override
  protected void tearDown() throws Exception {
    getServer();
    LinkServer.getDeviceManager().delete("admin", DEVICE);
    super.tearDown();
  }
}
