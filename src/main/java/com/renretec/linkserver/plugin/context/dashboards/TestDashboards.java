/*
 * Integration test that opens a dashboard through a virtual device's "manage" action. It loads the
 * persistence, dashboards and virtual device plugins and builds a relative dashboard whose
 * validity expression matches virtual devices. The dashboard gets a system tree element and an
 * event log element. Stepping the action must yield those two commands in that order and then
 * "activateDashboard". After the dashboard is deleted, the same action must start with
 * "editProperties" instead.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.action.ActionIdentifier;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.command.ShowEventLog;
import com.renretec.aggregate.common.action.command.ShowSystemTree;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.action.ActionTestCase;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.DevicesContext;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestDashboards extends ActionTestCase
{
    /**
     * Shared expected value: the static block gives it one record, context "context1" and entity
     * "entity11", and the event log command's parameter must equal it.
     */
    private static final DataTable EVENT_LIST_PARAMETER = new DataTable(EntityList.FORMAT);
    
    static 
    {
        DataRecord rec = EVENT_LIST_PARAMETER.addRecord();
        rec.setValue("context", "context1");
        rec.setValue("entity", "entity11");
    }

    private static final String DEVICE_NAME = "dashTestDevice";
    private static final String SYSTEM_TREE_ROOT = "testRoot1";
    
    public TestDashboards() throws Exception 
    {
        super(ServerTestCase.SetupType.LOGGING);
        
        getFixture().addPluginToLoad("com.renretec.linkserver.plugin.persistence.sql");
        getFixture().addPluginToLoad("com.renretec.linkserver.plugin.context.dashboards");
        getFixture().addPluginToLoad("com.renretec.linkserver.plugin.device.virtual");
        
    }
    
    public void testActivateDashboard() throws Exception
    {
        DevicesContext devicesContext = new DevicesContext(null);
        getContextManager().getRoot().addChild(devicesContext);
        
        DefaultDeviceContext deviceCtx = createVirtualDevice(devicesContext, DEVICE_NAME);
        
        DashboardsContext dashboardsContext = new DashboardsContext(getContextManager().getCallerController());
        getContextManager().getRoot().addChild(dashboardsContext);
    
        String dashName = "testDashboard";
        Dashboard dashboard = new Dashboard(dashName, dashName);
        String validityExpression = createDeviceIpValidityExpression();
        dashboard.setValidityExpression(validityExpression);
        // Relative type makes the dashboard open against the device context the action runs on.
        dashboard.setType(Dashboard.TYPE_RELATIVE);
        
        dashboardsContext.callFunction("create",
                getActionTestCallerController(), DataTableConversion.beanToTable(dashboard, Dashboard.FORMAT, true));
        
        Context dashboardCtx = dashboardsContext.getChild(dashboard.getName(), getActionTestCallerController());
        
        DataTable params = new DataTable(ShowSystemTree.CFT_SHOW_SYSTEM_TREE);
        DataRecord rec = params.addRecord();
        rec.setValue("root", SYSTEM_TREE_ROOT);
        GenericActionCommand showTree = new ShowSystemTree("", params);
        // Both elements share this location object.
        WindowLocation location = new WindowLocation(1, 0);
        addDashboardElement((DashboardContext)dashboardCtx, new DashboardElement(location, showTree));
        
        DataTable editDataparams = new DataTable(ShowEventLog.CFT_SHOW_EVENT_LOG);
        rec = editDataparams.addRecord();
        rec.setValue("eventList", EVENT_LIST_PARAMETER);
        GenericActionCommand showReport = new ShowEventLog("", editDataparams);
        
        addDashboardElement((DashboardContext)dashboardCtx, new DashboardElement(location, showReport));
        
        runActionAndCheckDashboardActivation(deviceCtx);
        
        // Deleting the dashboard removes it as a target of "manage", which the following check
        // relies on.
        dashboardsContext.callFunction("delete",
                getActionTestCallerController(), new Object[] {dashName});
        
        runActionAndCheckEditPropertiesInvoked(deviceCtx);
    
    }
    
    /**
     * Builds a startsWith test on the context's type against the virtual device type string, so
     * the dashboard applies to contexts of that type family.
     */
    public static String createDeviceIpValidityExpression()
    {
        String type = ContextUtils.createType(DeviceContext.class, "virtual");
        String validityExpression = "startsWith({.:#type}, \"" + type + "\")";
        return validityExpression;
    }
    
    private void runActionAndCheckEditPropertiesInvoked(DefaultDeviceContext deviceCtx) throws ContextException
    {
        // Initialised with the same arguments as the activation check so that only the deleted
        // dashboard differs between the two runs.
        ActionIdentifier actionId = ActionUtils.initAction(deviceCtx, "manage", 
                new ServerActionInput(), null, new ActionExecutionMode(3),
                getActionTestCallerController());
        GenericActionResponse actionResponse = null;
        
        // Without the dashboard, the first command should open the properties editor
        GenericActionCommand cmd = ActionUtils.stepAction(deviceCtx, actionId, actionResponse, 
                getActionTestCallerController());
        // A null command means the action finished without producing anything, which fails the
        // test here.
        if (cmd == null)
        {
            throw new IllegalStateException("Did not receive expected command");
        }
        assertEquals("editProperties", cmd.getType());
    }

    public void addDashboardElement(DashboardContext dashboardContext, DashboardElement element) throws DataTableException,
            ContextException
    {
        // Appends one record to the "elements" variable, the table OpenDashboardAction converts
        // back into DashboardElement beans.
        dashboardContext.addVariableRecord("elements", getActionTestCallerController(),
                 DataTableConversion.beanToRecord(element, DashboardElement.FORMAT, true, false));
    }
    
    private void runActionAndCheckDashboardActivation(ServerContext deviceContext) throws ContextException
    {
        ActionIdentifier actionId = ActionUtils.initAction(deviceContext, "manage", 
                new ServerActionInput(), null, new ActionExecutionMode(3),
                getActionTestCallerController());
        
        GenericActionResponse actionResponse = null;
        
        //The second step: ShowSystemTree command -  should be a "root" parameter
        GenericActionCommand cmd = ActionUtils.stepAction(deviceContext, actionId, actionResponse, 
                getActionTestCallerController());
        if (cmd == null)
        {
            throw new IllegalStateException("Did not receive expected command");
        }
        assertEquals("showSystemTree", cmd.getType());
        String root = cmd.getParameters().rec().getString("root");
        assertEquals(SYSTEM_TREE_ROOT, root);
        
        // A response with null payload acknowledges the previous command so the action moves on to
        // the next one.
        actionResponse = new GenericActionResponse(null);
        cmd = ActionUtils.stepAction(deviceContext, actionId, actionResponse, 
                getActionTestCallerController());
        if (cmd == null)
        {
            throw new IllegalStateException("Did not receive expected command");
        }
        assertEquals("showEventLog", cmd.getType());
        DataTable eventList = cmd.getParameters().rec().getDataTable("eventList");
        assertEquals(EVENT_LIST_PARAMETER, eventList);
        
        // The same acknowledgement object is reused for the third step.
        cmd = ActionUtils.stepAction(deviceContext, actionId, actionResponse, 
                getActionTestCallerController());
        if (cmd == null)
        {
            throw new IllegalStateException("Did not receive expected command");
        }
        // Activation is expected to come last, after both element commands.
        assertEquals("activateDashboard", cmd.getType());
        
    }
    
}
