/*
 * Base class for discovery providers: it stores a name, a description and a driver id, and
 * subclasses supply the list of services they can discover. The lookup and device-creation methods
 * build on those values. Service lookup scans that list by name. Settings are read from the global
 * configuration context of the discovery plugin. Devices are created through the server's device
 * manager, always with this provider's driver id.
 */
package com.renretec.linkserver.plugin.context.discovery;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.server.ServerContextManager;

import java.util.List;

public abstract class AbstractDiscoveryProvider implements DiscoveryProvider {

    private String name;
    private String description;
    private String driver;

    /**
     * Used only to build the name of the plugin's global configuration context that holds the
     * discovery settings.
     */
    private final static String DISCOVERY_PLUGIN_ID = "com.renretec.linkserver.plugin.context.discovery";

    public AbstractDiscoveryProvider(String name, String description, String driver) {
        this.name = name;
        this.description = description;
        this.driver = driver;
    }

    /**
     * Name, description and driver come from the driver's short id, its description and its full
     * id, in that order.
     */
    public AbstractDiscoveryProvider(DeviceDriver deviceDriver) {
        this(deviceDriver.getShortId(), deviceDriver.getDescription(), deviceDriver.getId());
    }

    @Override
    abstract public List<DiscoverableServiceDefinition> getAvailableServices();

    /**
     * Returns null when the server has no context manager or the global config context does not
     * exist. A ContextException while reading the variable is rethrown unchecked as
     * IllegalStateException, keeping its message and cause.
     */
    public DataTable getDiscoverySettings(String settingsVariable)
    {
        ServerContextManager contextManager = Server.getContextManager();
        if (contextManager == null)
            return null;
        
        Context globalConfigContext = contextManager.get(ContextUtils.pluginGlobalConfigContextName(DISCOVERY_PLUGIN_ID),
                Server.getCallerController());
        if (globalConfigContext != null)
        {
            try
            {
                return globalConfigContext.getVariable(settingsVariable, Server.getCallerController());
            } catch (ContextException ex)
            {
                throw new IllegalStateException(ex.getMessage(), ex);
            }
        }

        return null;
    }

    @Override
    public DeviceContext createDevice(String username, String deviceName, String description) throws ContextException
    {
        // The device is bound to the driver id given at construction, so every device made here
        // uses this provider's driver.
        return Server.getDeviceManager().create(username, deviceName, description, getDriver());
    }

    /**
     * The address becomes the whole connection properties of the new device; drivers whose
     * connection needs more than an address override this.
     */
    @Override
    public DeviceContext createDevice(String username, String deviceName, String description, String address, CallerController caller) throws ContextException
    {
        // Creation goes through the three-argument overload, so a subclass that overrides it also
        // changes this path. The caller argument is used only to write the address, not to create
        // the device.
        DeviceContext deviceContext = createDevice(username, deviceName, description);
        deviceContext.setVariable("connectionProperties", caller, address);
        return deviceContext;
    }

    public DiscoverableServiceDefinition getDiscoverableServiceDefinition(String serviceName)
    {
        // getAvailableServices is called again on every lookup. The first service whose name
        // equals serviceName exactly (case-sensitive) is returned, and null if none matches.
        for (DiscoverableServiceDefinition each : getAvailableServices())
        {
            if (each.getName().equals(serviceName))
            {
                return each;
            }
        }

        return null;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getDriver()
    {
        return driver;
    }

    @Override
    public String toString()
    {
        return "AbstractDiscoveryProvider [name=" + name + ", driver=" + driver + "]";
    }
    
}
