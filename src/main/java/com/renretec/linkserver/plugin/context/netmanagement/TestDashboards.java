/*
 * Tests that a relative dashboard whose validity expression matches a virtual device is brought up
 * by that device's "manage" action. setUp logs a dedicated caller in as admin. The test then
 * creates a device and a dashboard in the admin's dashboards context, adds a system-tree element
 * and an event-log element, and steps the action, expecting those two commands and then
 * "activateDashboard". After the dashboard is deleted, the same action is expected to start with
 * "editProperties" instead. Context calls in the test go through the caller returned by getCaller,
 * so setUp must run before any helper.
 */
package com.renretec.linkserver.plugin.context.netmanagement;

import com.renretec.aggregate.common.action.ActionIdentifier;
import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.command.ShowEventLog;
import com.renretec.aggregate.common.action.command.ShowSystemTree;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.ActionTestCase;
import com.renretec.linkserver.action.ServerActionDirectory;
import com.renretec.linkserver.context.ServerCallerData;
import com.renretec.linkserver.plugin.context.dashboards.Dashboard;
import com.renretec.linkserver.plugin.context.dashboards.DashboardContext;
import com.renretec.linkserver.plugin.context.dashboards.DashboardElement;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;

import org.junit.Before;

public class TestDashboards extends ActionTestCase
{
    /**
     * Expected event list, shared by the element that is added and the assertion that reads it
     * back. The static block fills it with one record (context1, entity11) before any test runs,
     * and the command's table must compare equal to it.
     */
    private static final DataTable EVENT_LIST_PARAMETER =
            new DataTable(EntityList.FORMAT);

    private static final String DEVICE_NAME = "dashTestDevice";
    
    /**
     * Logged-in caller built in setUp and returned by getCaller; it stays null until setUp has
     * run.
     */
    private CallerController caller;
    /**
     * Root passed to the system-tree element and checked again in the first command the action
     * returns.
     */
    private static final String SYSTEM_TREE_ROOT = "testRoot1";

    static
    {
        DataRecord rec = EVENT_LIST_PARAMETER.addRecord();
        rec.setValue("context", "context1");
        rec.setValue("entity", "entity11");
    }

    public TestDashboards() throws Exception
    {
        super(ServerTestCase.SetupType.NORMAL);
        
        // Both plugins are registered before setUp, which relies on the virtual device plugin to
        // create the test device.
        getFixture().addPluginToLoad("com.renretec.linkserver.plugin.context.netmanagement");
        getFixture().addPluginToLoad("com.renretec.linkserver.plugin.device.virtual");
    }
    @Override
    @Before
    public void setUp() throws Exception
    {
        super.setUp();
        Server.getPluginDirector().createNewPlugin("com.renretec.linkserver.plugin.device.virtual");

        // Here we create CallerController as in client-server connection
        ServerCallerData callerData = new ServerCallerData();

        // The action manager resolves actions through a directory built on the inherited
        // actionTestCallerController and the server context manager; storing it in the caller data
        // gives this caller its own action manager.
        ActionManager actionManager =
                new ActionManager(new ServerActionDirectory(actionTestCallerController, getServer().getContextManager()));
        callerData.setActionManager(actionManager);
        caller = new DefaultCallerController(callerData);

        Context rc = getServer().getContextManager().getRoot();
        // Logs the caller in with the admin credentials; the test only uses paths under the admin
        // user context.
        rc.callFunction("login", caller, new Object[] {"admin", "admin"});
    }
    
    public void testActivateDashboard() throws ContextException {
        DefaultDeviceContext deviceCtx = DeviceTestsHelper.createDevice(getServer(), DEVICE_NAME, "com.renretec.linkserver.plugin.device.virtual");
        // Dashboards live under the admin user's "dashboards" context, where "create" below adds
        // the new dashboard as a child named dashName.
        String path = ContextUtils.createName(ContextUtils.userContextName("admin"), "dashboards");
        ServerContext dashboardsCtx = getServerContext(path);
        
        String dashName = "testDashboard";
        Dashboard dashboard = new Dashboard(dashName, dashName);
        String validityExpression = createDeviceIpValidityExpression();
        // The expression accepts contexts whose type starts with the virtual device type, so the
        // device created above qualifies.
        dashboard.setValidityExpression(validityExpression);
        dashboard.setType(Dashboard.TYPE_RELATIVE);
        dashboardsCtx.callFunction("create",
                getCaller(),
                DataTableConversion.beanToTable(dashboard, Dashboard.FORMAT, true));

        Context dashboardCtx = dashboardsCtx.getChild(dashboard.getName(), getCaller());

        DataTable params = new DataTable(ShowSystemTree.CFT_SHOW_SYSTEM_TREE);
        DataRecord rec = params.addRecord();
        rec.setValue("root", SYSTEM_TREE_ROOT);

        GenericActionCommand showTree = new ShowSystemTree("", params);

        // Both elements share location (1, 0). The expected command order, system tree then event
        // log, matches the order in which they are added.
        WindowLocation location = new WindowLocation(1, 0);
        addDashboardElement((DashboardContext) dashboardCtx, new DashboardElement(location, showTree));
        DataTable editDataparams = new DataTable(ShowEventLog.CFT_SHOW_EVENT_LOG);
        rec = editDataparams.addRecord();
        rec.setValue("eventList", EVENT_LIST_PARAMETER);

        GenericActionCommand showReport = new ShowEventLog("", editDataparams);
        addDashboardElement((DashboardContext) dashboardCtx, new DashboardElement(location, showReport));

        // The first check runs while the dashboard exists. It is then deleted through the server
        // caller controller, so the second check sees the action without any dashboard.
        runActionAndCheckDashboardActivation(deviceCtx);
        dashboardsCtx.callFunction("delete", Server.getCallerController(), new Object [] {dashName});      

        runActionAndCheckEditPropertiesInvoked(deviceCtx);
    }

    /**
     * Builds startsWith({.:#type}, "<type>"), where type is what ContextUtils.constructType
     * derives for DeviceContext and "virtual"; it is public static so other tests can reuse it.
     */
    public static String createDeviceIpValidityExpression()
    {
        String type = ContextUtils.constructType(DeviceContext.class, "virtual");
        String validityExpression = new StringBuilder().append("startsWith({.:#type}, \"").append(
                type).append("\")").toString();

        return validityExpression;
    }

    private void runActionAndCheckEditPropertiesInvoked(DefaultDeviceContext deviceCtx) throws ContextException
    {
        // Starts "manage" on the device and takes one step with no response. A null command fails
        // the test with IllegalStateException rather than an assertion.
        ActionIdentifier actionId = ActionUtils.initAction(deviceCtx, "manage", new ServerActionInput(), null, getCaller());
        GenericActionResponse actionResponse = null;
        GenericActionCommand cmd = ActionUtils.stepAction(deviceCtx, actionId, actionResponse, getCaller());

        if (cmd == null) {
            throw new IllegalStateException("Did not receive expected command");
        }
        assertEquals("editProperties", cmd.getType());
    }

    public void addDashboardElement(DashboardContext dashboardContext, DashboardElement element) throws DataTableException, ContextException
    {
        // Converts the element to a record with DashboardElement.FORMAT and appends it to the
        // dashboard's "elements" variable.
        dashboardContext.addVariableRecord("elements", getCaller(), DataTableConversion.beanToRecord(element, DashboardElement.FORMAT, true, false));
    }

    private void runActionAndCheckDashboardActivation(ServerContext deviceContext) throws ContextException
    {
        
        // Walks the action for three steps. The first step gets no response, and the same empty
        // GenericActionResponse answers both later commands. Each step must return a command, in
        // this order: showSystemTree with the test root, showEventLog with the expected event
        // list, then activateDashboard.
        ActionIdentifier actionId = ActionUtils.initAction(deviceContext, "manage", new ServerActionInput(), null, getCaller());

        GenericActionResponse actionResponse = null;

        GenericActionCommand cmd = ActionUtils.stepAction(deviceContext, actionId, actionResponse, getCaller());

        if (cmd == null) {
            throw new IllegalStateException("Did not receive expected command");
        }

        assertEquals("showSystemTree", cmd.getType());
        String root = cmd.getParameters().rec().getString("root");
        assertEquals(SYSTEM_TREE_ROOT, root);

        // Answers the system-tree command with a response carrying null, which the test expects to
        // move the action on to the event-log element.
        actionResponse = new GenericActionResponse(null);

        cmd = ActionUtils.stepAction(deviceContext, actionId, actionResponse, getCaller());

        if (cmd == null) {
            throw new IllegalStateException("Did not receive expected command");
        }

        assertEquals("showEventLog", cmd.getType());
        DataTable eventList =
                cmd.getParameters().rec().getDataTable("eventList");
        assertEquals(EVENT_LIST_PARAMETER, eventList);

        cmd = ActionUtils.stepAction(deviceContext, actionId, actionResponse, getCaller());

        if (cmd == null) {
            throw new IllegalStateException("Did not receive expected command");
        }

        assertEquals("activateDashboard", cmd.getType());
    }

    public CallerController getCaller() { return caller; }
}
