/*
 * Integration test that builds a device group with a status rule, fills it with virtual devices
 * and checks that the group's contextStatus follows the devices' int values. setUp resolves the
 * admin devices context, creates the group and its GroupStatus, then creates DEVICE_COUNT devices
 * and adds each one through the group's add function. The groupContext field, set in createGroup,
 * is shared by every later step. testStatusChanges writes int values to devices,
 * checkGroupStatusChange polls the group until the expected status appears, and tearDown deletes
 * the group and then the devices.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.tests.AggreGateTestingUtils;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

import org.junit.Before;
import org.junit.Ignore;

@Ignore("Unsable")
public class GroupStatusTest extends ServerTestCase
{

    private static final String TEST_GROUP = "testGroup";
    /**
     * Set in createGroup; addDeviceToGroup, the status checks and tearDown all go through it, so
     * it must be set before any of them run.
     */
    private Context groupContext;
    private ServerContext devicesCtx;

    public GroupStatusTest() throws Exception
    {
        super(ServerTestCase.SetupType.FULL);
    }

    @Override
    @Before
    public void setUp() throws Exception
    {
        // Base setup runs first so the server and its context manager are available; createGroup
        // must precede fulfillGroup because adding devices needs groupContext.
        super.setUp();
        String devicesPath = ContextUtils.createName(ContextUtils.userContextPath("admin"), "devices");
        devicesCtx = getServer().getContextManager().get(devicesPath, Server.getCallerController());
        createGroup();
        fulfillGroup();
    }

    private void createGroup()
            throws DataTableException, ContextException
    {
        String path = ContextUtils.createName(ContextUtils.userContextPath("admin"), "devgroups");
        GroupsContext groupsContext = (GroupsContext) getServer().getContextManager().get(path, Server.getCallerController());

        Group group = new Group();
        group.setName(TEST_GROUP);
        // The group is created by calling the groups context's create function with the bean
        // converted to a Group.FORMAT table, then fetched back by name.
        groupsContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(group, Group.FORMAT, true));
        groupContext = groupsContext.getChild(TEST_GROUP, getCallerController());
        GroupStatus groupStatus = new GroupStatus();
        groupStatus.setEnabled(true);
        groupStatus.setVariable("int");
        groupStatus.setExpression("{int}");
        // One status entry per device index, keyed by the index string: with DEVICE_COUNT of 5, i
        // = 0..4 gives colors 100..104, so the cap of 105 is not reached, and the expected
        // statuses 104, 102 and 100 match the entries for int values 4, 2 and 0.
        for (int i = 0; i < DEVICE_COUNT; i++)
        {
            int color = 100 + i;
            if (color > 105)
                color = 105;
            groupStatus.getStatuses().add(new GroupStatusEntry(Integer.toString(i), color, "description" + i));
        }
        DataTable gStatusData = DataTableConversion.beanToTable(groupStatus, GroupStatus.FORMAT, true);
        groupContext.setVariable("groupStatus", Server.getCallerController(), gStatusData);
    }

    private void fulfillGroup()
            throws ContextException
    {
        for (int i = 0; i < DEVICE_COUNT; i++)
        {
            String devName = "testDevice" + i;
            createDevice(getServer(), devName, "com.renretec.linkserver.plugin.device.virtual");
            String path = ContextUtils.createName(ContextUtils.userContextPath("admin"), "devices", devName);
            addDeviceToGroup(path);
        }
    }

    public Context getDeviceContext(int num)
    {
        String devName = "testDevice" + num;
        return devicesCtx.getChild(devName, getServer().getCallerController());
    }

    public void addDeviceToGroup(String devicePath)
            throws ContextException
    {
        groupContext.callFunction("add", getServer().getCallerController(), new Object[]{devicePath});
    }

    public void testStatusChanges()
            throws Exception
    {
        for (int i = 0; i < DEVICE_COUNT; i++)
        {
            Context devCtx = getDeviceContext(i);
            DataTable var = devCtx.getVariable("int", getServer().getCallerController());
            var.rec().setValue("int", 4);
            devCtx.setVariable("int", getCallerController(), var);
        }
        // All devices now hold 4, so the group is expected to report 104.
        checkGroupStatusChange(104);

        Context devCtx2 = getDeviceContext(2);
        DataTable var = devCtx2.getVariable("int", getServer().getCallerController());
        var.rec().setValue("int", 2);
        devCtx2.setVariable("int", getCallerController(), var);
        // Device 2 drops to 2 while the rest stay at 4, and the expected status becomes 102.
        checkGroupStatusChange(102);

        Context devCtx0 = getDeviceContext(0);
        var = devCtx0.getVariable("int", getServer().getCallerController());
        var.rec().setValue("int", 0);
        devCtx0.setVariable("int", getServer().getCallerController(), var);
        checkGroupStatusChange(100);
    }

    public void checkGroupStatusChange(final int expectedStatus)
            throws Exception
    {
        Condition cond = new Condition()
        {
            @Override
            public boolean check()
            {
                try
                {
                    DataTable status = groupContext.getVariable("contextStatus", getServer().getCallerController());
                    // expectedStatus is boxed to Integer, so the first cell must hold an equal
                    // Integer for equals to succeed.
                    return status.rec().getValue(0).equals(expectedStatus);
                } catch (ContextException e)
                {
                    // check declares no checked exception, so the context error is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }
        };

        // If the wait returns false, the failure message reads contextStatus again to show the
        // value actually reached.
        if (!AggreGateTestingUtils.wait(5000, 50, cond))
        {
            fail("Group status didn't change to " + expectedStatus + "! It is: "
                    + groupContext.getVariable("contextStatus", getCallerController()).rec().getValue(0));
        }
    }

    public static DeviceContext createDevice(Server server, String devName, String pluginId)
            throws ContextException
    {
        return Server.getDeviceManager().create("admin", devName, devName, pluginId);
    }

    @Override
    protected void tearDown()
            throws Exception
    {
        // The group is removed through its parent's delete function, then each device by name,
        // with the base teardown last.
        Context parent = groupContext.getParent();
        parent.callFunction("delete", getServer().getCallerController(), groupContext.getName());
        for (int i = 0; i < DEVICE_COUNT; i++)
        {
            devicesCtx.callFunction("delete", getServer().getCallerController(), "testDevice" + i);
        }
        super.tearDown();
    }

    private static final int DEVICE_COUNT = 5;
}
