/*
 * Wraps one parsed WSDL service and serves as the hub its operations call back into. Operations
 * from every port are built on first access and kept in one name-keyed map. The symbol table,
 * parser and connection settings all come from the builder passed in. Operations ask this class
 * for binding entries, operation parameters and new Axis calls, so the builder's parser must
 * already hold the parsed WSDL before any of these are used.
 */
package com.renretec.linkserver.plugin.device.soap;

import com.ibm.wsdl.BindingOperationImpl;
import com.ibm.wsdl.PortImpl;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.wsdl.gen.Parser;
import org.apache.axis.wsdl.symbolTable.BindingEntry;
import org.apache.axis.wsdl.symbolTable.Parameters;
import org.apache.axis.wsdl.symbolTable.SymbolTable;
import org.w3c.dom.Element;

/**
 * One WSDL service, exposed as a device asset whose id is the local part of the service QName;
 * operations are built lazily on first access.
 */
public class AxisSoapService implements SoapService
{
    final private Service wsdlService;
    /**
     * Stays null until getOperationsByName first runs, and is never cleared afterwards.
     */
    private Map<String, AxisSoapOperation> operations;
    final private AxisSoapServiceBuilder builder;

    public AxisSoapService(Service aService, AxisSoapServiceBuilder aBuilder)
    {
        this.wsdlService = aService;
        this.builder = aBuilder;
    }

    @Override
    public QName getName()
    {
        return this.wsdlService.getQName();
    }

    /**
     * Returns null when the documentation element or its node value is missing, so
     * asAssetDefinition falls back to the asset id.
     */
    @Override
    public String getDocumentation()
    {
        Element documentationElement = this.wsdlService.getDocumentationElement();
        if (documentationElement == null)
        {
            return null;
        }
        String value = documentationElement.getNodeValue();
        if (value == null)
        {
            return null;
        }

        // Once both checks pass, the element's toString form is returned, not the value just read.
        return documentationElement.toString();
    }

    public String getAssetId()
    {
        return getName().getLocalPart();
    }

    @Override
    public DeviceAssetDefinition asAssetDefinition()
    {
        String assetName = getAssetId();
        String doc = getDocumentation();
        // Gives a non-null description in every case, since the asset id is used when no
        // documentation text exists.
        String description = (doc == null) ? assetName : doc;
        return new DeviceAssetDefinition(assetName, description);
    }

    @Override
    public AxisSoapOperation getOperation(String operationNameString)
    {
        // Yields null for a name the map does not hold; AxisSoapOperation.getParameters relies on
        // this lookup finding its own name.
        return getOperationsByName().get(operationNameString);
    }

    @Override
    public Collection<AxisSoapOperation> getOperations()
    {
        // HashMap.values() is a live view backed by the map, so iteration order is not defined.
        Collection<AxisSoapOperation> values = getOperationsByName().values();
        return values;
    }

    /**
     * Not synchronized; concurrent first calls may each build the map.
     */
    public Map<String, AxisSoapOperation> getOperationsByName()
    {
        if (this.operations == null)
        {
            initializeOperaitons();
        }
        return operations;
    }

    public Port getPort(String portName)
    {
        return this.wsdlService.getPort(portName);
    }

    /**
     * One map holds the operations of every port of the service.
     */
    private void initializeOperaitons()
    {
        Iterator ports = this.wsdlService.getPorts().values().iterator();
        // The map is assigned before it is filled, so a caller running at the same time could see
        // it partly built.
        operations = new HashMap<>();
        while(ports.hasNext())
        {
            // Each port is cast to the WSDL4J PortImpl, the type AxisSoapOperation requires.
            PortImpl port = (PortImpl) ports.next();
            Binding binding = port.getBinding();
            List<BindingOperationImpl> axisOperations = binding.getBindingOperations();
            for (BindingOperationImpl each : axisOperations)
            {
                AxisSoapOperation operation = new AxisSoapOperation(each, port, this);
                // Operations with the same name overwrite each other; the last one wins.
                operations.put(operation.getName(), operation);
            }
        }
    }

    public Service getService()
    {
        return this.wsdlService;
    }


    public BindingEntry getBindingEntry(Binding aBinding)
    {
        // Looked up by the binding's QName, so the result is null if the symbol table holds no
        // entry for that binding.
        return getSymbolTable().getBindingEntry(aBinding.getQName());
    }

    public SymbolTable getSymbolTable()
    {
        return getParser().getSymbolTable();
    }

    private Parser getParser()
    {
        return this.builder.getParser();
    }

    public Parameters getOperationParameters(Operation anOperation, String namespaceString, BindingEntry aBindingEntry) throws IOException
    {
        // Resolves parameters against the symbol table; the namespace comes from the service
        // QName, through AxisSoapOperation.getNamespace.
        return getSymbolTable().getOperationParameters(anOperation, namespaceString, aBindingEntry);

    }

    /**
     * Builds a fresh Axis client service from the shared parser for every call.
     */
    public Call createCall(QName qName, String name) throws ServiceException
    {
        // The qName argument is the port name, built by AxisSoapOperation from its port, and the
        // service QName picks this service within the shared parser.
        org.apache.axis.client.Service axisService = new org.apache.axis.client.Service(builder.getParser(), getName());
        return (org.apache.axis.client.Call) axisService.createCall(qName, name);
    }

    public AxisSoapServiceBuilder getBuilder()
    {
        return builder;
    }

    public Long getInvocationTimeout() throws ContextException
    {
        // A ContextException from here is caught in AxisSoapOperation.getTimeout, which then uses
        // the driver default.
        return this.builder.getConnectionProperties().getInvocationTimeout();
    }

}
