/*
 * Describes WMI discovery to the discovery framework and creates WmiDiscoverableService instances
 * over the connection options table it was given.
 */
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;

public class WmiDiscoverableServiceDefinition extends DiscoverableServiceDefinition
{
  public WmiDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider, String aID, String aDescription,
    DataTable aConnectionOptions, int aDefaultDiscoveryTimeout, int aDefaultDiscoveryRetries)
  {
    // The final true is passed unchanged to the base definition, together with the caller's
    // timeout and retry defaults.
    super(aDiscoveryProvider, aID, aDescription, aConnectionOptions, aDefaultDiscoveryTimeout, aDefaultDiscoveryRetries, 
        true);
  }

  @Override
  public DiscoverableService createServiceInstance()
  {
    // Each call returns a new service over the same options table.
    return new WmiDiscoverableService(getConnectionOptions());
  }
}
