/*
 * Base for the group acceptance tests: it reads the driver's assets once and keeps them in a
 * static field that every test of the class shares. The cache is cleared before each test class
 * runs, so a subclass with other connection properties reads its own assets, and getGroups loads
 * them on its first call.
 */
package com.renretec.linkserver.plugin.device.wmi.driver.groups;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.wmi.driver.WmiDeviceDriverMockTestCase;

import java.util.List;

import org.junit.BeforeClass;

public class WmiDeviceDriverGroupsAcceptanceTestCase extends WmiDeviceDriverMockTestCase {

  protected static List<DeviceAssetDefinition> groups;

  public WmiDeviceDriverGroupsAcceptanceTestCase() throws Exception {
    super();
  }

  @BeforeClass
  public static void initialize() {
    resetGroups();
  }

  public static void resetGroups() {
    groups = null;
  }

  protected void initializeAssets() throws ContextException, DeviceException, DisconnectionException {
    groups = getDriver().readAssets();
  }

  protected List<DeviceAssetDefinition> getGroups() throws ContextException, DeviceException, DisconnectionException {
    // A null cache means the assets were not read yet; an empty list is kept and not read again.
    if (groups == null) {
      initializeAssets();
    }
    return groups;
  }

}
