/*
 * Acceptance tests for the flat asset view, where every group the driver returns is a root with no
 * subgroups. The size check accepts either of two counts.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.groups;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class WmiDeviceDriverGroupsWithFlatViewAcceptanceTests extends WmiDeviceDriverGroupsAcceptanceTestCase {

  public WmiDeviceDriverGroupsWithFlatViewAcceptanceTests() throws Exception {
    super();
  }

  @Test
  public void testRootGroupsSize() throws ContextException, DeviceException, DisconnectionException {
    List<DeviceAssetDefinition> myGroups = getGroups();
    // Either count passes; the message shows the actual size when neither matches.
    Assert.assertTrue("Incorrect number of groups (expected 1031 or 1033, but got: " + myGroups.size() + ")", myGroups.size() == 1031 || myGroups.size() == 1033);
  }

  @Test
  public void testNoSubgroups() throws ContextException, DeviceException, DisconnectionException {
    for (DeviceAssetDefinition eachGroup : getGroups()) {
      Assert.assertTrue(eachGroup.getChildren().isEmpty());
    }
  }
}
