/*
 * Base for tests sharing a WmiProxy field that subclasses fill through createProxy().
 */
package com.renretec.linkserver.plugin.device.wmi.basics;

public abstract class WmiProxyTestCase extends JInteropTestCase
{

	protected WmiProxy proxy;

	public WmiProxy getProxy()
	{
		return proxy;
	}

	protected abstract WmiProxy createProxy();

}
