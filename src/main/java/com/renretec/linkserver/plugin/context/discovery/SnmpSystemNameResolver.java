/*
 * Resolver with id 2 that reads the device's name over SNMP using the snmp service definition's
 * connection options, and falls back to host name lookup when no name comes back.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.linkserver.plugin.device.snmp.SnmpData;
import com.renretec.linkserver.plugin.device.snmp.SnmpDeviceProxy;

import java.util.Map;

public class SnmpSystemNameResolver extends HostNameResolver {
  
  @Override
  public Integer getId() {
    return 2;
  }
  
  @Override
  public String getName() {
    return Lres.get().getString("snmpSystemNameResolver");
  }
  
  @Override
  public String resolve(String address, Map<String, DiscoverableServiceDefinition> serviceDescriptions) {
    // The definitions map is expected to hold an entry under snmp.
    DiscoverableServiceDefinition def = serviceDescriptions.get("snmp");
    DataTable connectionProperties = def.getConnectionOptions();
    String name = null;
    try {
      SnmpDeviceProxy proxy = new SnmpDeviceProxy(address, connectionProperties.rec(), false);
      // Any failure while building the proxy or reading the value leaves name null and is only
      // logged at debug level.
      name = proxy.readScalarVariable("1.3.6.1.2.1.1.5.0", new SnmpData());
    }
    catch (Exception ex) {
      DiscoveryPerformer.getLogger().debug("Exception while getting sysName from " + address, ex);
    }
    
    if (name != null) {
      return name;
    }
    else {
      return super.resolve(address, serviceDescriptions);
    }
    
  }
  
}
