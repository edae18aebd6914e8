/*
 * Tests group replication of the "normal" variable across three virtual devices. Each test makes a
 * group with two members, enables "autoReplication", writes a value on member1, then checks
 * member2 after a short wait. It then adds member3 and checks that member3 also receives the value
 * after joining. The first test sets the "replicate" flag on the replication row for "normal". The
 * second first creates a common table from member1's "normal" and sets "useMaster" on that row
 * instead. Both delete the group before the devices.
 */
package com.renretec.linkserver.plugin.context.cdata;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestReplication extends ServerTestCase
{
  private static final String MEMBER1 = "member1";
  private static final String MEMBER2 = "member2";
  private static final String MEMBER3 = "member3";

  public TestReplication()
  {
    super(SetupType.FULL);
  }

  public void testMemberToMemberReplication() throws Exception
  {
    GroupManager groupManager = GroupManager.get();

    DefaultGroupContext group = createTestDeviceGroup();

    DefaultDeviceContext member1 = createVirtualDevice(MEMBER1);
    DefaultDeviceContext member2 = createVirtualDevice(MEMBER2);
    DefaultDeviceContext member3 = createVirtualDevice(MEMBER3);

    groupManager.addMember(group, member1.getPath());
    groupManager.addMember(group, member2.getPath());

    group.setVariableField("childInfo", "autoReplication", true, Server.getCallerController());
    // Sets "replicate" to true in the replication row whose "variable" field equals "normal".
    group.setVariableField("replication", "replicate", true, "variable", "normal", Server.getCallerController());

    member1.setVariable("normal", Server.getCallerController(), new Object[]{"test001"});

    // Give replication time to propagate
    Thread.sleep(100L);

    assertEquals("test001", member2.getVariable("normal", Server.getCallerController()).get());

    // member3 joins after the value was written, so this checks that existing values reach a newly
    // added member.
    groupManager.addMember(group, member3.getPath());

    // Waits for the newly joined member3 to receive the value before its variable is read.
    Thread.sleep(100L);

    assertEquals("test001", member3.getVariable("normal", Server.getCallerController()).get());

    groupManager.delete(group);

    deleteVirtualDevice(member1);
    deleteVirtualDevice(member2);
    deleteVirtualDevice(member3);
  }

  public void testCommonTableReplication() throws Exception
  {
    GroupManager groupManager = GroupManager.get();

    DefaultGroupContext group = createTestDeviceGroup();

    DefaultDeviceContext member1 = createVirtualDevice(MEMBER1);
    DefaultDeviceContext member2 = createVirtualDevice(MEMBER2);
    DefaultDeviceContext member3 = createVirtualDevice(MEMBER3);

    groupManager.addMember(group, member1.getPath());
    groupManager.addMember(group, member2.getPath());

    group.setVariableField("childInfo", "autoReplication", true, Server.getCallerController());

    member1.setVariable("normal", Server.getCallerController(), new Object[]{"test002"});

    Context cdc = CommonDataManager.get().getCommonDataContext("admin");
    // Copies member1's "normal" variable into a new common table in the admin common data context
    // before the replication setting is changed.
    cdc.callFunction("createFromVariable", Server.getCallerController(), member1.getPath(), "normal");

    // Sets "useMaster" instead of "replicate" on the same "normal" row, so member2 and member3 are
    // expected to end up with "test002".
    group.setVariableField("replication", "useMaster", true, "variable", "normal", Server.getCallerController());

    // Give replication time to propagate
    Thread.sleep(100L);

    assertEquals("test002", member2.getVariable("normal", Server.getCallerController()).get());

    groupManager.addMember(group, member3.getPath());

    Thread.sleep(100L);

    assertEquals("test002", member3.getVariable("normal", Server.getCallerController()).get());

    groupManager.delete(group);

    deleteVirtualDevice(member1);
    deleteVirtualDevice(member2);
    deleteVirtualDevice(member3);
  }

  private DefaultGroupContext createTestDeviceGroup() throws ContextException
  {
    // Gets the admin device groups context, under which the test group is created.
    GroupsContext groupsContext = (GroupsContext) getContextManager().get(ContextUtils.deviceGroupsContextPath("admin"), getCallerController());
    return GroupManager.get().create(groupsContext, new Group("test", "Test Group", false));
  }
}
