/*
 * Creates a new SoapFunctionDefinitionsReader for the given asset definition and service builder
 * on each call.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.device.DeviceAssetDefinition;

public class FunctionDefinitionReaderFactory {

	public FunctionDefinitionsReader instantiate(DeviceAssetDefinition aDeviceAssetDefinition, SoapServiceBuilder aSoapServiceBuilder) {
		return new SoapFunctionDefinitionsReader(aDeviceAssetDefinition, aSoapServiceBuilder);
	}

}
