/*
 * Test base whose constructor builds an unconnected proxy to one fixed host in the ROOT\CIMV2
 * namespace.
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

public class WmiProxyToChaetalTestCase extends WmiProxyTestCase
{

	public WmiProxyToChaetalTestCase()
	{
		proxy = createProxy();
	}

	@Override
	protected WmiProxy createProxy()
	{
		return new WmiProxy("192.168.1.122", "", "wmi-user", "PASSWORD", "ROOT\\CIMV2", 500000);
	}

}
