/*
 * Base for device server plugins. processConfig records the device server and returns the
 * plugin_config child of the device server context. It creates that child, adds it and sets its
 * description only when it is absent. Subclasses then reach both through getDeviceServer and
 * getConfigContext, which stay null until processConfig runs.
 */
package com.renretec.linkserver.plugin.context.deviceserver;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.DeviceServer;
import com.renretec.aggregate.common.plugin.BasePlugin;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.PluginConfigContext;

import org.apache.log4j.Logger;

public abstract class DefaultDeviceServerPlugin extends BasePlugin implements DeviceServerPlugin {
  private DeviceServer deviceServer;
  private PluginConfigContext configContext;

  public DefaultDeviceServerPlugin(String name) {
    super(name);
  }

  public Context processConfig(DeviceServer deviceServer, Context deviceServerContext, VariableDefinition... properties) {
    Logger.getLogger("ag.plugins").debug(getDescription() + " plugin initialization for '" + deviceServer + "'");

    this.deviceServer = deviceServer;
    configContext = (PluginConfigContext) deviceServerContext.getChild("plugin_config", Server.getCallerController());

    // An existing child keeps its own definitions; the properties passed now are used only on
    // creation.
    if (configContext == null) {
      configContext = new PluginConfigContext("plugin_config", properties);
      deviceServerContext.addChild(configContext);
      configContext.setDescription(getDescription());
    }

    return configContext;
  }

  public DeviceServer getDeviceServer() {
    return deviceServer;
  }

  protected Context getConfigContext() {
    return configContext;
  }

  /**
   * Defaults for subclasses: polling off and no status text (null).
   */
  @Override
  public boolean isPollingEnabled() {
    return false;
  }

  @Override
  public String getStatus() {
    return null;
  }
}
