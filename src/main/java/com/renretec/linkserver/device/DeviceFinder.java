/*
 * Finds an existing device context by network address. On first use it builds an index, from
 * address to devices, of all device contexts under the given user's device path, and it reuses
 * that index for every later call on the same instance. When a discovery provider is given, only a
 * device whose driver id equals the provider's driver matches.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.discovery.DiscoveryProvider;
import com.renretec.linkserver.Server;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DeviceFinder {

    /**
     * Filled lazily on the first find and never refreshed, so devices added or changed later are
     * not seen. The caller and user name of that first call decide which devices are indexed.
     */
    private Map<String,List<DefaultDeviceContext>> existingDevices = null;

    public DefaultDeviceContext find(String addressString, DiscoveryProvider provider, CallerController aCallerController, String userNameString)
    {
        List<DefaultDeviceContext> devices = getExistingNetworkDevices(aCallerController, userNameString).get(addressString);
        if (devices == null) return null;
        // The first device in index order that passes the driver check wins. Without a provider,
        // that is simply the first device at the address.
        for (DefaultDeviceContext device : devices)
        {
            if (provider != null &&
                    !device.getDriver().getId().equals(provider.getDriver())) continue;
            return device;
        }
        return null;
    }

    private Map<String,List<DefaultDeviceContext>> getExistingNetworkDevices(CallerController aCallerController, String userNameString)
    {
        if (existingDevices == null) initializeExistingDevices(aCallerController, userNameString);
        return existingDevices;
    }

    private void initializeExistingDevices(CallerController aCallerController, String userNameString)
    {
        existingDevices = new HashMap<String,List<DefaultDeviceContext>>();
        // The "*" mask expands to every device context of the user that the caller can reach.
        String mask = ContextUtils.deviceContextPath(userNameString, "*");
        List<Context> contexts = ContextUtils.expandMaskToContexts(mask, Server.getContextManager(), aCallerController);
        for (Context each : contexts)
        {
            if (!(each instanceof DefaultDeviceContext)) continue;
            DefaultDeviceContext device = (DefaultDeviceContext) each;

            String address = null;
            address = device.getAddress();
            // Devices without an address can never be found, so they are left out of the index.
            if (null == address) continue;
            List<DefaultDeviceContext> list =  existingDevices.get(address);
            // Several devices can share one address, so each address maps to a list in the order
            // the contexts were expanded.
            if (list == null) existingDevices.put(address, list = new LinkedList<DefaultDeviceContext>());
            list.add(device);
        }
    }

}
