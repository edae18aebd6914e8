/*
 * Maps an address to its canonical host name through a DNS lookup, falling back to the address
 * itself; the service definitions are not used.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

public class HostNameResolver implements NameResolver {
  
  @Override
  public String resolve(String address, Map<String, DiscoverableServiceDefinition> serviceDescriptions) {
    try {
      return InetAddress.getByName(address).getCanonicalHostName();
    }
    catch (UnknownHostException ex) {
      // A failed lookup returns the input unchanged, as the resolver contract asks.
      return address;
    }
  }
  
  @Override
  public Integer getId() {
    return 1;
  }
  
  @Override
  public String getName() {
    return Lres.get().getString("hostNameResolver");
  }
  
}
