/*
 * Gives access to the known SOAP services, found by service name or by their device asset
 * definition.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.device.DeviceAssetDefinition;

import java.util.Collection;

public interface SoapServiceBuilder
{
	Collection<? extends SoapService> getServices();

	SoapService getService(String serviceName);

    SoapService getService(DeviceAssetDefinition assetDefinition);
}
