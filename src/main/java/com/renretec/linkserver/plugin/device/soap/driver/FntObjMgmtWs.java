/*
 * Descriptor built on FntDescriptor whose only override is the service name "ObjMgmtWS";
 * FntGenericApiWs extends it in turn.
 */
package com.renretec.linkserver.plugin.device.soap.driver;

import com.renretec.linkserver.plugin.device.soap.services.FntDescriptor;

public class FntObjMgmtWs extends FntDescriptor
{
    @Override
    public String getServiceName()
    {
        return "ObjMgmtWS";
    }
}
