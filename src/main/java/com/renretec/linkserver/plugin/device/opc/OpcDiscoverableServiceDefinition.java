/*
 * Defines discovery under the provider's own name and description, with a new options table in
 * FORMAT_DISCOVERY_CONNECTION_OPTIONS and the fixed TIMEOUT and RETRIES. Each call to
 * createServiceInstance builds a fresh service from the connection options held at that moment.
 */
package com.renretec.linkserver.plugin.device.opc;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableService;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;

/**
 * The one OPC discovery service: its connection options are the credential records tried in turn.
 */
public class OpcDiscoverableServiceDefinition extends DiscoverableServiceDefinition
{
  private static final int TIMEOUT = 10000;
  private static final int RETRIES = 1;
  
  public OpcDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider)
  {
    super(discoveryProvider, discoveryProvider.getName(), discoveryProvider.getDescription(), new DataTable(OpcDeviceDriver.FORMAT_DISCOVERY_CONNECTION_OPTIONS, true), TIMEOUT, RETRIES, true);
  }
  
  @Override
  public DiscoverableService createServiceInstance()
  {
    return new OpcDiscoverableService(getConnectionOptions());
  }
}
