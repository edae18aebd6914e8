/*
 * Declares what discovery needs from one kind of device: its driver and services, the settings
 * variables it adds, and how a device is created and configured for what a scan found. Only
 * getDiscoverySettings has a body. It reads one settings variable from the global configuration
 * context of the discovery plugin.
 */
package com.renretec.aggregate.common.discovery;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;

import java.util.Collection;
import java.util.List;

/**
 * The services one kind of device can be discovered by, and how devices of that kind are created
 * and set up for the services found.
 */
public interface DiscoveryProvider
{
  /**
   * The plugin id from which getDiscoverySettings builds the path of the global configuration
   * context.
   */
  String DISCOVERY_PLUGIN_ID = "com.renretec.linkserver.plugin.context.discovery";
  
  String getName();
  
  String getDescription();
  
  /**
   * The id of the driver of the devices this provider finds.
   */
  String getDriver();
  
  List<DiscoverableServiceDefinition> getAvailableServices();
  
  DiscoverableServiceDefinition getDiscoverableServiceDefinition(String serviceName);
  
  /**
   * The variables holding discovery settings, added to the discovery plugin's configuration.
   */
  Collection<VariableDefinition> getDiscoverySettingsVariableDefinitions();
  
  DeviceContext createDevice(String username, String deviceName, String description) throws ContextException;
  
  /**
   * Creates a device for a host found at the address, its connection set up for that address.
   */
  DeviceContext createDevice(String username, String deviceName, String description, String address, CallerController caller) throws ContextException;
  
  void configureService(String serviceId, boolean enable, DeviceContext deviceContext, DataTable parameters, CallerController caller) throws ContextException;
  
  /**
   * A discovery settings variable of the discovery plugin's global configuration, or null when it
   * is not available.
   */
  default DataTable getDiscoverySettings(String settingsVariable, ContextManager contextManager, CallerController caller) throws ContextException
  {
    // Without a context manager there is no configuration to read, so the method returns null
    // instead of throwing.
    if (contextManager == null)
    {
      return null;
    }
    
    // A null context here is answered with null below, the same as a missing variable.
    Context config = contextManager.get(ContextUtils.pluginGlobalConfigContextPath(DISCOVERY_PLUGIN_ID), caller);
    
    // Checking the definition first means getVariable is only asked for variables this
    // configuration defines.
    if (config == null || config.getVariableDefinition(settingsVariable) == null)
    {
      return null;
    }
    
    return config.getVariable(settingsVariable, caller);
  }
}
