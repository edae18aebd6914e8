/*
 * Tests that a device group's contextStatus follows the status rules configured on the group as
 * member device values change. setUp creates group testGroup in the admin user's devgroups context
 * with a status on each device's "int" variable. It then creates five virtual devices and adds
 * each one to the group, and tearDown deletes the group and the devices. testStatusChanges sets
 * device values and, through checkGroupStatusChange, waits for the group status to reach each
 * expected color.
 */
package com.renretec.linkserver.plugin.context.netmanagement;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupStatus;
import com.renretec.linkserver.group.GroupStatusEntry;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.tests.ServerTestCase;

import org.junit.Before;

public class TestGroupStatus extends ServerTestCase
{
    private static final String TEST_GROUP = "testGroup";

    /**
     * Set by createGroup and then used by addDeviceToGroup, the status checks and tearDown, so
     * createGroup must run before fulfillGroup.
     */
    private Context groupContext;
    private ServerContext devicesCtx;

    /**
     * Number of devices and of status entries. Both loops use it, so entry keys "0" to "4" line up
     * with devices testDevice0 to testDevice4.
     */
    private static final int DEVICE_COUNT = 5;

    public TestGroupStatus() throws Exception
    {
        super(SetupType.NORMAL);

    }

    @Override
    @Before
    public void setUp() throws Exception
    {
        super.setUp();
        
        String devicesPath = ContextUtils.createName(ContextUtils.userContextName("admin"), "devices");
        devicesCtx = getServerContext(devicesPath);
        
        createGroup();
        fulfillGroup();
    }
    
    private void createGroup() throws DataTableException, ContextException
    {
        String path = ContextUtils.createName(ContextUtils.userContextName("admin"), "devgroups");
        GroupsContext groupsContext = (GroupsContext) getServerContext(path);

        Group group = new Group();
        group.setName(TEST_GROUP);
        groupsContext.callFunction("create",
                getCaller(),
                DataTableConversion.beanToTable(group, Group.FORMAT, true));

        groupContext = groupsContext.getChild(TEST_GROUP, getCaller());

        GroupStatus groupStatus = new GroupStatus();
        
        groupStatus.setEnabled(true);
        // The status reads each device's "int" variable and evaluates the expression {int} on it.
        groupStatus.setVariable("int");
        groupStatus.setExpression("{int}");
        
        for (int i = 0; i < DEVICE_COUNT; i++)
        {
            // Colors run 100 + i, so entries go from "0" with 100 to "4" with 104. The cap at 105
            // only changes a value when DEVICE_COUNT is 7 or more, where i = 6 gives 106.
            int color = 100 + i;
            if (color > 105) color = 105; 
            
            groupStatus.getStatuses().add(new GroupStatusEntry(Integer.toString(i), color, "description" + i));
        }
        
        DataTable gStatusData =
                DataTableConversion.beanToTable(groupStatus, GroupStatus.FORMAT, true);

        // Stores the converted bean as the group's groupStatus variable before any device has
        // joined the group.
        groupContext.setVariable("groupStatus", getCaller(), gStatusData);
    }

    private void fulfillGroup() throws ContextException
    {
        for (int i = 0; i < DEVICE_COUNT; i++)
        {
            String devName = "testDevice" + i;
            // The device name built here must match the one that getDeviceContext and tearDown
            // rebuild from the index.
            DeviceTestsHelper.createDevice(getServer(), devName, "com.renretec.linkserver.plugin.device.virtual");

            String path = ContextUtils.createName(ContextUtils.userContextName("admin"), "devices", devName);
            addDeviceToGroup(path);
        }
    }
    
    public Context getDeviceContext(int num)
    {
        String devName = "testDevice" + num;
        return devicesCtx.getChild(devName, getCaller());
    }
            
    public void addDeviceToGroup(String devicePath) throws ContextException
    {
        groupContext.callFunction("add", getCaller(), devicePath);
    }

    public void testStatusChanges() throws ContextException
    {
        for (int i = 0; i < DEVICE_COUNT; i++)
        {
            Context devCtx = getDeviceContext(i);
        
            DataTable var = devCtx.getVariable("int", getCaller());
            var.rec().setValue("int", 4);
            devCtx.setVariable("int", getCaller(), var);
        }
        
        // With every device at 4, the expected status is 104, the color of entry "4". Device 2 set
        // to 2 then gives 102, and device 0 set to 0 gives 100.
        checkGroupStatusChange(104);

        Context devCtx2 = getDeviceContext(2);
        DataTable var = devCtx2.getVariable("int", getCaller());
        var.rec().setValue("int", 2);
        devCtx2.setVariable("int", getCaller(), var);

        checkGroupStatusChange(102);

        Context devCtx0 = getDeviceContext(0);
        var = devCtx0.getVariable("int", getCaller());
        var.rec().setValue("int", 0);
        devCtx0.setVariable("int", getCaller(), var);

        checkGroupStatusChange(100);

        // Every device is raised to 500, including device 0, which held the lowest value.
        for (int i = 0; i < DEVICE_COUNT; i++)
        {
            Context devCtx = getDeviceContext(i);
            var = devCtx.getVariable("int", getCaller());
            var.rec().setValue("int", 500);
            devCtx.setVariable("int", getCaller(), var);
        }

        // No entry key is 500, and the expected status drops to 0.
        checkGroupStatusChange(0);
    }

    public void checkGroupStatusChange(final int expectedStatus) throws ContextException
    {
        Condition cond = new Condition()
        {

            @Override
            public boolean check()
            {
                try
                {
                    DataTable status =
                            groupContext.getVariable("contextStatus",
                                    getCaller());
                    // Compares the first field of the contextStatus record with the boxed int
                    // through equals, so the field must hold an Integer; a Long with the same
                    // value would not match.
                    return status.rec().getValue(0).equals(
                            expectedStatus);
                }
                catch (ContextException e)
                {
                    // check() cannot throw ContextException, so the exception is rethrown
                    // unchecked and ends the wait with an error.
                    throw new IllegalStateException(e);
                }
            }
        };

        // Polls the condition through TestUtils.wait with 500 and 100. If the condition still
        // fails, the message reads the status once more to report its current value.
        if (!TestUtils.wait(500, 100, cond))
        {
            fail("Group status didn't change to " + expectedStatus + "! It is: " +
                    groupContext.getVariable("contextStatus",
                            getCaller()).rec().getValue(0));
        }
    }

    @Override
    protected void tearDown() throws Exception
    {
        // The group is deleted through its parent with the server caller controller, then each
        // device by its testDevice name, all before the base tearDown.
        Context parent = groupContext.getParent();
        parent.callFunction("delete",
                getServer().getCallerController(),
                groupContext.getName());

        for (int i = 0; i < DEVICE_COUNT; i++)
        {
            devicesCtx.callFunction("delete",
                    getServer().getCallerController(), "testDevice" + i);
        }

        super.tearDown();
    }


}
