/*
 * Creates a device through the server's static device manager under the "admin" user name, passing
 * devName in two argument positions.
 */
package com.renretec.linkserver.plugin.context.netmanagement;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;

public class DeviceTestsHelper {

  public static DefaultDeviceContext createDevice(Server server, String devName, String pluginId) throws ContextException {
    return Server.getDeviceManager().create("admin", devName, devName, pluginId);
  }

}
