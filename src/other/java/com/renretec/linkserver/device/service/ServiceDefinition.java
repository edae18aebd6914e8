/*
 * Describes a service type and acts as the factory for its service instances, for type T. It
 * supplies the settings variable definition, default synchronization options, a discoverable form
 * for a discovery provider, enabling of the service in a device context, and the default discovery
 * settings variable. Its result variable name is the one that AbstractService reports as the
 * service's own.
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

    public String getName();

    public String getDescription();
    
    public VariableDefinition createSettingsVariableDefinition();
    
    public Map<String, SettingSynchronizationOptions> getDefaultSynchronizationOptions();
    
    /**
     * Creates a new service bound to the given device context.
     */
    public T createService(DeviceContext aDeviceContext);
    
    public DiscoverableServiceDefinition createDiscoverableServiceDefinition(DiscoveryProvider discoveryProvider);
    
    public void setEnabledInContext(boolean enabledFlag, DeviceContext deviceContext,
                                    DataTable serviceOptions, CallerController callerController) throws ContextException;
    
    /**
     * AbstractServiceDefinition returns null when the type has no default discovery settings
     * variable name.
     */
    public VariableDefinition getDefaultDiscoverySettingsVariable();
    
    public String getResultVariableName();
}
