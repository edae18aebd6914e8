/*
 * Exercises the IP SLA plugin against a virtual device standing in for a router. The query test
 * builds every queries resource for the default owner, gives the device a fixed
 * rttMonHistoryCollectionTable, switches the test to path echo and evaluates the aboutTest and
 * pathEchoLinkMap queries as expressions. The other tests check the summary dashboard's dependency
 * on the overview widget, the two-step exchange of the synchronizeTest action, and that deleting a
 * test restores the device's "updated" listener count. Each test that needs an IP SLA test gets it
 * from createTest, which makes one named pathEcho with test number 5.
 */
package com.renretec.linkserver.plugin.context.ipsla;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableGetter;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.action.ActionTestCase;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.context.ResourceBuilder;
import com.renretec.linkserver.device.DefaultDeviceContext;

/**
 * The parameterized queries of the IP SLA test dashboard, built from the repository for admin and
 * run as the dashboard runs them on a path echo test: its details, and the hops of its device's
 * latest history bucket with their hexadecimal addresses turned into dotted ones. The test's
 * Synchronize action asks its direction in a record, then reports the test's device. A deleted
 * test stops listening to its device.
 */
public class TestIpSlaTestQueries extends ActionTestCase
{
  public TestIpSlaTestQueries() throws Exception
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad("com.renretec.linkserver.plugin.context.ipsla");
  }
  
  public void testDashboardQueriesOfPathEchoTest() throws Exception
  {
    for (ResourceBuilder builder : RepositoryManager.get().getBuilders())
    {
      // The "%" owner makes this the pattern shared by query builders of any owner, so only query
      // resources are built; aboutTest and pathEchoLinkMap must exist for DEFAULT_OWNER before
      // they can be evaluated.
      if (builder.getPathPattern().startsWith(ContextUtils.queriesContextPath("%")))
      {
        RepositoryManager.get().build(builder, DEFAULT_OWNER);
      }
    }
    
    DefaultDeviceContext device = createVirtualDevice("router");
    TableFormat format = new TableFormat();
    for (String field : new String[] { "rttMonCtrlAdminIndex", "rttMonHistoryCollectionLifeIndex", "rttMonHistoryCollectionBucketIndex", "rttMonHistoryCollectionSampleIndex",
        "rttMonHistoryCollectionCompletionTime", "rttMonHistoryCollectionSense" })
    {
      // Six integer columns come first and the address string last, matching the value order of
      // the addRecord calls below.
      format.addField("<" + field + "><I>");
    }
    format.addField("<rttMonHistoryCollectionAddress><S>");
    final DataTable history = new DataTable(format);
    // Every row carries admin index 5, the number createTest assigns; bucket 1 has one sample and
    // bucket 2 has two, and the asserts expect just the two hops of bucket 2.
    history.addRecord(5, 1, 1, 1, 3, 1, "0a000001");
    history.addRecord(5, 1, 2, 1, 4, 1, "0a000001");
    history.addRecord(5, 1, 2, 2, 8, 4, "0a000203");
    VariableDefinition vd = new VariableDefinition("rttMonHistoryCollectionTable", history.getFormat(), true, false, "History");
    // The getter hands back the same fixed table on every read, so the device serves this history
    // without any polling.
    vd.setGetter(new VariableGetter()
    {
      public DataTable get(Context con, VariableDefinition def, CallerController caller, RequestController request)
      {
        return history;
      }
    });
    device.addVariableDefinition(vd);
    
    Context testContext = createTest(device);
    // The parameters are changed on a copy and stored back through setVariable instead of editing
    // the table getVariable returned.
    DataTable parameters = testContext.getVariable(IpSlaTestContext.V_PARAMETERS, getCaller()).clone();
    parameters.rec().setValue(IpSlaParameters.FIELD_ADMIN_RTT_TYPE, IpSlaHelper.TYPE_PATH_ECHO);
    try
    {
      testContext.setVariable(IpSlaTestContext.V_PARAMETERS, getCaller(), parameters);
    }
    catch (ContextException ex)
    {
      // stored first; a virtual device then has no synchronization options for the IP SLA tables
    }
    
    Evaluator evaluator = new Evaluator(getContextManager(), testContext, null, getCaller());
    // Both queries take the test's source device path and test number from childInfo, read
    // relative to the evaluator's default context, the test; the closing brace ends the reference
    // the query path opens.
    String arguments = ":execute('{.:childInfo$source}', '{.:childInfo$testNumber}')}";
    DataTable about = (DataTable) evaluator.evaluate(new Expression("{" + ContextUtils.queryContextPath(DEFAULT_OWNER, "aboutTest") + arguments));
    assertEquals(Integer.valueOf(IpSlaHelper.TYPE_PATH_ECHO), about.rec().getInt("test_type"));
    // 5 is the test number createTest set.
    assertEquals(Integer.valueOf(5), about.rec().getInt("test_number"));
    
    String hex = "integer(substring({target}, %d, %d), 16)";
    String address = String.format(hex + " + \".\" + " + hex + " + \".\" + " + hex + " + \".\" + " + hex, 0, 2, 2, 4, 4, 6, 6, 8);
    // addColumns computes address per row from target, then removeColumns drops target, leaving
    // the dotted form in its place.
    DataTable hops = (DataTable) evaluator.evaluate(new Expression("removeColumns(addColumns({" + ContextUtils.queryContextPath(DEFAULT_OWNER, "pathEchoLinkMap") + arguments
        + ", '<address><S>', '" + address + "'), 'target')"));
    assertEquals(2, (int) hops.getRecordCount());
    assertEquals("10.0.0.1", hops.getRecord(0).getString("address"));
    assertEquals("10.0.2.3", hops.getRecord(1).getString("address"));
    // The second hop is the bucket 2 row with sense value 4.
    assertEquals(Integer.valueOf(IpSlaHelper.STAT_RESPONSE_TIMEOUT), hops.getRecord(1).getInt("status"));
  }
  
  public void testSummaryDashboardDependsOnOverviewWidget()
  {
    // With "%" as owner this is the widget builder's path pattern, not a concrete context.
    String widget = ContextUtils.createName(ContextUtils.widgetsContextPath("%"), "testsOverview");
    assertNotNull(RepositoryManager.get().getBuilder(widget));
    ResourceBuilder summary = RepositoryManager.get().getBuilder(ContextUtils.createName(ContextUtils.dashboardsContextPath("%"), "dashboardSummary"));
    assertTrue(summary.getDependencies().contains(widget));
  }
  
  public void testSynchronize() throws Exception
  {
    // The action caller acts as the owner whose tests context createTest uses.
    getActionTestCallerController().login(DEFAULT_OWNER, null, null);
    DefaultDeviceContext device = createVirtualDevice("router");
    init((ServerContext) createTest(device), "synchronizeTest", null, null);
    GenericActionCommand cmd = start();
    // The first step is an edit-data command whose table holds a single direction record.
    DataTable direction = cmd.getParameters().rec().getDataTable(EditData.CF_DATA);
    assertEquals(1, (int) direction.getRecordCount());
    // The direction table goes back unchanged as the user's answer.
    cmd = respondWith(getResponse(cmd, direction));
    // a virtual device holds no IP SLA tables: the report names it and the test, unsynchronized
    assertEquals(EditData.CMD_EDIT_DATA, cmd.getType());
    DataTable report = cmd.getParameters().rec().getDataTable(EditData.CF_DATA);
    assertEquals(device.getPath(), report.rec().getString("source"));
    assertEquals(Integer.valueOf(5), report.rec().getInt("testNumber"));
    assertFalse(report.rec().getBoolean("successful"));
    // Once the report is answered the action issues no further command.
    assertNull(respond());
  }
  
  public void testDeleteRemovesListenerFromDevice() throws Exception
  {
    DefaultDeviceContext device = createVirtualDevice("router");
    // The baseline is read before the test exists; after deletion the count must be back to it.
    int listeners = device.getEventData("updated").getListenersCount();
    Context testContext = createTest(device);
    // Deletion goes through the parent tests context, with the child's name as the argument.
    testContext.getParent().callFunction("delete", getCaller(), testContext.getName());
    assertEquals(listeners, device.getEventData("updated").getListenersCount());
  }
  
  private Context createTest(DefaultDeviceContext device) throws Exception
  {
    IpSlaTest test = new IpSlaTest();
    test.setName("pathEcho");
    test.setSource(device.getPath());
    test.setTestNumber(5);
    IpSlaTestsContext tests = IpSlaTestManager.get().getIpSlaTestsContext(DEFAULT_OWNER);
    // beanToTable turns the bean into a one-record table in IpSlaTest.FORMAT for "create"; the new
    // child is then fetched by the name set above.
    tests.callFunction("create", getCaller(), DataTableConversion.beanToTable(test, IpSlaTest.FORMAT, true));
    return tests.getChild("pathEcho", getCaller());
  }
}
