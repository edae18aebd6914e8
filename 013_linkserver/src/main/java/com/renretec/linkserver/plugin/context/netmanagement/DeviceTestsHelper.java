package com.renretec.linkserver.plugin.context.netmanagement;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.device.DefaultDeviceContext;

public class DeviceTestsHelper {

  /**
   * The server argument is not used; the device is always created as "admin" with devName as both
   * name and description.
   */
  public static DefaultDeviceContext createDevice(LinkServer server, String devName, String pluginId) throws ContextException {
    return LinkServer.getDeviceManager().create("admin", devName, devName, pluginId);
  }

}
