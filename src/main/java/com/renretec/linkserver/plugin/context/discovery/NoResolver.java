/*
 * Resolver with id 0 that leaves every address as it is, so hosts keep their raw address as their
 * name.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;

import java.util.Map;

public class NoResolver implements NameResolver {
  
  @Override
  public String resolve(String addressString, Map<String, DiscoverableServiceDefinition> serviceDescriptions) {
    // The service definitions are not consulted.
    return addressString;
  }
  
  @Override
  public Integer getId() {
    return 0;
  }
  
  @Override
  public String getName() {
    return Lres.get().getString("noResolver");
  }
  
}
