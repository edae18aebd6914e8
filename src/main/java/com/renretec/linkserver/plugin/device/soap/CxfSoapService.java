/*
 * Adapts a CXF ServiceInfo to SoapService by passing its name and documentation through. The
 * conversion to an asset definition uses the full QName string as the asset name. The service's
 * documentation becomes the description, unless that documentation is absent or only whitespace.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.device.DeviceAssetDefinition;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.cxf.service.model.ServiceInfo;

public class CxfSoapService implements SoapService {

	private final ServiceInfo cxfService;

	public CxfSoapService(ServiceInfo aServiceInfo) {
		cxfService = aServiceInfo;
	}
	
	@Override
	public QName getName() {
		return cxfService.getName();
	}

	@Override
	public String getDocumentation() {
		return cxfService.getDocumentation();
	}

	@Override
	public List<SoapOperation> getOperations() {
		return null;
	}

	@Override
	public DeviceAssetDefinition asAssetDefinition() {
		// QName.toString gives "{namespace}local" when a namespace is set, e.g. "{urn:x}S",
		// otherwise just the local part.
		String assetName = cxfService.getName().toString();
		DeviceAssetDefinition ad = new DeviceAssetDefinition(assetName, buildDescription(assetName));
		return ad;
	}

	private String buildDescription(String assetName) {
		String documentation = cxfService.getDocumentation();
		if( documentation == null ) {
			return assetName;
		}
		
		// Whitespace-only documentation counts as empty, so "   " also falls back to the asset
		// name.
		if( documentation.trim().isEmpty() ) {
			return assetName;
		}
		
		return documentation;
	}

	@Override
	public SoapOperation getOperation(String operationNameString) {
		return null;
	}

}
