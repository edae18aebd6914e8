/*
 * Drives server actions through ActionTestCase. Each test starts an action with init and start,
 * then answers each dialog with respondWith and getResponse and reads the command that follows.
 * setUp logs in as admin, builds the usage calculator model, and gives a virtual device a custom
 * integer variable named counter. setCounter feeds COUNTER into that variable's history, and
 * addLevelChannel adds an in-memory statistics channel on it. texts flattens a shown report into
 * its text cells, result and rawMinutes read tables out of action results, and rootAction runs the
 * root's statistics actions.
 */
package com.renretec.linkserver.plugin.context.netmanagement.statistics;

import com.renretec.aggregate.common.action.EntityRelatedActions;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerActionCommandProcessor;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.action.command.EditProperties;
import com.renretec.aggregate.common.action.command.ShowReport;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ActionTestCase;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.statistics.ChannelProperties;

import java.io.ByteArrayInputStream;
import java.util.Date;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;

/**
 * The usage choice of Report for variable, answered through its dialogs, on a device's counter
 * whose values came a minute apart in a past hour: the day's usage is what the counter rose by,
 * and shown again by the hour, that hour's; the hours around it used nothing.
 * The statistics choice of Query for variable on a statistics channel of the counter: the query
 * gives the channel's statistics of its values.
 * The root's statistics actions on a channel of the counter made after its history.
 */
public class TestVariableUsage extends ActionTestCase
{
  /**
   * One record with one integer field, value.
   */
  private static final TableFormat COUNTER_FORMAT = new TableFormat(1, 1, "<value><I>");
  
  /**
   * Rises by 60, 120 and 180, or 360 in all from 1000 to 1360; that total is the usage the report
   * must show.
   */
  private static final int[] COUNTER = { 1000, 1060, 1180, 1360 };
  
  private DefaultDeviceContext device;
  
  public TestVariableUsage() throws Exception
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.netmanagement");
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.queries");
  }
  
  @Override
  public void setUp() throws Exception
  {
    super.setUp();
    // Logs the action caller in as admin, so that the actions run as that user.
    getActionTestCallerController().login(DEFAULT_OWNER, null, null);
    // as a first start builds the network management plugin's resources for admin
    RepositoryManager rm = RepositoryManager.get();
    rm.build(rm.getBuilder(ContextUtils.modelsContextPath("%") + "." + UsageCalculatorModelBuilder.NAME), DEFAULT_OWNER);
    device = createVirtualDevice(DEFAULT_OWNER, "meter");
    device.addVariableDefinition(new VariableDefinition("counter", COUNTER_FORMAT, true, true, "Counter", "custom"));
  }
  
  public void testUsageReport() throws Exception
  {
    // Runs Report for variable on admin's reports context, with the device's counter as the
    // entity.
    init(getContextManager().get(ContextUtils.reportsContextPath(DEFAULT_OWNER)), "reportForVariable",
        new ServerActionInput(new DataTable(EntityRelatedActions.EXECUTION_FORMAT, device.getPath(), "counter")), null);
    GenericActionCommand cmd = start();
    DataTable type = cmd.getParameters().rec().getDataTable(EditData.CF_DATA);
    // The type dialog's answer: its first field set to 2.
    type.rec().setValue(0, 2);
    cmd = respondWith(getResponse(cmd, type));
    // the usage channel is there once the report's template is asked for: the counter's values come
    setCounter();
    // The next dialog is answered as it came.
    cmd = respondWith(getResponse(cmd, cmd.getParameters().rec().getDataTable(EditData.CF_DATA)));
    
    // the report asks the period of its data: the last two days by the day
    assertEquals(EditData.CMD_EDIT_DATA, cmd.getType());
    DataTable period = cmd.getParameters().rec().getDataTable(EditData.CF_DATA);
    period.rec().setValue("devicePath", device.getPath());
    period.rec().setValue("channel", "counterUsage");
    period.rec().setValue("fromDate", new Date(System.currentTimeMillis() - 2 * 24 * 3600000L));
    period.rec().setValue("toDate", new Date());
    period.rec().setValue("periodCount", 1);
    period.rec().setValue("periodUnit", "day");
    cmd = respondWith(getResponse(cmd, period));
    
    String texts = texts(cmd);
    // a row a day: the day of the values used what the counter rose by, the other none
    assertEquals(texts, 1, texts.split("\\|360\\.0\\|", -1).length - 1);
    assertEquals(texts, 2, texts.split("\\|0\\.0\\|", -1).length - 1);
    
    // shown again by the hour: the hour of the values used it, the hours before and after none
    ServerContext report = (ServerContext) getContextManager().get(ContextUtils.reportsContextPath(DEFAULT_OWNER)).getChildren(getCallerController()).get(0);
    init(report, "show", null, null);
    cmd = start();
    // The same period by the hour: 1 + 71 makes 72 rows, 24 for each of the three days the daily
    // run showed.
    period.rec().setValue("periodUnit", "hour");
    texts = texts(respondWith(getResponse(cmd, period)));
    assertEquals(texts, 1, texts.split("\\|360\\.0\\|", -1).length - 1);
    assertEquals(texts, 71, texts.split("\\|0\\.0\\|", -1).length - 1);
  }
  
  private static String texts(GenericActionCommand cmd) throws Exception
  {
    assertEquals(ShowReport.CMD_SHOW_REPORT, cmd.getType());
    // The report data is a serialized JasperPrint; loading it gives its pages.
    JasperPrint print = (JasperPrint) JRLoader.loadObject(new ByteArrayInputStream(((Data) cmd.getParameters().rec().getValue(ShowReport.CF_REPORT_DATA)).getData()));
    // Every text is followed by '|', and the string starts with one, so a cell can be matched
    // whole as |text|.
    StringBuilder texts = new StringBuilder("|");
    for (JRPrintPage page : print.getPages())
    {
      for (JRPrintElement element : page.getElements())
      {
        if (element instanceof JRPrintText)
        {
          texts.append(((JRPrintText) element).getFullText()).append('|');
        }
      }
    }
    return texts.toString();
  }
  
  public void testStatisticsQuery() throws Exception
  {
    addLevelChannel();
    // a channel takes values newer than the current one it starts with: an hour's values a minute
    // apart from then on, each level held for 12 minutes
    long start = System.currentTimeMillis() + 60000L;
    int[] levels = { 17, 23, 42, 8, 64 };
    for (int i = 0; i < 60; i++)
    {
      // i / 12 picks the level: minutes 0–11 give 17, minutes 12–23 give 23, and so on up to
      // minutes 48–59, which give 64.
      device.processHistoricalValue("counter", new Date(start + i * 60000L), new SimpleDataTable(COUNTER_FORMAT, new Object[] { levels[i / 12] }));
    }
    
    init(getContextManager().get(ContextUtils.queriesContextPath(DEFAULT_OWNER)), "queryForVariable",
        new ServerActionInput(new DataTable(EntityRelatedActions.EXECUTION_FORMAT, device.getPath(), "counter")), null);
    GenericActionCommand cmd = start();
    DataTable type = cmd.getParameters().rec().getDataTable(EditData.CF_DATA);
    // The same answer to the type dialog as in the report test.
    type.rec().setValue(0, 2);
    cmd = respondWith(getResponse(cmd, type));
    DataTable chosen = cmd.getParameters().rec().getDataTable(EditData.CF_DATA);
    // Adds a row choosing the level channel.
    chosen.addRecord().setValue("statisticChannel", "level");
    cmd = respondWith(getResponse(cmd, chosen));
    
    // the new query opens in its properties; its result is its data
    assertEquals(EditProperties.CMD_EDIT_PROPERTIES, cmd.getType());
    // The properties command names the new query's context, whose data variable holds one row per
    // statistics period.
    DataTable result = getContextManager().get(cmd.getParameters().rec().getString(EditProperties.CF_CONTEXT)).getVariable("data", getCallerController());
    assertEquals(64.0, result.select("dataStatisticsPeriod", 2).getDouble("dataStatisticsAverage"), 0.001);
    assertEquals(8.0, result.select("dataStatisticsPeriod", 3).getDouble("dataStatisticsMinimum"), 0.001);
    // 8 and 64 are the lowest and highest of the five levels.
    assertEquals(64.0, result.select("dataStatisticsPeriod", 3).getDouble("dataStatisticsMaximum"), 0.001);
  }
  
  /**
   * The root's statistics actions on a channel made after its variable has history, which it
   * starts without: Fill statistics from history gives it the history's values, View raw
   * statistics lists them, Purge statistics empties it, and an unknown channel is refused.
   */
  public void testStatisticsActions() throws Exception
  {
    // the counter's changes kept for a day, as its history storage time sets it
    device.getVariableDefinition("counter").setChangeEventsExpirationPeriod(24 * 3600000L);
    // The history the fill action reads: four values in one hour and one in the next.
    setCounter();
    addLevelChannel();
    // The channel starts empty even though the counter already has history.
    assertEquals(0, (int) rawMinutes().getRecordCount());
    
    assertNull(rootAction("fillStatisticsFromHistory", "channel", "level"));
    DataTable minutes = rawMinutes();
    // The last minute's average is 1360, the last counter value, which was fed twice.
    assertEquals(1360.0, minutes.getRecord(minutes.getRecordCount() - 1).getDouble("average"), 0.001);
    // View statistics of the stored minutes
    Object[] minutesStored = { "channel", "level", "period", "minute", "allData", true };
    // allData set to true asks for every stored minute, so the count matches the raw view.
    assertEquals(minutes.getRecordCount(), result(rootAction("viewStatistics", minutesStored)).getRecordCount());
    
    assertNull(rootAction("purgeStatistics", "channel", "level"));
    // After the purge, the same view finds nothing.
    assertEquals(0, (int) result(rootAction("viewStatistics", minutesStored)).getRecordCount());
    
    GenericActionCommand error = rootAction("fillStatisticsFromHistory", "channel", "none");
    assertEquals(ServerActionCommandProcessor.CMD_SHOW_ERROR, error.getType());
    // The error message is the localized spcChannelNotFound string.
    assertEquals(Lsres.get().getString("spcChannelNotFound"), error.getParameters().rec().getString("message"));
  }
  
  /**
   * Runs a statistics action of the root, its parameters' dialog answered with the device and the
   * fields and values given; the command that follows.
   */
  private GenericActionCommand rootAction(String action, Object... values) throws Exception
  {
    // Starts the action on the root context with no input.
    init(getContextManager().getRoot(), action, null, null);
    GenericActionCommand cmd = start();
    DataTable parameters = cmd.getParameters().rec().getDataTable(EditData.CF_DATA);
    // Every action gets the device path in its context field.
    parameters.rec().setValue("context", device.getPath());
    // values holds field names and values in turn, so its length must be even; for example,
    // "channel", "level" sets channel to level.
    for (int i = 0; i < values.length; i += 2)
    {
      parameters.rec().setValue((String) values[i], values[i + 1]);
    }
    return respondWith(getResponse(cmd, parameters));
  }
  
  private static DataTable result(GenericActionCommand cmd)
  {
    return cmd.getParameters().rec().getDataTable(EditData.CF_DATA);
  }
  
  /**
   * The level channel's samples by the minute in the result of View raw statistics.
   */
  private DataTable rawMinutes() throws Exception
  {
    // The statistics table of the record named level in the view's result.
    DataTable rates = result(rootAction("viewRawStatistics")).select("name", "level").getDataTable("statistics");
    // When that table has rows, the per-minute samples are in its first record's nested statistics
    // table. When it has none, it is returned as it is, so the caller sees zero records.
    return rates.getRecordCount() > 0 ? rates.rec().getDataTable("statistics") : rates;
  }
  
  /**
   * A channel of the counter's level, as its statistics properties add one.
   */
  private void addLevelChannel() throws Exception
  {
    // Adds to the table as read, so any channels already there are kept.
    DataTable channels = device.getVariable("statisticsProperties", getCallerController());
    DataRecord channel = channels.addRecord().setValue("name", "level").setValue("variable", "counter");
    // The channel's expression reads the counter's value field.
    ChannelProperties properties = new ChannelProperties("{value}");
    properties.setStorage(ChannelProperties.MEMORY_STORAGE);
    // A heartbeat of 600,000 ms, which is ten minutes.
    properties.setHeartbeat(600000L);
    channel.setValue("parameters", properties.toDataTable());
    // Writing the table back is what creates the channel.
    device.setVariable("statisticsProperties", getCallerController(), channels);
  }
  
  /**
   * The counter's values a minute apart, from the start of the hour three hours ago, and one in
   * the next hour, which closes the first.
   */
  private void setCounter() throws Exception
  {
    long hour = 3600000L;
    // The start of the hour three hours back: if it is now 14:25, dividing by the hour gives
    // 14:00, and taking away three hours gives 11:00.
    long start = (System.currentTimeMillis() / hour - 3) * hour;
    for (int i = 0; i < COUNTER.length; i++)
    {
      // Values at the start and at 1, 2 and 3 minutes after it.
      device.processHistoricalValue("counter", new Date(start + i * 60000L), new SimpleDataTable(COUNTER_FORMAT, new Object[] { COUNTER[i] }));
    }
    // Repeating 1360 adds no rise, so the hour's usage stays at 360.
    device.processHistoricalValue("counter", new Date(start + hour + 60000L), new SimpleDataTable(COUNTER_FORMAT, new Object[] { COUNTER[COUNTER.length - 1] }));
  }
}
