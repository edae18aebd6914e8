/*
 * Describes one SOAP service by its qualified name and documentation, lists its operations, finds
 * one by name, and converts itself into a device asset definition.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.device.DeviceAssetDefinition;

import java.util.Collection;

import javax.xml.namespace.QName;

public interface SoapService
{
	QName getName();
	
	String getDocumentation();
	
	Collection<? extends SoapOperation> getOperations();

    DeviceAssetDefinition asAssetDefinition();

    SoapOperation getOperation(String operationName);
}
