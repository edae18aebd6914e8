/*
 * Describes one service a discovery provider can probe for, and starts the probe. check asks
 * createServiceInstance for a checker and hands it this definition and the address. Subclasses
 * that can probe therefore override createServiceInstance, and those that can tell the device type
 * also override priority and deviceType. Timeout, retries, connection options and useService are
 * mutable settings. clone gives each copy its own connection options table, so one scan can change
 * them without touching the shared definition.
 */
package com.renretec.aggregate.common.discovery;

import com.renretec.aggregate.common.datatable.DataTable;

import java.util.List;

/**
 * A service a discovery provider can look for: its name and description, the connection options
 * tried, the timeout and retries of each check, and whether it is checked when the user does not
 * choose. Definitions that can tell the type of the device found give it a priority above zero.
 */
public class DiscoverableServiceDefinition implements Cloneable
{
  public static final String DEFAULT_DEVICE_TYPE = "generic";
  
  private final DiscoveryProvider discoveryProvider;
  private final String name;
  private final String description;
  private DataTable connectionOptions;
  private long discoveryTimeout;
  private int discoveryRetries;
  private final boolean enabledByDefault;
  /**
   * Starts true whatever enabledByDefault says, and only setUseService changes it.
   */
  private boolean useService = true;
  
  public DiscoverableServiceDefinition(DiscoveryProvider discoveryProvider, String name, String description, DataTable connectionOptions, int defaultDiscoveryTimeout, int defaultDiscoveryRetries, boolean enabledByDefault)
  {
    this.discoveryProvider = discoveryProvider;
    this.name = name;
    this.description = description;
    this.connectionOptions = connectionOptions;
    // The int defaults are kept as the starting values of settings that the setters may later
    // change.
    this.discoveryTimeout = defaultDiscoveryTimeout;
    this.discoveryRetries = defaultDiscoveryRetries;
    this.enabledByDefault = enabledByDefault;
  }
  
  /**
   * A checker for this service; definitions that can be checked override it.
   */
  /**
   * A copy with its own connection options, so that one scan's changes stay with that scan.
   */
  @Override
  public DiscoverableServiceDefinition clone()
  {
    try
    {
      // super.clone copies fields shallowly, so the provider and strings are shared. Only the
      // connection options table is copied separately.
      DiscoverableServiceDefinition res = (DiscoverableServiceDefinition) super.clone();
      res.connectionOptions = connectionOptions != null ? connectionOptions.clone() : null;
      return res;
    }
    catch (CloneNotSupportedException ex)
    {
      // Cannot happen, because the class implements Cloneable. Wrapping the checked exception lets
      // clone declare no throws clause.
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  public DiscoverableService createServiceInstance()
  {
    // The base definition cannot probe, so calling check on it always ends in this exception.
    throw new UnsupportedOperationException("Service '" + name + "' cannot be discovered");
  }
  
  /**
   * Checks the address for this service with a new checker.
   */
  public List<DiscoveryResultItem> check(String address, long timeout, int retries)
  {
    // Creates a new checker for every call. It uses the timeout and retries passed in, not the
    // stored discoveryTimeout and discoveryRetries.
    return createServiceInstance().check(this, address, timeout, retries);
  }
  
  /**
   * How much this definition's idea of the device type counts; zero means it has none.
   */
  public Integer priority()
  {
    // The base returns zero, meaning its deviceType answer carries no real guess.
    return 0;
  }
  
  public String deviceType(String address)
  {
    // The base ignores the address and always answers the generic type.
    return DEFAULT_DEVICE_TYPE;
  }
  
  public DiscoveryProvider getDiscoveryProvider()
  {
    return discoveryProvider;
  }
  
  public String getName()
  {
    return name;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public DataTable getConnectionOptions()
  {
    return connectionOptions;
  }
  
  public void setConnectionOptions(DataTable connectionOptions)
  {
    this.connectionOptions = connectionOptions;
  }
  
  /**
   * Milliseconds one check may take.
   */
  public long getDiscoveryTimeout()
  {
    return discoveryTimeout;
  }
  
  public void setDiscoveryTimeout(long discoveryTimeout)
  {
    this.discoveryTimeout = discoveryTimeout;
  }
  
  public int getDiscoveryRetries()
  {
    return discoveryRetries;
  }
  
  public void setDiscoveryRetries(int discoveryRetries)
  {
    this.discoveryRetries = discoveryRetries;
  }
  
  public boolean isEnabledByDefault()
  {
    return enabledByDefault;
  }
  
  public boolean isUseService()
  {
    return useService;
  }
  
  public void setUseService(boolean useService)
  {
    this.useService = useService;
  }
  
  @Override
  public String toString()
  {
    return description != null ? description : name;
  }
}
