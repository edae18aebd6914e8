/*
 * Registers a device-server plugin under a localized name, with every lifecycle callback shown
 * left empty, so init, connect, receive, disconnect and destroy have no effect.
 */
package com.renretec.linkserver.plugin.device.stub;

import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.linkserver.plugin.context.deviceserver.DefaultDeviceServerPlugin;
import com.renretec.linkserver.plugin.context.deviceserver.DeviceServerContext;
import com.renretec.linkserver.plugin.context.deviceserver.DeviceServerController;

public class StubDevicePlugin extends DefaultDeviceServerPlugin
{
  public StubDevicePlugin()
  {
    // The display name is the dynamicDns entry of the bundle Lres loaded for its startup locale.
    super(Lres.get().getString("dynamicDns"));
  }
  
  public void init(DeviceServerContext context) throws PluginException {}
  
  public void onConnect(DeviceServerController serverController) throws PluginException{}
  
  /**
   * Incoming message bytes are discarded without being read.
   */
  public void onReceive(byte[] message) throws PluginException {}

  public void onDisconnect() throws PluginException {}
  
  public void destroy() throws PluginException {}
}
