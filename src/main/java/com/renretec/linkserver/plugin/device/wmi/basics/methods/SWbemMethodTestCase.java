/*
 * Base for the method tests, supplying a WMI proxy bound to the ROOT\CIMV2 namespace on a fixed
 * remote host. All the object-level setup comes from SWbemObjectTestCase, and this class only
 * overrides how the proxy is built.
 */
package com.renretec.linkserver.plugin.device.wmi.basics.methods;

import com.renretec.linkserver.plugin.device.wmi.basics.SWbemObjectTestCase;
import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;

public class SWbemMethodTestCase extends SWbemObjectTestCase
{
    public SWbemMethodTestCase () throws Exception
    {
    }
    
    /**
     * The superclass uses this factory method, so each subclass's getProxy() reaches this host and
     * namespace with these account settings.
     */
    protected @Override WmiProxy createProxy ()     
    {
        return new WmiProxy("192.168.1.122", "", "wmi_user", "PASSWORD", "ROOT\\CIMV2", 500000);
    }

}
