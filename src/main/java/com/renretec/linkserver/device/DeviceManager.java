/*
 * Keeps the server's device-type registry, per-variable setting synchronization options, an
 * address-to-device-path index and named virtual device networks, and offers helpers to look up,
 * create and delete device contexts. Controller classes are registered by type name, and a fresh
 * instance is made by reflection on each request. Creation builds one creation table per device
 * name (driver, name, description) and hands them all to a DevicesContext in one call, so creating
 * one device is just a one-entry batch. exists needs the context-manager field set;
 * getDevicesContext returns null without it, while findDevice always goes through the server-wide
 * manager.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.ServerDeviceController;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.util.Pair;
import com.renretec.linkserver.Server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceManager
{
    /**
     * Set by the one-argument constructor or by setContextManager; stays null after the
     * no-argument constructor until the setter is called.
     */
    private ContextManager contextManager;
    /**
     * Type name to controller class, in a synchronized wrapper around a LinkedHashMap so
     * registration order is kept and getControllers follows it; registering a type again replaces
     * its class.
     */
    private final Map<String, Class<? extends ServerDeviceController>> controllers =
            Collections.synchronizedMap(new LinkedHashMap<String, Class<? extends ServerDeviceController>>());
    /**
     * Variable name to sync options, also synchronized and in insertion order; the getter hands
     * out this live map, not a copy.
     */
    private final Map<String, SettingSynchronizationOptions> synchronizationOptions =
            Collections.synchronizedMap(new LinkedHashMap<String, SettingSynchronizationOptions>());

    private final AddressRepository addresses = new AddressRepository();
    /**
     * Not wrapped; every method that touches it synchronizes on the map itself instead.
     */
    private final Map<String, VirtualDeviceNetwork> virtualNetworks = new LinkedHashMap<>();

    public DeviceManager()
    {
        // Only this constructor registers the generic type; the context-manager constructor leaves
        // the registry empty.
        registerController("generic", GenericDeviceController.class);
    }

    public DeviceManager(ContextManager contextManager)
    {
        this.contextManager = contextManager;
    }

    public void registerController(String type, Class<? extends ServerDeviceController> clazz)
    {
        this.controllers.put(type, clazz);
    }

    /**
     * Builds a new instance of each registered class in registration order; one reflective failure
     * aborts the whole list with an IllegalStateException wrapping the cause.
     */
    public List<ServerDeviceController> getControllers()
    {
        List<ServerDeviceController> cs = new LinkedList<>();

        for (Class<? extends ServerDeviceController> cc : controllers.values())
        {
            try
            {
                cs.add(cc.newInstance());
            }
            catch (Exception ex)
            {
                throw new IllegalStateException(ex);
            }
        }

        return cs;
    }

    /**
     * Returns a new controller on every call; an unknown type raises IllegalArgumentException, and
     * a class that cannot be instantiated raises IllegalStateException.
     */
    public ServerDeviceController createController(String type)
    {
        Class<? extends ServerDeviceController> clazz = controllers.get(type);

        if (clazz == null)
        {
            throw new IllegalArgumentException("Unknown device type: " + type);
        }

        try
        {
            return clazz.newInstance();
        }
        catch (Exception ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    public Map<String, SettingSynchronizationOptions> getSynchronizationOptions()
    {
        return synchronizationOptions;
    }

    public SettingSynchronizationOptions getSynchronizationOptions(String variable)
    {
        return synchronizationOptions.get(variable);
    }

    public void setContextManager(ContextManager contextManager)
    {
        this.contextManager = contextManager;
    }

    /**
     * With override false an existing entry wins: defining A and then B for the same variable
     * without override keeps A.
     */
    public void defineSynchronizationOptions(String variable, SettingSynchronizationOptions options, boolean override)
    {
        if (override || !synchronizationOptions.containsKey(variable))
        {
            synchronizationOptions.put(variable, options);
        }
    }

    /**
     * Passes the device's current context path together with its new address set to the
     * repository.
     */
    public void updateAddresses(DeviceContext deviceContext, Set<String> newAddresses)
    {
        addresses.update(deviceContext.getPath(), newAddresses);
    }

    public DeviceContext findDevice(String address, CallerController caller)
    {
        // Without a known path for the address the result is null; otherwise the path is resolved
        // with the server-wide context manager and cast to DeviceContext.
        String path = addresses.getContextPath(address);
        return path != null ? (DeviceContext)Server.getContextManager().get(path, caller) : null;
    }

    public void contextRenamed(String oldPath, String newPath)
    {
        // A null old path leaves the repository untouched, since there is nothing to re-key.
        if (oldPath == null)
        {
            return;
        }

        addresses.changeDeviceContextPath(oldPath, newPath);
    }

    public boolean exists(String user, String device)
    {
        // Builds the user's device path and asks the context manager for it with the manager's own
        // caller controller.
        return contextManager.get(ContextUtils.deviceContextPath(user, device), contextManager.getCallerController()) != null;
    }

    public DefaultDeviceContext create(String username, String name, String description, String driver, boolean start) throws ContextException
    {
        DevicesContext dc = getDevicesContext(username);

        // A null result here covers both a missing devices container and an unset context manager.
        if (dc == null)
            throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.devicesContextPath(username));

        return (DefaultDeviceContext) create(dc, name, description, driver, start);
    }

    public DefaultDeviceContext create(String username, String name, String description, String driver) throws ContextException
    {
        return create(username, name, description, driver, true);
    }

    public DeviceContext create(DevicesContext devicesContext, String name, String description, String driver, boolean start) throws ContextException
    {
        // Wraps the single name and description as a one-entry batch and returns its first and
        // only device.
        return createMultiple(devicesContext, Collections.singletonMap(name, description), driver, start).get(0);
    }

    public List<DeviceContext> createMultiple(DevicesContext devicesContext, Map<String, String> devices, String driver, boolean start) throws ContextException
    {
        // LinkedHashMap keeps the caller's order of devices.
        Map<String, Pair<String, DataTable>> deviceData = new LinkedHashMap<>();

        for (Map.Entry<String, String> entry : devices.entrySet())
        {
            String name = entry.getKey();
            String description = entry.getValue();

            // Null descriptions become empty so every creation table holds a string.
            if (description == null)
            {
                description = "";
            }

            // Every device in the batch gets the same driver, e.g. names {a, b} with driver d give
            // tables (d, a, ...) and (d, b, ...); DevicesContext rejects batches whose drivers
            // differ.
            DataTable parameters = new SimpleDataTable(DeviceHelper.DEVICE_CREATION_FORMAT, driver, name, description);
            deviceData.put(name, new Pair<>(description, parameters));
        }

        // Creation runs as the server caller controller, not the devices context's own one.
        return devicesContext.createDevices(deviceData, Server.getCallerController(), start);
    }

    public DeviceContext create(DevicesContext devicesContext, String name, String description, String driver) throws ContextException
    {
        return create(devicesContext, name, description, driver, true);
    }

    public DevicesContext getDevicesContext(String username)
    {
        // Returns null when no context manager is set instead of throwing.
        return contextManager != null
                ? (DevicesContext)contextManager.get(ContextUtils.devicesContextPath(username), contextManager.getCallerController())
                : null;
    }

    public void delete(String username, String device) throws ContextException
    {
        DevicesContext con = getDevicesContext(username);
        delete(con, device);
    }

    public void delete(DevicesContext container, String device) throws ContextException
    {
        // Address entries are removed under the deleted device's path.
        addresses.delete(ContextUtils.createName(container.getPath(), device));
        // Runs as the container's manager caller controller; a ContextException from it reaches
        // the caller after the address entries are already removed.
        container.callFunction("delete", container.getContextManager().getCallerController(), device);
    }

    public void addVirtualNetwork(VirtualDeviceNetwork network)
    {
        synchronized (virtualNetworks)
        {
            // A network with a name already present replaces the earlier one.
            virtualNetworks.put(network.getName(), network);
        }
    }

    public void removeVirtualNetwork(String name)
    {
        synchronized (virtualNetworks)
        {
            virtualNetworks.remove(name);
        }
    }

    public VirtualDeviceNetwork getVirtualNetwork(String name)
    {
        synchronized (virtualNetworks)
        {
            return virtualNetworks.get(name);
        }
    }

    public Map<String, VirtualDeviceNetwork> getVirtualNetworks()
    {
        // Entries are copied under the lock so callers can iterate the result without holding it;
        // later adds or removes do not show in it.
        Map<String, VirtualDeviceNetwork> networks = new LinkedHashMap<>();

        synchronized (virtualNetworks)
        {
            for (Map.Entry<String, VirtualDeviceNetwork> entry : virtualNetworks.entrySet())
            {
                networks.put(entry.getKey(), entry.getValue());
            }
        }

        return networks;
    }
}
