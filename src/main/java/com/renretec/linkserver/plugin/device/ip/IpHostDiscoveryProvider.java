/*
 * Exposes the IP service definitions from ServiceDefinitionRepository to the discovery framework
 * and creates devices for discovered hosts. The service list and the discovery settings are
 * rebuilt from the repository on each call, keeping only definitions that supply a value.
 * configureService passes enabling or disabling a service on a device to the named definition.
 * createDevice makes a device for this provider's driver and stores the discovered address in its
 * connection properties.
 */
package com.renretec.linkserver.plugin.device.ip;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.plugin.context.discovery.AbstractDiscoveryProvider;
import com.renretec.linkserver.plugin.device.ip.services.ServiceDefinitionRepository;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public final class IpHostDiscoveryProvider extends AbstractDiscoveryProvider {
    
    public IpHostDiscoveryProvider(DeviceDriver driver) {
        
        super(driver);
    }
    
    public IpHostDiscoveryProvider(String name, String description, String driver) {
        
        super(name, description, driver);
    }
    
    public List<DiscoverableServiceDefinition> getAvailableServices() {
        
        List<DiscoverableServiceDefinition> list = new LinkedList<DiscoverableServiceDefinition>();
        
        for (ServiceDefinition each : ServiceDefinitionRepository.getServiceDefinitions()) {
            // Definitions that return null are skipped, so the list can be shorter than the
            // repository.
            DiscoverableServiceDefinition sd = each.createDiscoverableServiceDefinition(this);
            if (sd != null) {
                list.add(sd);
            }
        }
        
        return list;
    }
    
    public Collection<VariableDefinition> getDiscoverySettingsVariableDefinitions() {
        
        Collection<VariableDefinition> definitions = new LinkedList<VariableDefinition>();
        
        for (ServiceDefinition each : ServiceDefinitionRepository.getServiceDefinitions()) {
            // Null settings variables are skipped too, so only services that supply discovery
            // settings contribute a definition.
            VariableDefinition v = each.getDefaultDiscoverySettingsVariable();
            if (v != null) {
                definitions.add(v);
            }
        }
        
        return definitions;
    }
    
    public void configureService(String serviceName, boolean enable, DeviceContext deviceContext, DataTable parameters,
            CallerController callerController) throws ContextException {
        
        // The lookup result is used without a null check, so serviceName must match a registered
        // definition.
        ServiceDefinitionRepository.getServiceDefinition(serviceName).setEnabledInContext(enable, deviceContext,
                parameters, callerController);
    }
    
    @Override
    public DefaultDeviceContext createDevice(String username, String deviceName, String descriptionString,
            String address, CallerController caller) throws ContextException {
        
        DefaultDeviceContext dc = Server.getDeviceManager().create(username, deviceName,
                descriptionString, getDriver(), false);
        // The address is stored in the address field of the connectionProperties variable, using
        // the given caller.
        dc.setVariableField("connectionProperties", "address",
                address, caller);
        return dc;
    }
    
}
