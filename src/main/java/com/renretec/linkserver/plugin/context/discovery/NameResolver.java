package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;

import java.util.Map;

/**
 * Used for resolving host address names (to text host titles)
 */
public interface NameResolver {
  
  /**
   * Take address, then find text host name (address title). Return specified
   * address if fail
   * 
   * @param addressString - IP or URL
   * @param serviceDescriptions - services defined on address
   * @return - host name by address
   */
  public String resolve(String addressString, Map<String, DiscoverableServiceDefinition> serviceDescriptions);
  
  /**
   * Identification integer
   */
  public Integer getId();
  
  /**
   * Localized resolver name
   */
  public String getName();
}
