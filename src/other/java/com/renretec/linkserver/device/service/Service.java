/*
 * Defines what a device needs from one logical service: a synchronization cycle framed by
 * startSynchronization and finishSynchronization, reading assets, variable and function
 * definitions, reading and writing variable values, executing functions, connecting, and outage
 * reporting. Online state and outage reason are exposed alongside startOutage and finishOutage,
 * which AbstractService uses to switch its status and outage tracker together. The result variable
 * named by getResultVariableName holds the "successful" and "error" fields that online checks
 * read.
 */
package com.renretec.linkserver.device.service;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;

import java.util.List;

/**
 * A logical connection to a service with its own logic used inside a device. For example, a FTP service and a
 * SMTP service inside a single server or single small device.
 */

public interface Service
{

    /**
     * Opens a cycle; NewServiceStatus expects it to be paired with finishSynchronization, with
     * errors reported in between.
     */
    public void startSynchronization();
    
    /**
     * The returned assets are what the asset-taking overloads below receive.
     */
    public List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException, DisconnectionException;
    
    public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers() throws ContextException, DeviceException, DisconnectionException;
    
    /**
     * AbstractService ignores the assets and calls the no-argument variant.
     */
    public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException;
    
    public List<FunctionDefinition> readFunctionDefinitions() throws ContextException, DeviceException, DisconnectionException;
    
    public List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException;

    /**
     * Check whether service is able to execute the function.
     * @return true if function can be executed, false otherwise.
     */
    public boolean canExecuteFunction(FunctionDefinition function);
    
    /**
     * Callers are expected to check canExecuteFunction first; the base implementation always
     * throws DeviceException.
     */
    public DataTable executeFunction(FunctionDefinition function, DataTable parametersTable) throws DeviceException, ContextException, DisconnectionException;
    
    /**
     * Reads the value of a variable from the service.
     */
    public DataTable readVariableValue(VariableDefinition vd, boolean forcedRead) throws ContextException, DeviceException, DisconnectionException;
    
    
    /**
     * Returns true when a synchronization is needed after the write.
     */
    public boolean writeVariableValue(VariableDefinition vd, DataTable newDataTable, DataTable oldDataTable) throws ContextException, DeviceException, DisconnectionException;

    public void finishSynchronization();

    public boolean isEnabled();
    
    /**
     * In AbstractService this is false when the result variable is missing or unreadable.
     */
    public boolean isOnline();
    
    public ServiceOutage getOutage();
    
    public ServiceDefinition getDefinition();
    
    public void connect() throws DeviceException;
    
    public void disconnect() throws DeviceException;
    
    public void setDeviceContext(DeviceContext ctx);
    
    public void accessSettingUpdated(String settingName);
    
    public String getDescription();
    
    public String getName();
    
    public DeviceContext getDeviceContext();
    
    public String getResultVariableName();
    
    /**
     * Marks the service offline and records the reason; a running outage is first closed with an
     * event.
     */
    public void startOutage(String reason);
    
    /**
     * Marks the service online and fires an outage event if one lasted at least a second.
     */
    public void finishOutage();
    
    public String getOutageReason();
    
    public void setNextSynchronizationParameters(SynchronizationParameters system);
    
    public void setupSynchronizationHandlers();
    
}
