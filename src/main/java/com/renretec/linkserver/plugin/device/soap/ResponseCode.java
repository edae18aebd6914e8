/*
 * Captures the HTTP response code of a SOAP call and writes it into an output record. For a CXF
 * client, an inbound interceptor in the post-invoke phase records the code when a response passes
 * through. For a Dispatch, the code is read from the response context at construction.
 * addResponseCodeFieldTo adds the matching field to a table format.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Dispatch;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;

public class ResponseCode {

	/**
	 * The same constant names the field in the format and in putTo, so both must use this spelling
	 * unchanged.
	 */
	private static final String FOF_RESPONSE_CODE = "responseConde";
	private Object responseCode;

	public static void addResponseCodeFieldTo(TableFormat aTableFormat) {
		aTableFormat.addField(FieldFormat.create("<"+FOF_RESPONSE_CODE+"><S><D=" + Lres.get().getString("soapCallResponseCode")+">"));
	}

	public ResponseCode(CxfSoapService_OLD aCxfSoapClient)  {
		AbstractPhaseInterceptor responseCodeExtractor = new AbstractPhaseInterceptor("post-invoke") {
			public void handleMessage(Message aMessage) throws Fault {
				responseCode = aMessage.get(Message.RESPONSE_CODE);
				
			}
		};
		// Each construction adds another interceptor to the client, and each interceptor writes
		// only to its own ResponseCode instance.
		aCxfSoapClient.getInInterceptors().add(responseCodeExtractor);
	}

	public ResponseCode(Dispatch<SOAPMessage> aDispatch)  {
		// The value is taken once, here, so this must be constructed after the Dispatch call has
		// completed.
		responseCode = aDispatch.getResponseContext().get("javax.xml.ws.http.response.code");
	}

	public void putTo(DataRecord outputDataRecord) {
		// If no response was seen, the stored value is null and null is written.
		outputDataRecord.setValue(FOF_RESPONSE_CODE, responseCode);
	}

}
