/*
 * Defines a function that sends a caller-supplied SOAP message as-is and returns the raw reply.
 * The input format takes a namespace URI, service name, port name, action and the full request
 * text. The output format holds the response body and a response code. The constructor copies
 * these values from the first input record along with the WSDL URL. send uses JAX-WS only to find
 * the port's endpoint address from the WSDL, then posts the text over HTTP with a CXF WebClient
 * instead of through the dispatch.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.net.URL;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;

import org.apache.cxf.jaxrs.client.WebClient;

public class SoapRawRequest {

    public final static String F_RAW_REQUEST = "soapRawCall";

    private final static String FIF_NAMESPACE_URI = "namespaceUri";
    private final static String FIF_SERVICE = "service";
    private final static String FIF_PORT = "port";
    private final static String FIF_ACTION = "action";
    private final static String FIF_MESSAGE = "request";
    private final static TableFormat FIFT_RAW_REQUEST = new TableFormat(1, 1) {
        {
            addField(FieldFormat.create("<" + FIF_NAMESPACE_URI + "><S><D=" + Lres.get().getString("soapRawRequestNamespaceUri") + ">"));
            addField(FieldFormat.create("<" + FIF_SERVICE + "><S><D=" + Lres.get().getString("soapRawRequestService") + ">"));
            addField(FieldFormat.create("<" + FIF_PORT + "><S><D=" + Lres.get().getString("soapRawRequestPort") + ">"));
            addField(FieldFormat.create("<" + FIF_ACTION + "><S><D=" + Lres.get().getString("soapRawRequestAction") + ">"));
            addField(FieldFormat.create("<" + FIF_MESSAGE + "><S><D=" + Lres.get().getString("soapRawRequestMessage") + ">"));
        }
    };
    protected final static String FIF_RESULT = "result";
    private static final TableFormat FOFT_RAW_REQUEST = new TableFormat(1, 1) {
        {
            addField(FieldFormat.create("<" + FIF_RESULT + "><S><D=" + Lres.get().getString("soapRawRequestResult") + ">"));
            // Adds the response-code field after "result"; send fills values by position, so this
            // field order must match the addValue order there.
            ResponseCode.addResponseCodeFieldTo(this);
        }
    };
    private final String namespaceUri;
    private final String serviceName;
    private final String portName;
    private final String soapAction;
    private final String message;
    private final URL wsdlUrl;

    public static FunctionDefinition createFunctionDefinition() {
        return new FunctionDefinition(F_RAW_REQUEST, FIFT_RAW_REQUEST, FOFT_RAW_REQUEST, Lres.get().getString("soapRawRequestFunction"), "SOAP");
    }

    public SoapRawRequest(DataTable parametersDataTable, URL wsdlServiceUrl) {
        DataRecord parametersRecord = parametersDataTable.rec();
        namespaceUri = parametersRecord.getString(FIF_NAMESPACE_URI);
        serviceName = parametersRecord.getString(FIF_SERVICE);
        portName = parametersRecord.getString(FIF_PORT);
        soapAction = parametersRecord.getString(FIF_ACTION);
        message = parametersRecord.getString(FIF_MESSAGE);
        wsdlUrl = wsdlServiceUrl;
    }

    public DataTable send() {

        // Loads the WSDL and looks up the service by its qualified name built from namespaceUri
        // and serviceName.
        Service service = Service.create(wsdlUrl, new QName(namespaceUri, serviceName));
        // The dispatch is never invoked; it is created so its request context exposes the endpoint
        // address configured for this port.
        Dispatch<SOAPMessage> dispatch = service.createDispatch(new QName(namespaceUri, portName), SOAPMessage.class, Service.Mode.MESSAGE);
        Map<String, Object> rc = dispatch.getRequestContext();
        // The key is the standard JAX-WS endpoint-address property, whose value is the address the
        // port has in the WSDL.
        WebClient client = WebClient.create((String) rc.get("javax.xml.ws.service.endpoint.address"));

        client.header("SOAPAction", namespaceUri + soapAction);
        client.header("Content-Type", "text/xml; charset=UTF-8");

        // The message must already be a complete SOAP envelope, because it is posted without any
        // wrapping.
        Response response = client.post(message);
        // The body is read whatever the status is, so a fault reply such as an HTTP 500 still
        // comes back as text with its code.
        String resultMessageString = response.readEntity(String.class);

        // Values fill fields by position: the body goes into "result", then the HTTP status goes
        // into the response-code field.
        DataRecord resultRecord = new DataRecord(FOFT_RAW_REQUEST).addValue(resultMessageString).addValue(response.getStatus());
        return resultRecord.wrap();
    }
}
