/*
 * Declares one method that builds a WmiProxy from host, domain, credentials, namespace and
 * timeout.
 */
package com.renretec.linkserver.plugin.device.wmi;

import com.renretec.linkserver.plugin.device.wmi.basics.WmiProxy;

public interface WmiProxyFactory
{
  WmiProxy create(String host, String domain, String user, String password, String namespace, Integer timeout);
}
