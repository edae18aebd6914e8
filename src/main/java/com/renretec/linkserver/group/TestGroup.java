/*
 * Integration tests for groups of alerts under the "admin" user, run on a server set up with
 * SetupType.NORMAL. Every test builds its group through createTestGroup, which places a group
 * named "test" under the groups context that belongs to the admin alerts context. The tests cover
 * deletion, adding and removing members, hiding members from the alerts context, and copying the
 * "childInfo" variable from one member to another once replication is turned on.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.alert.Alert;
import com.renretec.linkserver.plugin.context.alerts.AlertContext;
import com.renretec.linkserver.alert.AlertManager;
import com.renretec.linkserver.alert.AlertsContext;
import com.renretec.linkserver.context.ServerVariableUpdateListener;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestGroup extends ServerTestCase {
    private static final String MEMBER1 = "member1";
    private static final String MEMBER2 = "member2";
    private static final String MEMBER3 = "member3";
    protected static final String GROUP_NAME = "test";

    public TestGroup() throws Exception {
        super(SetupType.NORMAL);
    }

    /**
     * Checks that a group deleted through GroupManager can no longer be found by its path.
     */
    public void testCreationAndDestruction() throws Exception {
        DefaultGroupContext c = createTestGroup();

        assertNotNull(c);

        // The path is read before the delete because the context no longer exists after it.
        String fullName = c.getPath();

        GroupManager.get().delete(c);

        assertNull(getServerContext(fullName));
    }

    /**
     * The order of steps matters: members are added, one is removed, then members are hidden, and
     * only then is replication turned on and tested.
     */
    public void testMembers() throws Exception {
        GroupManager groupManager = GroupManager.get();

        DefaultGroupContext defaultGroupContext = createTestGroup();

        AlertManager alertManager = AlertManager.get();
        AlertsContext alertsContext = alertManager.getAlertsContext("admin");
        AlertContext member1 = alertManager.create("admin", new Alert(MEMBER1, "Member 1"));
        AlertContext member2 = alertManager.create("admin", new Alert(MEMBER2, "Member 2"));
        AlertContext member3 = alertManager.create("admin", new Alert(MEMBER3, "Member 3"));

        groupManager.addMember(defaultGroupContext, member1.getPath());
        groupManager.addMember(defaultGroupContext, member2.getPath());
        groupManager.addMember(defaultGroupContext, member3.getPath());

        // Each of the three alerts added by path becomes a visible child of the group.
        assertEquals(3, defaultGroupContext.getVisibleChildren(getCaller()).size());

        groupManager.removeMember(defaultGroupContext, member1.getPath());

        assertEquals(2, defaultGroupContext.getVisibleChildren(getCaller()).size());
        // Until "hideMembers" is set, a member stays visible both under the group and under the
        // admin alerts context.
        assertTrue(alertsContext.getVisibleChildren(getCaller()).contains(member2));

        defaultGroupContext.setVariableField("childInfo", "hideMembers", true, getCaller());
        defaultGroupContext.setVariableField("childInfo", "autoReplication", true, getCaller());

        // Once the group sets "hideMembers", member2 no longer shows among the alerts context's
        // visible children.
        assertFalse(alertsContext.getVisibleChildren(getCaller()).contains(member2));

        // Marks the "childInfo" variable for replication, so a change made on one member should
        // reach the others.
        defaultGroupContext.setVariableField("replication", "replicate", true,
                "variable", "childInfo", getCaller());

        // The listener on member3 counts the latch down once, when member3's "childInfo" is
        // updated, so the test can wait for replication to finish.
        final CountDownLatch latch = new CountDownLatch(1);

        member3.addEventListener("updated", new ServerVariableUpdateListener("childInfo") {
            @Override
            public void handleUpdate(Event event, DataTable variableValue) throws EventHandlingException {
                latch.countDown();
            }
        });

        String testValue = "testValue";
        member2.setVariableField("childInfo", "message", testValue, getCaller());

        // Waits at most 10 seconds; the assertion below runs whether or not the latch reached
        // zero.
        latch.await(10L, TimeUnit.SECONDS);

        assertEquals(testValue, member3.getVariable("childInfo", getCaller()).rec().getString("message"));
    }

    /**
     * Returns the group context that GroupManager creates from a new Group named GROUP_NAME.
     */
    protected DefaultGroupContext createTestGroup() throws ContextException {
        GroupManager groupManager = GroupManager.get();
        Group group = new Group(GROUP_NAME, "Test Group", false);

        return groupManager.create(groupManager.getGroupsContext(AlertManager.get().getAlertsContext("admin")), group);
    }
}
