/*
 * Base for the SOAP driver acceptance tests. A static block adjusts logging once per class load,
 * the constructor requests a FULL server setup, and setUp creates a device of the SOAP plugin
 * before writing its connection properties. Subclasses supply a SoapWebserviceDescriptor, and its
 * URL and service name feed both the connection properties and the expected results.
 * changeConnectionPropertiesRecord is the hook for changing settings, and
 * readAssetsThenFunctionDefinitions fixes the order of driver calls: assets first, then function
 * definitions for those assets.
 */
package com.renretec.linkserver.plugin.device.soap.driver;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.soap.SoapDeviceDriver;
import com.renretec.linkserver.plugin.device.soap.SoapLog;
import com.renretec.linkserver.plugin.device.soap.SoapWebserviceDescriptor;
import com.renretec.linkserver.tests.DriverTestCase;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.Before;

public abstract class SoapDeviceDriverAcceptanceTestCase extends DriverTestCase
{
    static {
        // Runs once when the class is loaded: installs a basic console log4j configuration, lowers
        // or silences several library loggers, and sets SoapLog.GENERIC to DEBUG.
        BasicConfigurator.configure();
        LogManager.getLogger("ag").setLevel(Level.WARN);
        LogManager.getLogger("com.renretec.linkserver.scheduler").setLevel(Level.WARN);
        LogManager.getLogger("com.mchange").setLevel(Level.OFF);
        LogManager.getLogger("org.java.plugin").setLevel(Level.OFF);
        LogManager.getLogger("org.hibernate").setLevel(Level.OFF);
        LogManager.getLogger("org.apache.commons").setLevel(Level.OFF);
        LogManager.getLogger("org.quartz").setLevel(Level.OFF);
        LogManager.getLogger("net.sf").setLevel(Level.OFF);
        SoapLog.GENERIC.setLevel(Level.DEBUG);
    }

    public SoapDeviceDriverAcceptanceTestCase()
    {
        super(ServerTestCase.SetupType.FULL);
    }

    @Override
    @Before
    public void setUp() throws Exception
    {
        // The order matters: the inherited setup runs first, then the device is created, and only
        // then are its connection properties written, because setProperties works on the context
        // returned by getContext().
        super.setUp();
        createDevice("com.renretec.linkserver.plugin.device.soap");
        setProperties();
    }

    /**
     * Reads the connectionProperties table as the caller controller, lets
     * changeConnectionPropertiesRecord edit its first record, and writes the whole table back with
     * setVariable.
     */
    protected void setProperties() throws ContextException
    {
        ContextManager cm = getContext().getContextManager();

        DataTable connProps = getContext().getVariable("connectionProperties", cm.getCallerController());

        changeConnectionPropertiesRecord(connProps.rec());

        getContext().setVariable("connectionProperties", cm.getCallerController(), connProps);
    }

    /**
     * Default settings are the WSDL URL from the descriptor with CXF off; overrides call super
     * first and then change fields, as the eBay test does with useCXF.
     */
    protected void changeConnectionPropertiesRecord(DataRecord aDataRecord)
    {
        aDataRecord.setValue("wsdlUrl", getUrl());
        aDataRecord.setValue("useCXF", false);
    }

    protected String getUrl()
    {
        // Each call goes through getSoapDescriptor, which in the shown subclasses builds a new
        // descriptor every time.
        return getSoapDescriptor().getUrl();
    }

    protected String getNamespace()
    {
        return getSoapDescriptor().getNamespace();
    }

    protected String getServiceName()
    {
        return getSoapDescriptor().getServiceName();
    }

    protected abstract SoapWebserviceDescriptor getSoapDescriptor();

    @Override
    protected SoapDeviceDriver getDriver()
    {
        // Narrows the inherited driver to SoapDeviceDriver, and a device backed by another driver
        // type causes a ClassCastException.
        return (SoapDeviceDriver) super.getDriver();
    }

    /**
     * Reads the assets, pauses briefly, then reads function definitions for exactly those assets;
     * the tests use this helper rather than reading definitions on their own.
     */
    protected List<FunctionDefinition> readAssetsThenFunctionDefinitions() throws ContextException, DeviceException, DisconnectionException, InterruptedException
    {
        List<DeviceAssetDefinition> assets = readAssets();
        Thread.sleep(10); // no need to touch the web service with the messages flood
        List<FunctionDefinition> functionDefinitions = readFunctionDefinitions(assets);
        return functionDefinitions;
    }
}
