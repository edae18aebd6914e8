/*
 * Invokes one SOAP operation through a CXF dynamic client. The function definition's group names
 * the service and its name names the operation. invoke finds the matching binding operation on the
 * client's endpoint and hands it, with URL parameters built from the connection record, to
 * AggreGatedSoapOperation, which performs the call and returns the result table.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import javax.xml.namespace.QName;

import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.service.model.BindingOperationInfo;

public class CxfSoapFunction implements SoapFunction {

	CxfSoapService_OLD client;
	FunctionDefinition functionDefinition;
	private final DataRecord connectionProperties;

	public CxfSoapFunction(String wsdlUrlString, FunctionDefinition aFunctionDefinition, DataRecord conectionPropertiesRecord) {
		functionDefinition = aFunctionDefinition;
		connectionProperties = conectionPropertiesRecord;
		// functionDefinition must be assigned first because getGroup reads it; building the client
		// here means the WSDL is processed when the function is constructed, not on each invoke.
		client = new CxfSoapService_OLD(wsdlUrlString, getGroup());
	}

	private String getGroup() {
		return functionDefinition.getGroup();
	}
	
	public DataTable invoke(DataTable parametersDataTable) throws Exception {
        String methodName = functionDefinition.getName();
		// QName.valueOf accepts "{namespace}local" or a bare local name, so a name such as
		// "{urn:a}getUser" yields namespace "urn:a" and local part "getUser".
		QName operationName = QName.valueOf(methodName);
		
		Endpoint endpoint = client.getEndpoint();
		BindingOperationInfo boi = endpoint.getBinding().getBindingInfo().getOperation(operationName);		
		
		SoapOperationUrlParameters parameters = new SoapOperationUrlParameters(connectionProperties);
		AggreGatedSoapOperation operation = new AggreGatedSoapOperation(boi, getGroup(), parameters);
		
		DataTable result = operation.invokeFromWithBy(client, parametersDataTable, functionDefinition);
		return result;
	}
}
