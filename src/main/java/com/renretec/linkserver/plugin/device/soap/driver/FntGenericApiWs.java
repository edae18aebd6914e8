/*
 * Descriptor that reuses all of FntObjMgmtWs but reports the service name "GenericApiWS".
 */
package com.renretec.linkserver.plugin.device.soap.driver;

public class FntGenericApiWs extends FntObjMgmtWs
{
    @Override
    public String getServiceName()
    {
        return "GenericApiWS";
    }

}
