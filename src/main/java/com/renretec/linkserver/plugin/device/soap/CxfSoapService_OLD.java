/*
 * Wraps a CXF dynamic JAX-WS client created from a WSDL URL and a service QName. It exposes the
 * client's endpoint, inbound interceptors and request context, and passes invocations straight
 * through. buildFunctionDefs walks the endpoint's service infos, keeps the bindings with the SOAP
 * binding id, and appends one function definition per binding operation to the caller's list.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.context.FunctionDefinition;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.jaxws.endpoint.dynamic.JaxWsDynamicClientFactory;
import org.apache.cxf.message.Message;
import org.apache.cxf.service.model.BindingInfo;
import org.apache.cxf.service.model.BindingOperationInfo;
import org.apache.cxf.service.model.ServiceInfo;

public class CxfSoapService_OLD {

	Client client;
	
	public CxfSoapService_OLD(String wsdlUrlString, String serviceNameString) {
		QName serviceName = QName.valueOf(serviceNameString);
		// The dynamic client factory builds client classes from the WSDL at runtime, so
		// constructing this object fetches and processes the WSDL.
		JaxWsDynamicClientFactory factory = JaxWsDynamicClientFactory.newInstance();
		client = factory.createClient( wsdlUrlString, serviceName );
	}

	public Endpoint getEndpoint() {
		return client.getEndpoint();
	}
	
	public void buildFunctionDefs(List<FunctionDefinition> definitions, String serviceName) {
		Endpoint endpoint = client.getEndpoint();
		List<ServiceInfo> serviceInfos = endpoint.getService().getServiceInfos();
		List<BindingInfo> soapBindings = new LinkedList<>();
		for(ServiceInfo eachServiceInfo : serviceInfos ) {
			for(BindingInfo eachBindingInfo : eachServiceInfo.getBindings()) {
				// Only bindings whose id is exactly this SOAP binding namespace are kept; bindings
				// with any other id contribute no operations.
				if( eachBindingInfo.getBindingId().equals( "http://schemas.xmlsoap.org/wsdl/soap/" ) ) {
					soapBindings.add(eachBindingInfo);
				}
			}
		}
		
		// Results are appended to the caller's list with no de-duplication, so an operation
		// present in two matching bindings yields two definitions.
		for( BindingInfo eachBindingInfo : soapBindings ) {
			for( BindingOperationInfo each : eachBindingInfo.getOperations() ) {
				AggreGatedSoapOperation operation = new AggreGatedSoapOperation(each, serviceName);
				definitions.add(operation.asFunctionDefinition());
			}
		}
	}

	public List<Interceptor<? extends Message>> getInInterceptors() {
		return client.getInInterceptors();
	}

	public Map<String, Object> getRequestContext() {
		return client.getRequestContext();
	}
	
	/**
	 * The context map goes to the client for this single call, alongside the argument array.
	 */
	public Object[] invoke(BindingOperationInfo operation, Object[] arguments, Map<String, Object> context) throws Exception {
		return client.invoke( operation, arguments , context );
	}

}
