/*
 * Collects discovery providers from the device plugins known to the server's plugin director. A
 * name filter can keep only the providers whose names appear in the given collection.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.ServerPluginDirector;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class DiscoveryManager
{
  public Collection<DiscoveryProvider> getDiscoveryProviders(Collection<String> providerNames)
  {
    List<DiscoveryProvider> providers = new LinkedList<>();
    
    ServerPluginDirector pluginDirector = Server.getPluginDirector();
    // Before the plugin director exists, callers get an empty list instead of an exception.
    if (pluginDirector == null)
      return providers;
    
    for (DeviceDriver dp : pluginDirector.getDevicePlugins())
    {
      DiscoveryProvider provider = dp.createDiscoveryProvider();
      // A driver that returns null offers no discovery. A null name collection means no filtering,
      // so every provider is kept.
      if (provider != null && (providerNames == null || providerNames.contains(provider.getName())))
        providers.add(provider);
    }
    
    return providers;
  }
  
  public Collection<DiscoveryProvider> getDiscoveryProviders()
  {
    return getDiscoveryProviders(null);
  }
}
