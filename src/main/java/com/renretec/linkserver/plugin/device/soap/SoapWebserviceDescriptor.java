/*
 * Describes a web service by base URL, namespace, URL and service name.
 */
package com.renretec.linkserver.plugin.device.soap;

public interface SoapWebserviceDescriptor
{
	public String getBaseUrl();
	
	public String getNamespace();
	
	public String getUrl();

	public String getServiceName();
}
