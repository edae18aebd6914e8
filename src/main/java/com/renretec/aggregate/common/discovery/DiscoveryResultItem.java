/*
 * Pairs a discovered service with the connection record that worked and an optional device
 * suggestion. The convenience getters reach through to the provider, a table of the parameters and
 * the suggested name. Each gives null where the part it needs is null.
 */
package com.renretec.aggregate.common.discovery;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

/**
 * One finding of a service check: the service, the connection parameters that worked and,
 * optionally, the device suggested for it.
 */
public class DiscoveryResultItem
{
  private final DiscoverableServiceDefinition serviceDefinition;
  private final DataRecord parameters;
  private final DeviceRecommendation deviceRecommendation;
  
  public DiscoveryResultItem(DiscoverableServiceDefinition serviceDefinition, DataRecord parameters)
  {
    // No recommendation is given, so getDeviceName returns null for this item.
    this(serviceDefinition, parameters, null);
  }
  
  public DiscoveryResultItem(DiscoverableServiceDefinition serviceDefinition, DataRecord parameters, DeviceRecommendation deviceRecommendation)
  {
    this.serviceDefinition = serviceDefinition;
    this.parameters = parameters;
    this.deviceRecommendation = deviceRecommendation;
  }
  
  public DiscoverableServiceDefinition getServiceDefinition()
  {
    return serviceDefinition;
  }
  
  public DiscoveryProvider getDiscoveryProvider()
  {
    // A result without a definition has no provider, so this gives null rather than failing.
    return serviceDefinition != null ? serviceDefinition.getDiscoveryProvider() : null;
  }
  
  public DataRecord getParameters()
  {
    return parameters;
  }
  
  public DataTable getParametersTable()
  {
    // Returns the DataTable that wrap makes of the single record, for code that works with tables.
    // Null parameters give null.
    return parameters != null ? parameters.wrap() : null;
  }
  
  public DeviceRecommendation getDeviceRecommendation()
  {
    return deviceRecommendation;
  }
  
  /**
   * The name of the suggested device, if any.
   */
  public String getDeviceName()
  {
    return deviceRecommendation != null ? deviceRecommendation.getName() : null;
  }
}
