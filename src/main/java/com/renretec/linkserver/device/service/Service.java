package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceEntities;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;

import java.util.List;

/**
 * A <code>Service</code> represents a named plugin that performs a particular task with one or more components of an information system. In many cases it is a networking protocol-aware component that
 * allows communication with remote hosts, but it shouldn't be necessarily the case.
 * <p>
 * <code>Service</code> objects may have different kinds of entities. Variables allow to perform a particular task once or periodically, depending on how they are configured by a user.
 * <p>
 * Events may accompany variables to notify about successful or unsuccessful operations. Functions are used to calls that don't require persistent storing of the result.
 * </p>
 */
public interface Service extends Comparable<Service>
{

  /**
   * This method is invoked by synchronization logic before a new synchronization session and allows to do some preliminary operations before it starts.
   */
  void startSynchronization();

  /**
   * Retrieves all potential asset definitions needed for the variables supported by this service.
   * 
   * @return list of asset definitions
   */
  List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException, DisconnectionException;

  /**
   * Retrieves all potential variables supported by a service and their handlers passing asset variable definitions for use in the discovery process in case the service needs these variables to discover
   * its variables.
   * 
   * @param assetDefinitions the asset variable definitions needed for the discovery.
   * @param entities information about the existing entities provided by the device context
   * @return list of variable definitions and their synchronization handlers
   */
  List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers(List<DeviceAssetDefinition> assetDefinitions, DeviceEntities entities) throws ContextException,
      DeviceException, DisconnectionException;

  /**
   * Retrieves all potential variables supported by a service and their handlers.
   * 
   * @return list of variable definitions and their synchronization handlers
   */
  List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers(DeviceEntities entities) throws ContextException, DeviceException, DisconnectionException;

  /**
   * All the variables of the service.
   */
  List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException, DisconnectionException;

  List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers(List<DeviceAssetDefinition> assetDefinitions) throws ContextException, DeviceException, DisconnectionException;

  /**
   * Fetches variable definition having known only its name. If no such variable is implemented in the service, <code>null</code> is returned.
   * 
   * @param variableName name of the variable to be discovered
   * 
   * @return <code>VariableDefinition</code> instance for the requested variable or null if no such variable is implemented
   */
  VariableDefinition discoverVariable(String variableName);

  /**
   * @return list of function definitions
   */
  List<FunctionDefinition> readFunctionDefinitions() throws ContextException, DeviceException, DisconnectionException;

  /**
   * Retrieves all potential functions supported by a service passing asset variable definitions for use in the discovery process in case the service needs these variables to discover its functions.
   * 
   * @param assetDefinitions asset variable definitions needed for the discovery
   * 
   * @return list of function definitions
   */
  List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assetDefinitions) throws ContextException, DeviceException, DisconnectionException;

  /**
   * @param entities the important entities existing in the service's device
   * 
   * @return list of event definitions to be supported by the service with the given service configuration
   */
  List<EventDefinition> readEventDefinitions(DeviceEntities entities) throws ContextException, DeviceException, DisconnectionException;

  /**
   * Retrieves all potential events supported by a service passing asset variable definitions for use in the discovery process in case the service needs these variables to discover its events.
   * 
   * @param assetDefinitions asset variable definitions needed for the discovery
   * @param entities the important entities existing in the service's device
   * 
   * @return list of event definitions
   */
  List<EventDefinition> readEventDefinitions(List<DeviceAssetDefinition> assetDefinitions, DeviceEntities entities) throws ContextException, DeviceException, DisconnectionException;

  /**
   * Callers should check this before executeFunction; AbstractService returns false and its
   * executeFunction always throws.
   */
  boolean canExecuteFunction(FunctionDefinition functionDefinition);

  /**
   * Calls the {@code functionDefinition}.
   * 
   * @param functionDefinition
   * @param parametersDataTable
   * 
   * @return result of the call
   * 
   * @throws DeviceException
   * @throws ContextException
   */
  DataTable executeFunction(FunctionDefinition functionDefinition, DataTable parametersDataTable) throws DeviceException, ContextException, DisconnectionException;

  /**
   * Reads variable value from device.
   * 
   * @param variableDefinition
   * @param alwaysReadAssetVariables if true then asset variables would be read first
   * 
   * @return variable value data table
   */
  DataTable readVariableValue(VariableDefinition variableDefinition, boolean alwaysReadAssetVariables) throws ContextException, DeviceException, DisconnectionException;

  /**
   * Tells if the service is ready to synchronize.
   */
  boolean isEnabled();
  
  /**
   * Returns whether the service handled the write; AbstractService returns false for every
   * variable.
   */
  boolean writeVariableValue(VariableDefinition vd, DataTable newDataTable, DataTable oldDataTable) throws ContextException, DeviceException, DisconnectionException;

  /**
   * This method is invoked at the end of every synchronization session and allows to do some cleanup operations.
   */
  void finishSynchronization();

  /**
   * Tells whether the service is online or has a problem reaching the target hardware or service.
   * 
   * @return {@code false} for "offline" and e.g. problem with connection; {@code null} for "state is unknown"; {@code true} for "connection works"
   */
  Boolean isOnline();

  /**
   * Returns detailed information about service status and most recent problems.
   * 
   * @return result of most recent service connection attempts.
   */
  ServiceOutage getOutage();

  /**
   * Returns the description of encountered problem. This method is a shortcut for the following call:
   * 
   * <pre>
   * getOutage().getReason()
   * </pre>
   * 
   * @return description of a current service problem
   * 
   * @see ServiceOutage#getReason()
   */
  String getOutageReason();

  /**
   * Starts the outage, or adds a new reason to the running one.
   */
  default void startOutage(String reason)
  {
    getOutage().start(reason);
  }

  /**
   * Ends the running outage, firing its event if it lasted a second or more.
   */
  default void finishOutage()
  {
    getOutage().stop();
  }

  /**
   * Opens any connection the service needs; AbstractService does nothing here.
   */
  void connect() throws DeviceException;

  /**
   * Releases what connect opened; AbstractService does nothing here.
   */
  void disconnect() throws DeviceException;

  /**
   * Returns the definition of this service.
   * 
   * @return the service definition
   * 
   * @see ServiceDefinition
   */
  ServiceDefinition getDefinition();

  /**
   * Sets a device context to the service.
   */
  void setDeviceContext(DeviceContext deviceContext);
  
  /**
   * Called with the name of an access setting that changed; AbstractService ignores it.
   */
  void accessSettingUpdated(String name);
  
  // The description returned by the service definition.
  String getDescription();

  // The name returned by the service definition.
  String getName();

  /**
   * Returns its device context.
   */
  DeviceContext getDeviceContext();

  /**
   * Returns the name of the result variable returned by the service definition.
   */
  String getResultVariableName();
  
  /**
   * Parameters for the next synchronization session; AbstractService ignores them.
   */
  void setNextSynchronizationParameters(SynchronizationParameters parameters);
    
  /**
   * Prepares the handlers the service uses when synchronizing its variables.
   */
  void setupSynchronizationHandlers();

  /**
   * Refreshes the online state that isOnline and getOutage report, and may throw when the device
   * or context cannot be reached.
   */
  void updateStatus() throws DisconnectionException, ContextException, DeviceException;
  
  /**
   * Sets ordering; AbstractService.compareTo puts higher values first.
   */
  int getPriority();
}
