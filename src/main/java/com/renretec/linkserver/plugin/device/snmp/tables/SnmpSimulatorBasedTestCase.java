/*
 * Base fixture for SNMP table tests that run against a simulated agent. Subclasses supply the MIB
 * files, device address, read community and asset groups. setUp creates the context manager and
 * SNMP device, writes the connection settings, loads the MIBs, then connects and starts
 * synchronisation. Tests call readSnmpDefinitionsAndBuildNamedMap, which reads definitions for the
 * subclass's assets and indexes them by name. Lookups and driver reads then go through that index.
 */
package com.renretec.linkserver.plugin.device.snmp.tables;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.snmp.SnmpLog;
import com.renretec.linkserver.plugin.device.snmp.SnmpServiceDefinition;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;
import com.renretec.linkserver.tests.DriverTestCase;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.After;
import org.junit.Before;

public abstract class SnmpSimulatorBasedTestCase extends DriverTestCase {

    static {
        Logger rootLogger = Logger.getRootLogger();
        rootLogger.setLevel(Level.WARN);
        rootLogger.addAppender(new ConsoleAppender(new PatternLayout("%m%n")));
        SnmpLog.current().setLevel(Level.DEBUG);
        SnmpLog.mibs().setLevel(Level.DEBUG);
    }

    /**
     * The field is static, so the map is shared by every instance and subclass in the JVM and
     * outlives tearDown. readSnmpDefinitionsAndBuildNamedMap replaces it with a fresh map each
     * time it runs.
     */
    private static Map<String, VariableDefinition> definitionsByName;

    /**
     * Registers the SNMP plugin with the fixture in the constructor, before setUp creates a device
     * from that plugin.
     */
    public SnmpSimulatorBasedTestCase() {
        super(ServerTestCase.SetupType.LOGGING);
        fixture.addPluginToLoad("com.renretec.linkserver.plugin.device.snmp");
    }

    protected abstract LinkedList getRequiredMibNames();

    protected abstract String getSnmpDeviceAddress();

    protected abstract String getCommunity();

    protected abstract List<DeviceAssetDefinition> getAssets();

    /**
     * Connection properties and MIBs are set up before getDriver().connect(). The driver therefore
     * connects with this subclass's address, community and port, and with its MIB modules already
     * loaded. The steps also keep the order: context manager, then device, then properties.
     */
    @Override
    @Before
    public void setUp() throws Exception {
	super.setUp();

	createContextManager();
        createDevice("com.renretec.linkserver.plugin.device.snmp");
        setConnectionProperties();
        MIBDirectory.getMibDirectory().loadMibsFromFiles(getRequiredMibNames());

        Thread.sleep(500);
        getDriver().connect();
        startSync(true);
    }

    /**
     * Teardown stops synchronisation and unloads every MIB from the directory, so the next test
     * class starts with only the modules it lists.
     */
    @Override
    @After
    public void tearDown() throws Exception {
	super.tearDown();
        stopSync();
        MIBDirectory.getMibDirectory().unloadAll();
    }

    /**
     * The address is written to the first record of connectionProperties and saved back. The five
     * SNMP settings then follow: 3 retries, a 500 ms timeout passed as a Long, port 2161, and UDP.
     */
    protected void setConnectionProperties() throws ContextException {
        DataTable connProps = getContext().getVariable("connectionProperties",
            getContext().getContextManager().getCallerController());
        connProps.rec().setValue("address", getSnmpDeviceAddress());
        getContext().setVariable("connectionProperties",
            getContext().getContextManager().getCallerController(), connProps);

        changeSnmpSetting("readCommunity", getCommunity());
        changeSnmpSetting("retries", 3);
        changeSnmpSetting("timeout", 500L);
        changeSnmpSetting("port", 2161);
        changeSnmpSetting("protocol", SnmpServiceDefinition.UDP_PROTOCOL);
    }

    /**
     * Each call re-reads connectionProperties, changes one field on its first record and writes
     * the whole table back, so values set by earlier calls are kept. setConnectionProperties makes
     * five such round trips.
     */
    private void changeSnmpSetting(String settingNameString, Object settingValueObject) throws ContextException {
        DataTable settings = getContext().getVariable("connectionProperties",
                getContext().getContextManager().getCallerController());

        settings.rec().setValue(settingNameString, settingValueObject);
        getContext().setVariable("connectionProperties",
            getContext().getContextManager().getCallerController(), settings);
    }

    /**
     * Resolves the name through the map and passes the definition to the driver, which returns the
     * read values as a DataTable. An unknown name sends null to the driver.
     */
    protected DataTable readVariableValue(String variableNameString) throws ContextException, DeviceException, DisconnectionException {
        return getDriver().readVariableValue(getSnmpVariableDefinition(variableNameString));
    }

    protected VariableDefinition getSnmpVariableDefinition(String variableNameString) throws ContextException,
            DeviceException, DisconnectionException {
        VariableDefinition variableDefinition = getDefinitionsByName().get(variableNameString);
        return variableDefinition;
    }

    /**
     * Builds the map on first use if no test has built it yet. Otherwise it returns whatever map
     * was last built, which may come from an earlier test.
     */
    private Map<String, VariableDefinition> getDefinitionsByName() throws ContextException, DeviceException,
            DisconnectionException {
        if (definitionsByName == null)
            readSnmpDefinitionsAndBuildNamedMap();
        return definitionsByName;
    }

    /**
     * Definitions must be read for the subclass's assets before the name map is built from
     * getVariableDefinitions.
     */
    protected void readSnmpDefinitionsAndBuildNamedMap() throws ContextException, DeviceException,
            DisconnectionException {
        readVariableDefinitions(getAssets());
        buildVariableDefinitionsByName();
    }

    /**
     * Keys are definition names. If two definitions share a name, the later one in iteration order
     * overwrites the earlier, and an empty definition list gives an empty map.
     */
    private void buildVariableDefinitionsByName() {
        definitionsByName = new HashMap<String, VariableDefinition>();
        for (VariableDefinition each : getVariableDefinitions())
            definitionsByName.put(each.getName(), each);
    }

}
