/*
 * Exposes one CXF binding operation as an AggreGate function. asFunctionDefinition derives the
 * input format from the input message parts and places the output parts' format as the default of
 * a "result" table field, next to a response code field. invokeFromWithBy converts the caller's
 * parameter table into the argument array and rewrites the client's endpoint address using the
 * operation's URL parameters. It then calls the operation and packs the response code and the
 * converted first output value into one record. Argument building and result building each use
 * only the first message part. The URL parameters come either from a record of default settings or
 * from the three-argument constructor.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AggreGateConversionException;
import com.renretec.aggregate.common.datatable.converter.GenericTableConverter;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.cxf.service.model.BindingMessageInfo;
import org.apache.cxf.service.model.BindingOperationInfo;
import org.apache.cxf.service.model.MessagePartInfo;

public class AggreGatedSoapOperation {
    private static final String FOF_RESULT = "result";
    /**
     * Shared output template holding the result table field and the response code field.
     * asFunctionDefinition clones it before setting the result default, so the shared instance
     * keeps no per-operation format.
     */
    private static final TableFormat FOFT = new TableFormat(1, 1) {

        {
            // The string is an AggreGate field encoding: name "result", type T (table), and a
            // localized description after D=.
            this.addField(FieldFormat.create("<" + FOF_RESULT + "><T><D=" + Lres.get().getString("soapCallResult") + ">"));
            ResponseCode.addResponseCodeFieldTo(this);
        }
    };
    private final BindingOperationInfo operation;
    private final String groupName;
    /**
     * Not final because the three-argument constructor replaces the value after delegating to the
     * two-argument one.
     */
    private SoapOperationUrlParameters parameters;

    public AggreGatedSoapOperation(final BindingOperationInfo aBindingOperationInfo, final String groupNameString) {
        this.operation = aBindingOperationInfo;
        this.groupName = groupNameString;
        final TableFormat settingsFormat = new TableFormat();
        SoapOperationUrlParameters.addFieldsTo(settingsFormat);
        // The record is built on a format holding only the URL-parameter fields, so every value
        // starts at its default.
        this.parameters = new SoapOperationUrlParameters(new DataRecord(settingsFormat));
    }

    public AggreGatedSoapOperation(final BindingOperationInfo aBindingOperationInfo, final String groupNameString, final SoapOperationUrlParameters operationParameters) {
        this(aBindingOperationInfo, groupNameString);
        // Overwrites the default parameters created by the delegated constructor.
        this.parameters = operationParameters;
    }

    /**
     * The function name is the full QName string, for example {urn:svc}GetValue, while the
     * description is only GetValue.
     */
    public FunctionDefinition asFunctionDefinition() {
        final QName operationName = this.getFullName();
        final String name = operationName.toString();
        final String description = operationName.getLocalPart();
        final TableFormat inputFormat = this.buildTableFormat(this.operation.getInput(), true);
        final TableFormat resultFormat = this.buildTableFormat(this.operation.getOutput(), true);
        final TableFormat outputFormat = AggreGatedSoapOperation.FOFT.clone();
        // The output message's format travels as the default value of the result field, and
        // invokeFromWithBy reads it back from there to shape the result table.
        outputFormat.getField(AggreGatedSoapOperation.FOF_RESULT).setDefault(new DataTable(resultFormat));
        final FunctionDefinition definition = new FunctionDefinition(name, inputFormat, outputFormat, description, this.groupName);
        return definition;
    }

    /**
     * Adds one table-typed field per message part, in the parts' order, each named after that
     * part's local name, inside a single-record format.
     */
    protected TableFormat buildTableFormat(final BindingMessageInfo messageInfo, final boolean includeReadOnlyProperties) {
        final TableFormat format = new TableFormat(1, 1);
        final List<MessagePartInfo> parts = messageInfo.getMessageParts();
        for (final MessagePartInfo eachPartInfo : parts) {
            final FieldFormat partFieldFormat = new AggreGatedSoapMessagePart(eachPartInfo).asFieldFormat(includeReadOnlyProperties);
            format.addField(partFieldFormat);
        }
        return format;
    }

    /**
     * Looks up the nested table named after the first input part, converts its record into an
     * instance of that part's class, and returns it as the only element. The converter is named
     * after the operation's local name rather than the part's. A conversion failure is logged and
     * rethrown as IllegalArgumentException. An input message with no parts makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public Object[] buildArgumentsArray(final DataTable parametersDataTable) {
        final BindingMessageInfo inputMessageInfo = this.operation.getInput();
        final List<Object> args = new LinkedList<Object>();
        final DataRecord allParametersRecord = parametersDataTable.rec();
        final List<MessagePartInfo> parts = inputMessageInfo.getMessageParts();
        // Only the first message part is converted into an argument
        final MessagePartInfo eachPartInfo = parts.get(0);
        final Class<?> partClass = eachPartInfo.getTypeClass();
        final DataRecord partRecord = allParametersRecord.getDataTable(eachPartInfo.getName().getLocalPart()).rec();
        try {
            final Object result = new GenericTableConverter(this.getFullName().getLocalPart(), partClass, null, true, Object.class).instantiateFrom(partRecord);
            args.add(result);
        } catch (AggreGateConversionException ex) {
            SoapLog.GENERIC.error(ex, ex);
            throw new IllegalArgumentException(ex);
        }
        final Object[] arguments = args.toArray();
        return arguments;
    }

    /**
     * Puts the first output part's conversion of resultArray[0] into a new table of aTableFormat
     * as the single value of one added record.
     */
    private DataTable buildResultDataTable(final Object[] resultArray, final TableFormat aTableFormat) {
        final DataTable resultDataTable = new DataTable(aTableFormat);
        final BindingMessageInfo outputMessageInfo = this.operation.getOutput();
        final List<MessagePartInfo> parts = outputMessageInfo.getMessageParts();
        final MessagePartInfo eachPartInfo = parts.get(0);
        final AggreGatedSoapMessagePart part = new AggreGatedSoapMessagePart(eachPartInfo);
        final DataTable partResultDataTable = part.convertToDataTable(resultArray[0], aTableFormat);
        resultDataTable.addRecord(new Object[]{partResultDataTable});
        return resultDataTable;
    }

    /**
     * The arguments are built first, so bad input fails before the endpoint address is changed.
     * aFunctionDefinition must have a result field whose default is a DataTable, as
     * asFunctionDefinition produces; otherwise the cast below fails. Exceptions from invoke
     * propagate to the caller.
     */
    public DataTable invokeFromWithBy(final CxfSoapService_OLD client, final DataTable parametersDataTable, final FunctionDefinition aFunctionDefinition) throws Exception {
        final Object[] arguments = this.buildArgumentsArray(parametersDataTable);
        final String urlWithParameters = this.buildUrlIn(client);
        // The same address goes into the client's request context, into the per-call context map
        // passed to invoke, and into the endpoint info.
        client.getRequestContext().put("javax.xml.ws.service.endpoint.address", urlWithParameters);
        final Map<String, Object> context = new HashMap<String, Object>();
        context.put("javax.xml.ws.service.endpoint.address", urlWithParameters);
        client.getEndpoint().getEndpointInfo().setAddress(urlWithParameters);
        // Created from the client before the call and written into the output record after it
        // returns.
        final ResponseCode responseCode = new ResponseCode(client);
        SoapLog.INVOCATION.error("~~~~~ Invoking " + this.operation.getName() + " with " + arguments);
        final Object[] result = client.invoke(this.operation, arguments, context);
        SoapLog.INVOCATION.error("~~~~~ Invocation of " + this.operation.getName() + " returned " + result);
        final TableFormat outputFormat = aFunctionDefinition.getOutputFormat();
        final DataRecord outputRecord = new DataRecord(outputFormat);
        responseCode.putTo(outputRecord);
        final DataTable resultTable = this.buildResultDataTable(result, ((DataTable) outputFormat.getField("result").getDefaultValue()).getFormat());
        outputRecord.setValue("result", resultTable);
        return outputRecord.wrap();
    }

    private String getOperationName() {
        return this.getFullName().getLocalPart();
    }

    public QName getFullName() {
        return this.operation.getName();
    }

    /**
     * Without the three-argument constructor the parameters are the settings' defaults: no
     * operation name and no extra parameters.
     */
    private String buildUrlIn(final CxfSoapService_OLD client) throws URISyntaxException {
        // Reads the endpoint's current address; invokeFromWithBy sets that address to the built
        // URL, so a later call starts from it.
        final String url = client.getEndpoint().getEndpointInfo().getAddress();
        return this.parameters.buildUrlFrom(url, this.getOperationName());
    }
}
