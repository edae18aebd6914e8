/*
 * Finds a user's device context by network address, optionally limited to a discovery provider's
 * driver. The first lookup expands the user's device mask once and caches an address-to-devices
 * map that later lookups reuse.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DeviceFinder
{
  /**
   * Built once on first use and never rebuilt, so devices added later, and the caller or user
   * passed on later calls, are ignored.
   */
  private Map<String, List<DefaultDeviceContext>> existingDevices = null;
  
  public DefaultDeviceContext find(String address, DiscoveryProvider provider, CallerController callerController, String userName)
  {
    List<DefaultDeviceContext> devices = getExistingNetworkDevices(callerController, userName).get(address);
    if (devices == null)
      return null;
    for (DefaultDeviceContext device : devices)
    {
      // A null provider accepts any device; otherwise the first device whose driver id equals the
      // provider's driver wins, in mask expansion order.
      if (provider != null && !device.getDriver().getId().equals(provider.getDriver()))
        continue;
      return device;
    }
    return null;
  }
  
  private Map<String, List<DefaultDeviceContext>> getExistingNetworkDevices(CallerController callerController, String userName)
  {
    if (existingDevices == null)
      initializeExistingDevices(callerController, userName);
    return existingDevices;
  }
  
  private void initializeExistingDevices(CallerController callerController, String userName)
  {
    existingDevices = new HashMap<String, List<DefaultDeviceContext>>();
    // Passing "*" as the device name makes the mask cover the user's device contexts.
    String mask = ContextUtils.deviceContextPath(userName, "*");
    List<Context> contexts = ContextUtils.expandMaskToContexts(mask, Server.getContextManager(), callerController);
    for (Context each : contexts)
    {
      if (!(each instanceof DefaultDeviceContext))
        continue;
      DefaultDeviceContext device = (DefaultDeviceContext) each;
      String address = null;
      address = device.getAddress();
      // A device without an address cannot be keyed, so it is skipped.
      if (null == address)
        continue;
      List<DefaultDeviceContext> list = existingDevices.get(address);
      if (list == null)
      {
        // Several devices may share one address, so each key holds a list.
        existingDevices.put(address, list = new LinkedList<DefaultDeviceContext>());
      }
      list.add(device);
    }
  }

}
