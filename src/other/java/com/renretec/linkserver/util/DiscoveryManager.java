/*
 * Collects discovery providers from the installed device plugins, optionally keeping only those
 * whose names are listed. Each call invokes every plugin's createDiscoveryProvider again. The
 * no-argument overload keeps all providers.
 */
package com.renretec.linkserver.util;

import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.linkserver.LinkServer;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class DiscoveryManager
{
  public Collection<DiscoveryProvider> getDiscoveryProviders(Collection<String> providerNames)
  {
    List<DiscoveryProvider> providers = new LinkedList<DiscoveryProvider>();

    for (DeviceDriver dp : LinkServer.getPluginDirector().getDevicePlugins())
    {
      DiscoveryProvider provider = dp.createDiscoveryProvider();
      // Plugins returning null offer no discovery and are skipped; a null name collection keeps
      // every provider, while an empty one keeps none.
      if (provider != null && (providerNames == null || providerNames.contains(provider.getName())))
      {
        providers.add(provider);
      }
    }

    return providers;
  }

  public Collection<DiscoveryProvider> getDiscoveryProviders()
  {
    return getDiscoveryProviders(null);
  }
}
