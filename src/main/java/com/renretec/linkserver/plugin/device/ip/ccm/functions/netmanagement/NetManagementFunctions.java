/*
 * Registers the network management functions on a server context and resolves device paths to IP
 * host drivers for them. install adds the six local-server get and put functions, the settings
 * function and References to the given context. getDriver is used by functions that need the
 * driver behind a device context.
 */
package com.renretec.linkserver.plugin.device.ip.ccm.functions.netmanagement;

import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;

/**
 * This class installs network configuration management functions
 */

public class NetManagementFunctions
{
    public static void install(BaseServerContext netmanagementContext)
    {
        netmanagementContext.addFunctionDefinition(new GetFromLocalFTPServer());
        netmanagementContext.addFunctionDefinition(new GetFromLocalTFTPServer());
        netmanagementContext.addFunctionDefinition(new GetFromLocalSSHServer());
        netmanagementContext.addFunctionDefinition(new PutToLocalFTPServer());
        netmanagementContext.addFunctionDefinition(new PutToLocalTFTPServer());
        netmanagementContext.addFunctionDefinition(new PutToLocalSSHServer());

        netmanagementContext.addFunctionDefinition(new GetConfigurationReadWriteSettings());
        netmanagementContext.addFunctionDefinition(new References());
    }

    public static IpHostDeviceDriver getDriver(String devicePath)
    {
        // The lookup runs with the server's own caller controller, not with the requesting
        // caller's.
        ServerContext sContext = Server.getContextManager().get(devicePath, Server.getCallerController());
        if (sContext != null && sContext instanceof DefaultDeviceContext)
        {
            DefaultDeviceContext deviceContext = (DefaultDeviceContext)sContext;
            DeviceDriver driver = deviceContext.getDriver();
            // The comparison is on the exact class, so a subclass of IpHostDeviceDriver also
            // yields null. A context of another type, or no context at all, yields null too.
            if (!driver.getClass().equals(IpHostDeviceDriver.class))
                return null;

            return (IpHostDeviceDriver)driver;
        }

        return null;
    }

}
