/*
 * Contract for a service's definition, which names the service, describes its settings and result
 * variables and creates service instances; AbstractServiceDefinition supplies defaults.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;

import java.util.Map;

public interface ServiceDefinition<T extends Service>
{
  String getName();

  String getDescription();

  String getResultVariableName();

  String getSettingsVariableName();
  
  VariableDefinition createSettingsVariableDefinition();
  
  VariableDefinition getDefaultDiscoverySettingsVariable();
  
  Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions();
  
  /**
   * Writes the enabled flag, along with any given options, into the settings variable of the
   * device context.
   */
  void setEnabledInContext(boolean enabledFlag, DeviceContext deviceContext, DataTable serviceOptions, CallerController callerController) throws ContextException;

  void addConnectionStatusRecordsTo(DataTable dataTable);

  /**
   * Builds a service bound to the given device context; the base definition returns null.
   */
  T createService(DeviceContext deviceContext);

  DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider aDiscoveryProvider);
  
  DataTable getDefaultSettingsTable();
  
  boolean isEnabledByDefault();
}
