/*
 * Declares the callbacks a device server plugin implements: setup through init, connection events
 * through onConnect and onDisconnect, incoming bytes through onReceive, teardown through destroy,
 * plus status and polling queries.
 */
package com.renretec.linkserver.plugin.context.deviceserver;

import com.renretec.aggregate.common.plugin.AggreGatePlugin;
import com.renretec.aggregate.common.plugin.PluginException;

public interface DeviceServerPlugin extends AggreGatePlugin
{
  public abstract String getStatus();

  public abstract void setId(String id);

  public abstract void init(DeviceServerContext context)
    throws PluginException;

  public abstract void onConnect(DeviceServerController controller)
    throws PluginException;

  public abstract void onDisconnect()
    throws PluginException;

  public abstract void onReceive(byte[] data)
    throws PluginException;

  public abstract void destroy()
    throws PluginException;

  public boolean isPollingEnabled();
}
