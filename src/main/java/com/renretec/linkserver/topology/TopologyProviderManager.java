/*
 * Static registry mapping provider names to provider classes; initialize registers the custom
 * provider, and getProvider builds a new instance of the named class on every call.
 */
package com.renretec.linkserver.topology;

import java.util.Hashtable;
import java.util.Map;

public class TopologyProviderManager {
  /**
   * Hashtable synchronizes registrations and lookups; registering a name again replaces its class.
   */
  private static final Map<String, Class<? extends TopologyProvider>> PROVIDERS = new Hashtable<String, Class<? extends TopologyProvider>>();
  
  public static void initialize() {
    registerProvider("custom", CustomTopologyProvider.class);
  }
  
  public static void registerProvider(String name, Class<? extends TopologyProvider> provider) {
    PROVIDERS.put(name, provider);
  }
  
  public static TopologyProvider getProvider(String name) {
    try {
      Class<? extends TopologyProvider> providerClass = PROVIDERS.get(name);
      // An unknown name yields null rather than an exception, while a class that cannot be
      // instantiated surfaces as an unchecked RuntimeException.
      if(providerClass == null) {
        return null;
      }
      return providerClass.newInstance();
    } catch(Exception ex) {
      throw new RuntimeException();
    }
  }
}
