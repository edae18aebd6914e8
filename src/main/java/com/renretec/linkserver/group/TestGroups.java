/*
 * Integration tests for device groups under the admin user, built through GroupManager. They cover
 * creating and deleting a group, adding and removing virtual-device members with hiding and
 * variable replication, and how the group's childInfo validityExpression controls how many
 * children are visible. Groups come from the createTestDeviceGroup helpers, which look up the
 * admin device groups context and pass a new Group bean to GroupManager.create.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.ServerVariableUpdateListener;
import com.renretec.linkserver.device.DevicesContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestGroups extends ServerTestCase
{
  private static final String MEMBER1 = "member1";
  private static final String MEMBER2 = "member2";
  private static final String MEMBER3 = "member3";
  protected static final String GROUP_NAME = "test";

  public TestGroups()
  {
    super(ServerTestCase.SetupType.FULL);
  }

  public void testCreationAndDestruction() throws Exception
  {
    DefaultGroupContext c = createTestDeviceGroup((ContextManager) getServer().getContextManager());

    assertNotNull(c);

    String fullName = c.getPath();

    // After delete, looking up the saved path again must yield null.
    GroupManager.get().delete(c);

    assertNull(getServerContext(fullName));
  }

  public void testMembers() throws Exception
  {
    GroupManager groupManager = GroupManager.get();
    DevicesContext devicesContext = getServer().getDeviceManager().getDevicesContext("admin");
    DefaultGroupContext group = createTestDeviceGroup((ContextManager) getServer().getContextManager());

    try
    {
      Context member1 = createVirtualDevice((ContextManager) getServer().getContextManager(), "admin", MEMBER1);
      Context member2 = createVirtualDevice((ContextManager) getServer().getContextManager(), "admin", MEMBER2);
      Context member3 = createVirtualDevice((ContextManager) getServer().getContextManager(), "admin", MEMBER3);

      groupManager.addMember(group, member1.getPath());
      groupManager.addMember(group, member2.getPath());
      groupManager.addMember(group, member3.getPath());

      // Three added members give three visible children; removing member1 leaves two.
      assertEquals(3, group.getVisibleChildren(getCallerController()).size());

      groupManager.removeMember(group, member1.getPath());

      assertEquals(2, group.getVisibleChildren(getCallerController()).size());

      // member2 stays listed under the devices context until hideMembers is switched on below.
      assertTrue(devicesContext.getVisibleChildren(getCallerController()).contains(member2));

      group.setVariableField("childInfo", "hideMembers", true, getCallerController());

      group.setVariableField("childInfo", "autoReplication", true, getCallerController());

      assertFalse(devicesContext.getVisibleChildren(getCallerController()).contains(member2));

      // Marks the string variable for replication across members, so a write on member2 is
      // expected to reach member3.
      group.setVariableField("replication", "replicate", true, "variable", "string", getCallerController());

      final CountDownLatch latch = new CountDownLatch(1);
      member3.addEventListener("updated", new ServerVariableUpdateListener("genericProperties")
          {
            @Override
            public void handleUpdate(Event event, DataTable variableValue)
            {
              latch.countDown();
            }
          });

      final String testValue = "testValue";
      member2.setVariableField("string", "string", testValue, getCallerController());

      // Waits up to 10 seconds for member3's listener; the test then continues either way, and the
      // assertion below checks the value.
      latch.await(10, TimeUnit.SECONDS);

      assertEquals(testValue, member3.getVariable("string", getCallerController()).rec().getString("string"));
    } finally
    {
      // The group is deleted even when an assertion fails.
      groupManager.delete(group);
    }
  }

  public void testGroupValidityExpression() throws Exception
  {
    createVirtualDevice(getContextManager(), "admin", "validityDevice1");
    createVirtualDevice(getContextManager(), "admin", "validityDevice2");
    createVirtualDevice(getContextManager(), "admin", "validityDevice3");
    Context testValidityContext = createVirtualDevice(getContextManager(), "admin", "generalValidity");

    DefaultGroupContext group = createTestDeviceGroup((ContextManager) getServer().getContextManager(), "validityGroup");
    // The expression compares generalValidity's int with 0, as cell(getVariable("<path>", "int"),
    // "int") == 0, and the test expects four visible children.
    updateAndSetGroupChildInfo(group, testValidityContext, "0");
    assertEquals(4, group.getVisibleChildren(getCallerController()).size());

    // With int set to 1 and hideMembers on, the == 0 expression no longer holds, so no children
    // are expected.
    updateAndSetVirtualIntValue(testValidityContext, 1);
    DataTable childInfo = group.getVariableClone("childInfo", getCallerController());
    childInfo.rec().setValue("hideMembers", true);
    group.setVariable("childInfo", getCallerController(), childInfo);
    assertEquals(0, group.getVisibleChildren(getCallerController()).size());
    // Switching the expression to == 1 brings back all four children.
    updateAndSetGroupChildInfo(group, testValidityContext, "1");
    assertEquals(4, group.getVisibleChildren(getCallerController()).size());

    // A literal false expression leaves no visible children, and == 1 then restores all four.
    setFalseGroupValidityExpression(group);
    assertEquals(0, group.getVisibleChildren(getCallerController()).size());
    updateAndSetGroupChildInfo(group, testValidityContext, "1");
    assertEquals(4, group.getVisibleChildren(getCallerController()).size());

    // int becomes 2 and the expression is set to false, so zero children are expected.
    updateAndSetVirtualIntValue(testValidityContext, 2);
    setFalseGroupValidityExpression(group);
    assertEquals(0, group.getVisibleChildren(getCallerController()).size());
  }

  /**
   * Writes a new int value to the given virtual device by editing its int variable table and
   * setting it back.
   */
  private void updateAndSetVirtualIntValue(Context testValidityContext, Integer value) throws ContextException
  {
    DataTable intVar = testValidityContext.getVariableClone("int", getCallerController());
    intVar.rec().setValue("int", value);
    testValidityContext.setVariable("int", getCallerController(), intVar);
  }

  private void setFalseGroupValidityExpression(Context group) throws ContextException
  {
    DataTable childInfo = group.getVariableClone("childInfo", getCallerController());
    childInfo.rec().setValue("validityExpression", "false");
    group.setVariable("childInfo", getCallerController(), childInfo);
  }

  private void updateAndSetGroupChildInfo(Context group, Context testValidityContext, String value)
      throws ContextException
  {
    DataTable childInfo = group.getVariableClone("childInfo", getCallerController());
    // Builds the expression from the device path and the compared value, the path quoted as a
    // string literal inside it.
    String validityExpression = "cell(getVariable(\""+ testValidityContext.getPath() + "\", \"int\"), \"int\") == " + value;
    childInfo.rec().setValue("validityExpression", validityExpression);
    group.setVariable("childInfo", getCallerController(), childInfo);
  }

  private static DefaultGroupContext createTestDeviceGroup(ContextManager cm) throws ContextException
  {
    return createTestDeviceGroup(cm, GROUP_NAME);
  }

  private static DefaultGroupContext createTestDeviceGroup(ContextManager cm, String name) throws ContextException
  {
    GroupManager groupManager = GroupManager.get();

    Group group = new Group(name, "Test Group", false);

    // Looks up the admin user's device groups context and casts it to GroupsContext.
    GroupsContext groupsContext = (GroupsContext) cm.get(ContextUtils.deviceGroupsContextPath("admin"), Server.getCallerController());

    return groupManager.create(groupsContext, group);
  }
}
