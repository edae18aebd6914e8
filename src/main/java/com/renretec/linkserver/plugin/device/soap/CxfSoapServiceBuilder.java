/*
 * Loads a WSDL definition once, at construction, through the WSDLManager of the default CXF bus.
 * getServices then turns every ServiceInfo built from that definition into a CxfSoapService. A
 * WSDLException or ContextException raised while reading the URL or the definition surfaces as
 * WsdlProcessingError.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;

import java.util.LinkedList;
import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.service.model.ServiceInfo;
import org.apache.cxf.wsdl.WSDLManager;
import org.apache.cxf.wsdl11.WSDLServiceBuilder;

public class CxfSoapServiceBuilder implements SoapServiceBuilder {

	private Definition definition;
	private final WSDLServiceBuilder builder;
	private final SoapDriverConnectionProperties connectionProperties;

	public CxfSoapServiceBuilder(SoapDriverConnectionProperties aSoapConnectionProperties) throws WsdlProcessingError {
		connectionProperties = aSoapConnectionProperties;
		
		// getDefaultBus returns the process-wide default bus, creating it if none exists, so the
		// builder and the WSDL manager share that bus with other CXF users.
		Bus bus = BusFactory.getDefaultBus( );
		builder = new WSDLServiceBuilder(bus);

		try {
			definition = bus.getExtension(WSDLManager.class).getDefinition(getConnectionProperties().getWsdlUrl());
		} catch( WSDLException | ContextException ex ) {
			throw new WsdlProcessingError(ex);
		}
	}

	private SoapDriverConnectionProperties getConnectionProperties() {
		return connectionProperties;
	}

	@Override
	public List<SoapService> getServices() {
		// ServiceInfo objects are rebuilt from the stored definition on every call, so each call
		// returns new wrapper objects.
		List<ServiceInfo> serviceInfos = builder.buildServices(definition);
		List<SoapService> services = new LinkedList<>();
		for(ServiceInfo each : serviceInfos) {
			services.add(new CxfSoapService(each));
		}
		return services;
	}

	@Override
	public SoapService getService(DeviceAssetDefinition aDeviceAssetDefinition) {
		return null;
	}

	@Override
	public SoapService getService(String serviceName) {
		return null;
	}

}
