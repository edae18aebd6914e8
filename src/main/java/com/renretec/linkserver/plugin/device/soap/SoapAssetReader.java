/*
 * Converts each service from the builder into an asset definition, keyed by asset id. When ids
 * repeat, the first definition is kept and later ones are dropped. The returned list follows
 * HashMap iteration order, not the order of the services.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.device.DeviceAssetDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SoapAssetReader {

	SoapServiceBuilder serviceBuilder;

	public SoapAssetReader(SoapServiceBuilder aSoapServiceBuilder) {
		serviceBuilder = aSoapServiceBuilder;
	}
	
	public List<DeviceAssetDefinition> readAssets() {
		Collection<? extends SoapService> services = serviceBuilder.getServices();
		Map<String,DeviceAssetDefinition> assets = new HashMap<>();
		for( SoapService each : services ) {
			DeviceAssetDefinition ad = each.asAssetDefinition();
			String assetId = ad.getId();
			// Duplicate ids are skipped, so three services with ids a, b, a give two assets, where
			// the a asset comes from the first service.
			if( assets.containsKey(assetId) ) {
				continue;
			}
			assets.put(assetId, ad);
		}
		return new LinkedList<DeviceAssetDefinition>(assets.values());
	}

	public void setServiceBuilder(SoapServiceBuilder aSoapServiceBuilder) {
		serviceBuilder = aSoapServiceBuilder;
	}

	public SoapServiceBuilder getServiceBuilder() {
		return serviceBuilder;
	}

}
