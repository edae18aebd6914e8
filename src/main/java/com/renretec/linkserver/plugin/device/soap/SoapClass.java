/*
 * Uses getName for both the name and the description of a new asset definition.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.device.DeviceAssetDefinition;

public class SoapClass {

	public String getName() {
		return null;
	}

	public DeviceAssetDefinition createAssetDefinition() {
		String name = getName();
		DeviceAssetDefinition asset = new DeviceAssetDefinition(name, name);
		return asset;
	}

}
