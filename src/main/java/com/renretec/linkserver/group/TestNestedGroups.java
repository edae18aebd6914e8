/*
 * Integration tests that build four device groups nested in a chain (top holds nested, which holds
 * double_nested, which holds triple_nested) plus five virtual devices owned by "admin". They check
 * two behaviours: a group's status is derived from its members' "int" values, including devices
 * inside subgroups, and a group's "hideMembers" flag removes its members from the admin devices
 * and groups lists. setUp creates all devices and groups for each test, tearDown deletes them, and
 * each test wires up the group memberships itself. Group changes are applied asynchronously, so
 * every check polls through AggreGateTestingUtils.wait until the expected state appears.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.tests.AggreGateTestingUtils;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestNestedGroups extends ServerTestCase
{
  
  private static final String MEMBER1 = "nestedGroup1";
  private static final String MEMBER2 = "nestedGroup2";
  private static final String MEMBER3 = "nestedGroup3";
  private static final String MEMBER4 = "nestedGroup4";
  private static final String MEMBER5 = "nestedGroup5";
  protected static final String GROUP_NAME = "test";
  
  private DeviceContext d1;
  private DeviceContext d2;
  private DeviceContext d3;
  private DeviceContext d4;
  private DeviceContext d5;
  
  private DefaultGroupContext top;
  private DefaultGroupContext nested;
  private DefaultGroupContext double_nested;
  private DefaultGroupContext triple_nested;
  
  public TestNestedGroups() throws Exception
  {
    super(SetupType.FULL);
  }
  
  @Override
  public void setUp() throws Exception
  {
    super.setUp();
    
    // Devices are created for "admin", so they are children of the admin devices context that
    // testHidingFromPrimaryLocation inspects.
    d1 = createVirtualDevice((ContextManager) getServer().getContextManager(), "admin", MEMBER1);
    d2 = createVirtualDevice((ContextManager) getServer().getContextManager(), "admin", MEMBER2);
    d3 = createVirtualDevice((ContextManager) getServer().getContextManager(), "admin", MEMBER3);
    d4 = createVirtualDevice((ContextManager) getServer().getContextManager(), "admin", MEMBER4);
    d5 = createVirtualDevice((ContextManager) getServer().getContextManager(), "admin", MEMBER5);
    
    // The groups start with no members; each gets the same status rules from createGroup.
    top = createGroup("top");
    nested = createGroup("nested");
    double_nested = createGroup("double_nested");
    triple_nested = createGroup("triple_nested");
  }
  
  @Override
  public void tearDown() throws Exception
  {
    // Devices and groups are removed before super.tearDown, which is the reverse of setUp, where
    // the superclass sets up first.
    deleteVirtualDevice(d1);
    deleteVirtualDevice(d2);
    deleteVirtualDevice(d3);
    deleteVirtualDevice(d4);
    deleteVirtualDevice(d5);
    GroupManager.get().delete(top);
    GroupManager.get().delete(nested);
    GroupManager.get().delete(double_nested);
    GroupManager.get().delete(triple_nested);
    super.tearDown();
  }
  
  /**
   * Creates an empty group in the admin groups context and gives it status rules that map each
   * member's "int" value to a status code. The tests depend on these codes.
   */
  public DefaultGroupContext createGroup(String name) throws ContextException
  {
    GroupManager groupManager = GroupManager.get();
    
    Group group = new Group(name, name, false);
    
    // The groups context of the same "admin" user that owns the devices, so groups and devices
    // share one caller and one location tree.
    String groupsContextPath = ContextUtils.deviceGroupsContextPath("admin");
    
    GroupsContext groupsContext = (GroupsContext) getServer().getContextManager().get(groupsContextPath, getServer().getCallerController());
    
    DefaultGroupContext gc = groupManager.create(groupsContext, group);
    
    GroupStatus gs = new GroupStatus();
    gs.setEnabled(true);
    gs.setVariable("int");
    // The expression is evaluated against each member's "int" variable, and its result selects one
    // of the entries below.
    gs.setExpression("{int}");
    // Result "2" gives 113, "1" gives 112 and "0" gives 111; for example, a device with int = 1
    // maps to 112.
    gs.addStatus(new GroupStatusEntry("2", 113, "red"));
    gs.addStatus(new GroupStatusEntry("1", 112, "yellow"));
    gs.addStatus(new GroupStatusEntry("0", 111, "green"));
    // The rules only take effect once they are written into the group's "groupStatus" variable as
    // a data table.
    gc.setVariable("groupStatus", getServer().getCallerController(), gs.toDataTable());
    
    return gc;
  }
  
  public void testSubgroupStatus() throws Exception
  {
    
    // A group without any device members is expected to report status 0, not one of the configured
    // codes.
    awaitContextStatus(0, top);
    
    GroupManager.get().addMember(top, nested.getPath());
    
    awaitContextStatus(0, top);
    
    // Linking groups alone adds no devices, so every group in the chain stays at 0.
    GroupManager.get().addMember(nested, double_nested.getPath());
    
    awaitContextStatus(0, top);
    awaitContextStatus(0, nested);
    
    GroupManager.get().addMember(double_nested, triple_nested.getPath());
    
    awaitContextStatus(0, top);
    awaitContextStatus(0, nested);
    awaitContextStatus(0, double_nested);
    awaitContextStatus(0, triple_nested);
    
    // New devices are expected to hold int = 0, so the first device member moves top to 111.
    GroupManager.get().addMember(top, d1.getPath());
    
    awaitContextStatus(111, top);
    
    GroupManager.get().addMember(nested, d2.getPath());
    
    awaitContextStatus(111, top);
    awaitContextStatus(111, nested);
    
    GroupManager.get().addMember(double_nested, d3.getPath());
    
    awaitContextStatus(111, top);
    awaitContextStatus(111, nested);
    awaitContextStatus(111, double_nested);
    
    GroupManager.get().addMember(triple_nested, d4.getPath());
    GroupManager.get().addMember(triple_nested, d5.getPath());
    
    awaitContextStatus(111, top);
    awaitContextStatus(111, nested);
    awaitContextStatus(111, double_nested);
    awaitContextStatus(111, triple_nested);
    
    // d1 is a direct member of top only, so only top turns to 112; groups lower in the chain do
    // not see it.
    d1.setVariableField("int", "int", 1, Server.getCallerController());
    
    awaitContextStatus(112, top);
    awaitContextStatus(111, nested);
    awaitContextStatus(111, double_nested);
    awaitContextStatus(111, triple_nested);
    
    d1.setVariableField("int", "int", 0, Server.getCallerController());
    
    awaitContextStatus(111, top);
    awaitContextStatus(111, nested);
    awaitContextStatus(111, double_nested);
    awaitContextStatus(111, triple_nested);
    
    // d4 sits in the deepest group, and its value propagates up through every ancestor, so all
    // four groups become 112.
    d4.setVariableField("int", "int", 1, Server.getCallerController());
    
    awaitContextStatus(112, top);
    awaitContextStatus(112, nested);
    awaitContextStatus(112, double_nested);
    awaitContextStatus(112, triple_nested);
    
    // d3 = 2 raises double_nested and its ancestors to 113, but triple_nested does not contain d3
    // and keeps 112 from d4. The expected status is the highest code found in the group or any
    // group below it.
    d3.setVariableField("int", "int", 2, Server.getCallerController());
    
    awaitContextStatus(113, top);
    awaitContextStatus(113, nested);
    awaitContextStatus(113, double_nested);
    awaitContextStatus(112, triple_nested);
    
    d5.setVariableField("int", "int", 2, Server.getCallerController());
    
    awaitContextStatus(113, top);
    awaitContextStatus(113, nested);
    awaitContextStatus(113, double_nested);
    awaitContextStatus(113, triple_nested);
    
    // With d5 gone, triple_nested falls back to d4's 112, while double_nested and above still see
    // d3 = 2 and stay at 113.
    GroupManager.get().removeMember(triple_nested, d5.getPath());
    
    awaitContextStatus(113, top);
    awaitContextStatus(113, nested);
    awaitContextStatus(113, double_nested);
    awaitContextStatus(112, triple_nested);
    
    // After these removals, d4 = 1 is the only device left in the chain, so every group is
    // expected at 112.
    GroupManager.get().removeMember(double_nested, d3.getPath());
    GroupManager.get().removeMember(nested, d2.getPath());
    GroupManager.get().removeMember(top, d1.getPath());
    
    awaitContextStatus(112, top);
    awaitContextStatus(112, nested);
    awaitContextStatus(112, double_nested);
    awaitContextStatus(112, triple_nested);
    
    d4.setVariableField("int", "int", 0, Server.getCallerController());
    
    awaitContextStatus(111, top);
    awaitContextStatus(111, nested);
    awaitContextStatus(111, double_nested);
    awaitContextStatus(111, triple_nested);
    
    // Removing the last device leaves every group without members, so each reports status 0
    // again, as at the start.
    GroupManager.get().removeMember(triple_nested, d4.getPath());
    
    awaitContextStatus(0, top);
    awaitContextStatus(0, nested);
    awaitContextStatus(0, double_nested);
    awaitContextStatus(0, triple_nested);
    
  }
  
  /**
   * Polls until the context's current status code equals the expected one, then fails the test if
   * the wait gave up first.
   */
  private void awaitContextStatus(final int status, final Context context) throws Exception
  {
    boolean result = AggreGateTestingUtils.wait(500, 10, new Condition()
    {
      @Override
      public boolean check()
      {
        return status == context.getStatus().getStatus();
      }
    });
    assertTrue(result);
  }
  
  /**
   * Builds the full chain with devices at every level, then toggles "hideMembers" on different
   * levels and checks what stays in the admin devices list and the admin groups list.
   */
  public void testHidingFromPrimaryLocation() throws Exception
  {
    GroupManager.get().addMember(top, nested.getPath());
    GroupManager.get().addMember(nested, double_nested.getPath());
    GroupManager.get().addMember(double_nested, triple_nested.getPath());
    
    GroupManager.get().addMember(top, d1.getPath());
    GroupManager.get().addMember(nested, d2.getPath());
    GroupManager.get().addMember(double_nested, d3.getPath());
    GroupManager.get().addMember(triple_nested, d4.getPath());
    GroupManager.get().addMember(triple_nested, d5.getPath());
    
    // The admin devices context is the devices' primary location, the list from which group
    // members get hidden.
    Context devicesContext = getServer().getContextManager().get(ContextUtils.devicesContextPath("admin"), Server.getCallerController());
    
    String groupsContextPath = ContextUtils.deviceGroupsContextPath("admin");
    
    GroupsContext groupsContext = (GroupsContext) getServer().getContextManager().get(groupsContextPath, Server.getCallerController());
    
    // With "hideMembers" not yet set on any group, every device and group is expected to be
    // visible.
    awaitVisibleChild(devicesContext, d1, true);
    awaitVisibleChild(devicesContext, d2, true);
    awaitVisibleChild(devicesContext, d3, true);
    awaitVisibleChild(devicesContext, d4, true);
    awaitVisibleChild(devicesContext, d5, true);
    
    awaitVisibleChild(groupsContext, top, true);
    awaitVisibleChild(groupsContext, nested, true);
    awaitVisibleChild(groupsContext, double_nested, true);
    awaitVisibleChild(groupsContext, triple_nested, true);
    
    // triple_nested has only devices as members, so hiding removes d4 and d5 from the devices list
    // and leaves the groups list unchanged.
    triple_nested.setVariableField("childInfo", "hideMembers", true, Server.getCallerController());
    
    awaitVisibleChild(devicesContext, d1, true);
    awaitVisibleChild(devicesContext, d2, true);
    awaitVisibleChild(devicesContext, d3, true);
    awaitVisibleChild(devicesContext, d4, false);
    awaitVisibleChild(devicesContext, d5, false);
    
    awaitVisibleChild(groupsContext, top, true);
    awaitVisibleChild(groupsContext, nested, true);
    awaitVisibleChild(groupsContext, double_nested, true);
    awaitVisibleChild(groupsContext, triple_nested, true);
    
    // Hiding applies to the whole subtree: d2, d3, d4 and d5 disappear, and so do the subgroups
    // double_nested and triple_nested. nested itself stays visible because top is not hiding.
    nested.setVariableField("childInfo", "hideMembers", true, Server.getCallerController());
    
    awaitVisibleChild(devicesContext, d1, true);
    awaitVisibleChild(devicesContext, d2, false);
    awaitVisibleChild(devicesContext, d3, false);
    awaitVisibleChild(devicesContext, d4, false);
    awaitVisibleChild(devicesContext, d5, false);
    
    awaitVisibleChild(groupsContext, top, true);
    awaitVisibleChild(groupsContext, nested, true);
    awaitVisibleChild(groupsContext, double_nested, false);
    awaitVisibleChild(groupsContext, triple_nested, false);
    
    // top belongs to no group, so it stays listed while everything beneath it is hidden.
    top.setVariableField("childInfo", "hideMembers", true, Server.getCallerController());
    
    awaitVisibleChild(devicesContext, d1, false);
    awaitVisibleChild(devicesContext, d2, false);
    awaitVisibleChild(devicesContext, d3, false);
    awaitVisibleChild(devicesContext, d4, false);
    awaitVisibleChild(devicesContext, d5, false);
    
    awaitVisibleChild(groupsContext, top, true);
    awaitVisibleChild(groupsContext, nested, false);
    awaitVisibleChild(groupsContext, double_nested, false);
    awaitVisibleChild(groupsContext, triple_nested, false);
    
    // Clearing nested's flag changes nothing here, because top still hides its whole subtree.
    nested.setVariableField("childInfo", "hideMembers", false, Server.getCallerController());
    
    awaitVisibleChild(devicesContext, d1, false);
    awaitVisibleChild(devicesContext, d2, false);
    awaitVisibleChild(devicesContext, d3, false);
    awaitVisibleChild(devicesContext, d4, false);
    awaitVisibleChild(devicesContext, d5, false);
    
    awaitVisibleChild(groupsContext, top, true);
    awaitVisibleChild(groupsContext, nested, false);
    awaitVisibleChild(groupsContext, double_nested, false);
    awaitVisibleChild(groupsContext, triple_nested, false);
    
    // With top cleared, d4 and d5 stay hidden because triple_nested still has its own flag set.
    top.setVariableField("childInfo", "hideMembers", false, Server.getCallerController());
    
    awaitVisibleChild(devicesContext, d1, true);
    awaitVisibleChild(devicesContext, d2, true);
    awaitVisibleChild(devicesContext, d3, true);
    awaitVisibleChild(devicesContext, d4, false);
    awaitVisibleChild(devicesContext, d5, false);
    
    awaitVisibleChild(groupsContext, top, true);
    awaitVisibleChild(groupsContext, nested, true);
    awaitVisibleChild(groupsContext, double_nested, true);
    awaitVisibleChild(groupsContext, triple_nested, true);
    
    // With every flag cleared, the state matches the starting one.
    triple_nested.setVariableField("childInfo", "hideMembers", false, Server.getCallerController());
    
    awaitVisibleChild(devicesContext, d1, true);
    awaitVisibleChild(devicesContext, d2, true);
    awaitVisibleChild(devicesContext, d3, true);
    awaitVisibleChild(devicesContext, d4, true);
    awaitVisibleChild(devicesContext, d5, true);
    
    awaitVisibleChild(groupsContext, top, true);
    awaitVisibleChild(groupsContext, nested, true);
    awaitVisibleChild(groupsContext, double_nested, true);
    awaitVisibleChild(groupsContext, triple_nested, true);
  }
  
  /**
   * Checks that a device hidden because of membership reappears in the devices list when removed,
   * whether the hiding group is top or the group nested under it.
   */
  public void testRemoveFromNestedGroup() throws Exception
  {
    GroupManager.get().addMember(top, nested.getPath());
    
    // Both groups hide members before d1 joins either, so visibility depends only on membership.
    top.setVariableField("childInfo", "hideMembers", true, Server.getCallerController());
    nested.setVariableField("childInfo", "hideMembers", true, Server.getCallerController());
    
    Context devicesContext = getServer().getContextManager().get(ContextUtils.devicesContextPath("admin"), Server.getCallerController());
    
    GroupManager.get().addMember(top, nested.getPath());
    
    // d1 is not yet a member of any group, so it is expected to be listed.
    assertAwaitVisibleChild(devicesContext, d1, true);
    
    GroupManager.get().addMember(top, d1.getPath());
    
    assertAwaitVisibleChild(devicesContext, d1, false);
    
    GroupManager.get().removeMember(top, d1.getPath());
    
    assertAwaitVisibleChild(devicesContext, d1, true);
    
    // nested hides its own members too, so direct membership in the subgroup hides d1 as well.
    GroupManager.get().addMember(nested, d1.getPath());
    
    assertAwaitVisibleChild(devicesContext, d1, false);
    
    GroupManager.get().removeMember(nested, d1.getPath());
    
    assertAwaitVisibleChild(devicesContext, d1, true);
    
  }
  
  /**
   * Polls the visible children of the context until the child's presence matches the expected
   * visibility.
   */
  private void awaitVisibleChild(final Context context, final Context child, final boolean visible) throws Exception
  {
    AggreGateTestingUtils.wait(500, 10, new Condition()
    {
      @Override
      public boolean check()
      {
        boolean visibility = context.getVisibleChildren(Server.getCallerController()).contains(child);
        // Equivalent to visibility == visible: true when the child is listed and should be, or is
        // absent and should be.
        return visible ? visibility : !visibility;
      }
    });
  }
  
  /**
   * Same polling as awaitVisibleChild, but it also fails the test when the expected visibility is
   * not reached before the wait ends.
   */
  private void assertAwaitVisibleChild(final Context context, final Context child, final boolean visible) throws Exception
  {
    boolean result = AggreGateTestingUtils.wait(500, 10, new Condition()
    {
      @Override
      public boolean check()
      {
        boolean visibility = context.getVisibleChildren(Server.getCallerController()).contains(child);
        return visible ? visibility : !visibility;
      }
    });
    assertTrue(result);
  }
}
