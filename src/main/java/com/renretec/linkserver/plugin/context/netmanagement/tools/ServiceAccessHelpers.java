/*
 * Static lookups that find a named service through the IP host driver of a device context. Every
 * method returns null when the context is null or its driver is not an IpHostDeviceDriver. The
 * protocol-specific getters only pass a fixed id to getService.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.context.netmanagement.tools.http.HttpWordInContentAlertSpecification;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;

public class ServiceAccessHelpers extends HttpWordInContentAlertSpecification
{
    public static IpHostDeviceDriver getDriver(Context aContext)
    {
        // The cast happens before the null check. A null context passes the cast and is then
        // caught by the check, but a non-null context of another class throws ClassCastException.
        DefaultDeviceContext deviceContext = (DefaultDeviceContext) aContext;
        if (deviceContext == null)
            return null;
        
        DeviceDriver driver = deviceContext.getDriver();
        // instanceof is false for a null driver, so a missing driver also yields null.
        if (!(driver instanceof IpHostDeviceDriver))
            return null;
        
        return (IpHostDeviceDriver) driver;
    }
    
    public static Service getFtpService(Context aContext)
    {
        return getService("ftp", aContext);
    }
    
    public static Service getHttpService(Context aContext)
    {
        return getService("http", aContext);
    }
    
    public static Service getImapService(Context aContext)
    {
        return getService("imap", aContext);
    }
    
    public static Service getPop3Service(Context aContext)
    {
        return getService("pop3", aContext);
    }
    
    public static Service getService(final String serviceId, final Context aContext)
    {
        IpHostDeviceDriver driver = getDriver(aContext);
        if (driver == null)
            return null;
        // Whatever the driver returns for the id is passed back unchanged, including null.
        Service httpService = driver.getService(serviceId);
        return httpService;
    }
}
