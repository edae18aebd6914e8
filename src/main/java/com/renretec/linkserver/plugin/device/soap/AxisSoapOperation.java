/*
 * Wraps one WSDL binding operation of an AxisSoapService and exposes it as a platform function.
 * Its input and output parameters come from the owner service's symbol table and binding entry,
 * and they are turned into table formats. A call takes a DataTable and converts its first record
 * to parameter objects. It then invokes the operation through an Axis Call and converts the result
 * back into a table. getParameters is the single source of parameter lists: the input and output
 * lists, both formats and the type mappings made before each call all derive from it, so each of
 * them recomputes it from the owner service.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.ibm.wsdl.PortImpl;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AggreGateConversionException;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.wsdl.symbolTable.BindingEntry;
import org.apache.axis.wsdl.symbolTable.Parameter;
import org.apache.axis.wsdl.symbolTable.Parameters;
import org.apache.axis.wsdl.symbolTable.Type;
import org.apache.axis.wsdl.symbolTable.TypeEntry;

public class AxisSoapOperation implements SoapOperation
{
    /**
     * The binding operation, port and owner service are fixed at construction; the owner service
     * supplies the symbol table, binding entry, class loader and call factory that the other
     * methods rely on.
     */
    private final BindingOperation operation;
    private final PortImpl port;
    private final AxisSoapService ownerService;

    public AxisSoapOperation(BindingOperation aBindingOperation, PortImpl aPort, AxisSoapService ownerSoapService)
    {
        this.operation = aBindingOperation;
        this.port = aPort;
        this.ownerService = ownerSoapService;
    }

    @Override
    public String getName()
    {
        return this.operation.getName();
    }

    public BindingOperation getBindingOperation()
    {
        return operation;
    }

    @Override
    public FunctionDefinition asFunctionDefinition()
    {
        // A format that cannot be built is logged and passed on as null, so a definition is still
        // returned for an operation whose parameters fail to convert.
        TableFormat inputFormat = null;
        try
        {
            inputFormat = getInputFormat();
        }
        catch (SoapOperationInputFormat ex)
        {
            SoapLog.GENERIC.error("Exception while reading function definition", ex);
        }

        TableFormat outputFormat = null;
        try
        {
            outputFormat = getOutputFormat();
        }
        catch (SoapOperationOutputFormat ex)
        {
            SoapLog.GENERIC.error("Exception while reading function definition", ex);
        }

        return new FunctionDefinition(getName(), inputFormat, outputFormat, getDescription(), getGroup());
    }

    private String getGroup()
    {
        return ContextUtils.createGroup(new String[]{"remote", this.ownerService.getAssetId()});
    }

    /**
     * Removes the text that createGroup yields for "remote" with an empty second part, so applied
     * to a group made by getGroup it leaves the owner's asset id.
     */
    public static String extractServiceNameFromGroup(String groupNameString)
    {
        return groupNameString.replace(ContextUtils.createGroup(new String[]
        { "remote", "" }), "");
    }

    private String getDescription()
    {
        return getName();
    }

    public TableFormat getOutputFormat() throws SoapOperationOutputFormat
    {
        try
        {
            AxisOperationParametersTableConverter converter = new AxisOperationParametersTableConverter(getOutputParameters());
            // The converter builds the parameter fields; the two fields appended after them carry
            // the call status message and the return value, and invoke fills serverMessage both on
            // success and on a SOAP fault.
            TableFormat format = converter.createTableFormat(new LinkedHashSet<>());
            format.addField(FieldFormat.create("serverMessage", 'S', "Server Message").setEditor("textarea"));
            format.addField(FieldFormat.create("returnValue", 'T', "Return Value", null, true));
            return format;
        }
        catch (SoapOperationParametersException | AggreGateConversionException e)
        {
            throw new SoapOperationOutputFormat(e);
        }
    }

    public TableFormat getInputFormat() throws SoapOperationInputFormat
    {
        try
        {
            AxisOperationParametersTableConverter converter = new AxisOperationParametersTableConverter(getInputParameters());
            return converter.createTableFormat(new LinkedHashSet<>());
        }
        catch (SoapOperationParametersException | AggreGateConversionException e)
        {
            throw new SoapOperationInputFormat(e);
        }
    }

    public BindingOperation getOperation()
    {
        return this.operation;
    }

    @Override
    public DataTable invoke(DataTable parameterDataTable) throws SoapException
    {
        // Conversion of the input record happens before the try, so its parameter or invocation
        // exceptions propagate directly rather than being logged and wrapped below.
        List<Object> parameterObjects = buildInputParameters(parameterDataTable);

        try
        {
            SoapInvocationResult result = invoke(parameterObjects.toArray());
            DataTable resultTable = result.asDataTable(getOutputFormat());
            resultTable.rec().setValue("serverMessage", "Success");
            return resultTable;
        }
        catch (AxisFault axisEx)
        {

            // AxisFault is an IOException, so this handler must stay ahead of the IOException one
            // below; a SOAP fault is not thrown on but returned as a one-record table whose
            // serverMessage holds the dumped fault, with the other fields left at the output
            // format's defaults.
            SoapLog.INVOCATION.warn("Error invoking " + getName() + ": " + axisEx.getFaultCode().toString());
            DataRecord result = new DataRecord(getOutputFormat());
            result.setValue("serverMessage", axisEx.dumpToString());
            return result.wrap();
        }
        catch (ClassNotFoundException | IOException | ServiceException | SoapException ex)
        {
            // Every other failure, including class loading and call creation, is logged and
            // rethrown wrapped as an invocation exception.
            SoapLog.INVOCATION.warn("Error invoking " + getName() + ": " + ex.getMessage());
            throw new SoapOperationInvocation(ex);
        }
    }

    private List<Object> buildInputParameters(DataTable parameterDataTable) throws SoapOperationParametersException, SoapOperationInvocation
    {
        List<AxisSoapOperationParameter> params = getInputParameters();
        AxisOperationParametersTableConverter converter = new AxisOperationParametersTableConverter(params);

        try
        {
            // Only the first record of the table is read; the converter's result becomes the
            // positional argument array passed to the call.
            return (List<Object>) converter.instantiateFrom(parameterDataTable.rec());
        }
        catch (AggreGateConversionException ex)
        {
            throw new SoapOperationInvocation(ex);
        }
    }

    /**
     * Parameters with mode IN or INOUT; an INOUT parameter appears in both this list and the
     * output list, so it is a field of both formats.
     */
    private List<AxisSoapOperationParameter> getInputParameters() throws SoapOperationParametersException
    {
        List<AxisSoapOperationParameter> params = new LinkedList<>();
        for (AxisSoapOperationParameter each : getParameters())
        {
            if (each.isInput())
            {
                params.add(each);
            }
        }
        return params;
    }

    private List<AxisSoapOperationParameter> getOutputParameters() throws SoapOperationParametersException
    {
        List<AxisSoapOperationParameter> params = new LinkedList<>();
        for (AxisSoapOperationParameter each : getParameters())
        {
            if (each.isOutput())
            {
                params.add(each);
            }
        }
        return params;
    }

    private SoapInvocationResult invoke(Object... parameterObjects) throws IOException, ServiceException, ClassNotFoundException, SoapException
    {
        // A new call is made per invocation, addressed by port name and operation name, so the
        // type mappings below apply to this call only.
        Call call = this.ownerService.createCall(new QName(this.port.getName()), getName());
        call.setTimeout(getTimeout());
        call.setProperty("DeserializeCurrentElement", Boolean.TRUE);

        // Mappings are registered for every parameter, outputs included, so that Axis can
        // serialize arguments and deserialize returned values as the generated bean classes; they
        // must be in place before call.invoke.
        for (SoapOperationParameter eachParameter : getParameters())
        {
            TypeEntry type = eachParameter.getType();
            QName xmlType = type.getQName();
            Class clazz = eachParameter.getParameterClass();

            call.registerTypeMapping(clazz, xmlType,
                    new BeanSerializerFactory(clazz, xmlType),
                    new BeanDeserializerFactory(clazz, xmlType));
            // The lookup uses the referenced type's QName, so the extra mapping is made for the
            // referenced XML type.
            TypeEntry refType = type.getRefType();
            if (refType != null)
            {
                QName refXmlType = refType.getQName();
                // The referenced type's Java class name comes from the symbol table and is loaded
                // through the builder's class loader that holds the generated classes.
                Class refClazz = this.ownerService.getBuilder().loadClass(this.ownerService.getSymbolTable().getType(refXmlType).getName());

                call.registerTypeMapping(refClazz, refXmlType,
                        new BeanSerializerFactory(refClazz, refXmlType),
                        new BeanDeserializerFactory(refClazz, refXmlType));
            }
        }

        // The return type is mapped only when the call reports one and the symbol table knows it;
        // otherwise no return mapping is added.
        QName returnXmlType = call.getReturnType();
        if (returnXmlType != null)
        {
            Type returnType = this.ownerService.getSymbolTable().getType(returnXmlType);
            if (returnType != null)
            {
                Class returnClazz = this.ownerService.getBuilder().loadClass(returnType.getName());

                call.registerTypeMapping(returnClazz, returnXmlType,
                        new BeanSerializerFactory(returnClazz, returnXmlType),
                        new BeanDeserializerFactory(returnClazz, returnXmlType));
            }
        }

        Object ret = call.invoke(parameterObjects);

        return new SoapInvocationResult(call, ret);
    }

    private Integer getTimeout()
    {
        try
        {
            // A timeout setting that cannot be read falls back to the driver default instead of
            // failing the call.
            return ownerService.getInvocationTimeout().intValue();
        }
        catch (ContextException ex)
        {
            SoapLog.GENERIC.warn("Exception while fetching invocaion timeout setting", ex);
            return SoapDeviceDriver.DEFAULT_INVOCATION_TIMEOUT.intValue();
        }
    }

    private String getNamespace()
    {
        return this.ownerService.getName().getNamespaceURI();
    }

    @Override
    public Port getPort()
    {
        return this.port;
    }

    public List<AxisSoapOperationParameter> getParameters() throws SoapOperationParametersException
    {
        BindingEntry bindingEntry;
        Binding binding = this.port.getBinding();
        bindingEntry = this.ownerService.getBindingEntry(binding);

        PortType portType = binding.getPortType();

        // The WSDL operation is found on the port type by the operation name together with the
        // binding input and output names, which distinguishes operations that share a name.
        AxisSoapOperation axisOperation = this.ownerService.getOperation(this.getName());
        Operation wsdlOperation = portType.getOperation(axisOperation.getName(), axisOperation.getOperation().getBindingInput().getName(), axisOperation.getOperation().getBindingOutput().getName());

        List<AxisSoapOperationParameter> parameters = new LinkedList<AxisSoapOperationParameter>();

        Parameters params;
        try
        {
            // A failure to read the parameters is rethrown as a parameters exception, which the
            // format methods and invoke in turn wrap in their own exceptions.
            params = this.ownerService.getOperationParameters(wsdlOperation, getNamespace(), bindingEntry);
        }
        catch (IOException ex)
        {
            throw new SoapOperationParametersException(ex);
        }

        // Each raw symbol-table Parameter is wrapped together with the owner service, which the
        // wrapper needs in order to resolve its Java class.
        for (Object each : params.list)
        {
            parameters.add(new AxisSoapOperationParameter((Parameter) each, ownerService));
        }

        return parameters;
    }

}
