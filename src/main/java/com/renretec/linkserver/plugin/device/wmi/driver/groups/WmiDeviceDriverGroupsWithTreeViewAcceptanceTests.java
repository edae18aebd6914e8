/*
 * Acceptance tests for the tree asset view, which the overridden connection properties select.
 * Root groups come from the base class cache, and getAllGroups flattens the tree breadth first so
 * checks reach every node. The tests check the root and total counts, the enabled flag against the
 * service's default set, that each parent lists a childless entry for its own class first, and the
 * subclasses of chosen classes.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.groups;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.wmi.WmiService;
import com.renretec.linkserver.plugin.device.wmi.WmiServiceDefinition;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.jmock.integration.junit4.JMock;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(JMock.class)
public class WmiDeviceDriverGroupsWithTreeViewAcceptanceTests extends WmiDeviceDriverGroupsAcceptanceTestCase {

  public WmiDeviceDriverGroupsWithTreeViewAcceptanceTests() throws Exception {
    super();
  }

  @Test
  public void testRootGroupsSize() throws ContextException, DeviceException, DisconnectionException {
    Assert.assertEquals(119, getGroups().size());
  }

  @Test
  public void testGroupsIncludeSomeClasses() throws ContextException, DeviceException, DisconnectionException {
    // The counts include the first entry for the class itself, so the 3 of Win32_CurrentTime are
    // itself, Win32_LocalTime and Win32_UTCTime, as testCurrentTimeBranch checks.
    checkGroupExiststsWithSubclassesCount("__SystemClass", 6);
    checkGroupExiststsWithSubclassesCount("__SystemSecurity", 0);
    checkGroupExiststsWithSubclassesCount("Win32_CurrentTime", 3);
  }

  @Test
  public void testGroupsCount() throws ContextException, DeviceException, DisconnectionException {
    List<DeviceAssetDefinition> allGroups = getAllGroups();
    // This total covers all levels, and again either of two counts passes.
    Assert.assertTrue("Incorrect number of groups (expected 1232 or 1234, but got: " + allGroups.size() + ")", allGroups.size() == 1232 || allGroups.size() == 1234);
  }

  @Test
  public void testEnabledByDefault() throws ContextException, DeviceException, DisconnectionException {
    for (DeviceAssetDefinition eachGroup : getAllGroups()) {
      // A group must be enabled exactly when its id is in the service's enabled-by-default set.
      Assert.assertEquals(WmiService.ENABLED_BY_DEFAULT_ASSETS.contains(eachGroup.getId()), eachGroup.isEnabled());
    }
  }

  @Test
  public void testEveryGroupWithChildrenHasAGroupForItsOwnClassAsFirstElement() throws ContextException, DeviceException,
      DisconnectionException {
    for (DeviceAssetDefinition eachGroup : getAllGroups()) {
      List<DeviceAssetDefinition> subgroups = eachGroup.getChildren();
      if (subgroups.isEmpty()) {
        continue;
      }
      // The first child must repeat the parent's id and description and have no children of its
      // own.
      DeviceAssetDefinition ownClassGroup = subgroups.get(0);
      Assert.assertEquals(eachGroup.getId(), ownClassGroup.getId());
      Assert.assertEquals(eachGroup.getDescription(), ownClassGroup.getDescription());
      Assert.assertTrue(ownClassGroup.getChildren().isEmpty());
    }
  }

  @Test
  public void testCurrentTimeBranch() throws ContextException, DeviceException, DisconnectionException {
    DeviceAssetDefinition group = findGroupNamed("Win32_CurrentTime");
    List<DeviceAssetDefinition> subgroups = group.getChildren();
    Assert.assertEquals(3, subgroups.size());
    Assert.assertEquals("Win32_CurrentTime", subgroups.get(0).getId());
    Assert.assertEquals("Win32_LocalTime", subgroups.get(1).getId());
    Assert.assertEquals("Win32_UTCTime", subgroups.get(2).getId());
  }

  /**
   * Roots are queued first and each removed group appends its children, so the result is breadth
   * first. Example: roots [A, B] where A has children [A', C] give A, B, A', C.
   */
  protected List<DeviceAssetDefinition> getAllGroups() throws ContextException, DeviceException, DisconnectionException {
    List<DeviceAssetDefinition> rootGroups = getGroups();
    List<DeviceAssetDefinition> resultGroups = new LinkedList<DeviceAssetDefinition>();
    Queue<DeviceAssetDefinition> groupsToProcess = new LinkedList<DeviceAssetDefinition>(rootGroups);
    while (!groupsToProcess.isEmpty()) {
      DeviceAssetDefinition currentGroup = groupsToProcess.remove();
      resultGroups.add(currentGroup);
      groupsToProcess.addAll(currentGroup.getChildren());
    }
    return resultGroups;
  }

  /**
   * Only root groups are searched, so a class found only deeper in the tree fails the test.
   */
  protected void checkGroupExiststsWithSubclassesCount(String classNameString, int subclassesCountInt)
      throws ContextException, DeviceException, DisconnectionException {
    DeviceAssetDefinition group = findGroupNamed(classNameString);
    checkGroupIsForClassWithSubclassesCount(group, classNameString, subclassesCountInt);
  }

  public DeviceAssetDefinition findGroupNamed(String classNameString) throws ContextException, DeviceException,
      DisconnectionException {
    // Uses a raw iterator with a cast and looks at root groups only.
    for (Iterator iterator = getGroups().iterator(); iterator.hasNext();) {
      DeviceAssetDefinition each = (DeviceAssetDefinition) iterator.next();
      if (each.getId().equals(classNameString)) {
        return each;
      }
    }
    // Assert.fail throws, so the null return is never reached but is needed to compile.
    Assert.fail("Missing group " + classNameString);
    return null;
  }

  protected void checkGroupIsForClassWithSubclassesCount(DeviceAssetDefinition group, String classNameString,
      int subclassesCountInt) {
    Assert.assertEquals(classNameString, group.getId());
    Assert.assertEquals(classNameString, group.getDescription());
    // The child count includes the entry for the class itself.
    Assert.assertEquals(subclassesCountInt, group.getChildren().size());
  }

  @Override
  public DataTable getConnectionProperties() {
    // Keeps the base connection properties and only switches the asset view to tree. The static
    // cache is reset before each test class, so groups read under the flat view are not reused
    // here.
    DataTable table = super.getConnectionProperties();
    table.rec().setValue("assetView", WmiServiceDefinition.ASSET_VIEW_TREE);
    return table;
  }
}
