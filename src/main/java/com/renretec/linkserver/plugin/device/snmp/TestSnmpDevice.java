/*
 * Runs the SNMP device driver end to end against one live device. setUp points the context's
 * connectionProperties at it, loads a fixed MIB set, connects and starts a synchronization;
 * tearDown stops the sync and unloads every MIB. Tests look up variable definitions by name
 * through a static cache filled on first use, and read values through the driver as DataTables.
 * They also write sysContact and call the driver's snmpGet and snmpSet functions, restoring the
 * original contact afterwards. Settings change through a read-modify-write of the
 * connectionProperties table held in the context.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.device.service.Service;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;
import com.renretec.linkserver.tests.DriverTestCase;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestSnmpDevice extends DriverTestCase
{
    private static final String SNMP_DEVICE_ADDRESS = "192.168.1.4";
    
    /**
     * Used only to force a connection failure; setProperties sets port 161 again before every
     * test, so it does not carry over.
     */
    private static final int BAD_PORT = 5555;
    
    private static final String OID_SYS_CONTACT = "1.3.6.1.2.1.1.4.0";
    
    /**
     * Also asserted as a repeated literal in testExecutesSnmpGetFunction, so both write tests put
     * the original contact back.
     */
    private static final String EXPECTED_SYS_CONTACT = "Hirschmann Automation and Control GmbH";
    
    /**
     * Static, so it is filled once by getDefinitionsByName and then reused by every later test in
     * the same JVM; nothing here ever clears it.
     */
    private static Map<String, VariableDefinition> definitionsByName;
    
    @Override
    @Before
    public void setUp() throws Exception
    {
        super.setUp();
        // Order here: the driver is set up, the settings are written, the MIBs are loaded, and
        // only then do connect and the first sync run with all of these already in place.
        setUpDriver("com.renretec.linkserver.plugin.device.snmp");
        setProperties();
        MIBDirectory.getMibDirectory().loadMibsFromFiles(new LinkedList<String>()
        {
            {
                add("RFC1155-SMI.mib");
                add("RFC-1212.mib");
                add("RFC1213-MIB.mib");
                add("MSFT-MIB.mib");
                add("SNMPv2-SMI.mib");
                add("SNMPv2-CONF.mib");
                add("SNMPv2-TC.mib");
                add("INET-ADDRESS-MIB.mib");
                add("TCP-MIB.mib");
            }
        });
        getDriver().connect();
        startSync(true);
    }

    @Override
    @After
    public void tearDown() throws DeviceException, DisconnectionException
    {
        stopSync();
        // Unloads from the shared singleton, so the next setUp loads its list into an empty
        // directory.
        MIBDirectory.getMibDirectory().unloadAll();
    }

    @Test
    public void testReadsAllVariablesDuringTheFirstPass() throws DeviceException, ContextException, DisconnectionException
    {
        Map<String, VariableDefinition> definitions = getDefinitionsByName();
        assertNotNull("There should be sysDescr available @ " + SNMP_DEVICE_ADDRESS, definitions.get("sysDescr"));
        assertNotNull("There should be sysName available @ " + SNMP_DEVICE_ADDRESS, definitions.get("sysName"));
        assertNotNull("There should be sysContact available @ " + SNMP_DEVICE_ADDRESS, definitions.get("sysContact"));
        assertNotNull("There should be ifTable available @ " + SNMP_DEVICE_ADDRESS, definitions.get("ifTable"));
        assertNotNull("There should be tcpConnTable available @ " + SNMP_DEVICE_ADDRESS, definitions.get("tcpConnTable"));
        assertNull("There should not be snmp in SNMP Device (only in IP Host!) @ " + SNMP_DEVICE_ADDRESS, definitions.get("snmp"));
    }

    @Test
    public void testReadsSysName() throws ContextException, DeviceException, DisconnectionException
    {
        String expectedName = "RSB-A26EF7";
        // rec() gives the first record; a scalar value sits in column 0 of it.
        String actualName = readVariableValue("sysName").rec().getString(0);
        assertEquals(expectedName, actualName);
    }

    @Test
    public void testReadsSysDescr() throws ContextException, DeviceException, DisconnectionException
    {
        String expectedValue = "Hirschmann Railswitch";
        String actualValue = readVariableValue("sysDescr").rec().getString(0);
        assertEquals(expectedValue, actualValue);
    }

    @Test
    public void testReadsIfTable() throws ContextException, DeviceException, DisconnectionException
    {
        DataTable ifTable = readVariableValue("ifTable");
        assertTrue(ifTable.getRecordCount() > 0);
        // Checks only the prefix of the first interface description, so any trailing text may
        // differ.
        assertTrue(ifTable.getRecord(0).getString("ifDescr").startsWith("Module: 1 Port: 1 - 10/100 Mbit TX"));
    }

    @Test
    public void testReadsTcpConnTable() throws ContextException, DeviceException, DisconnectionException
    {
        DataTable tcpConnTable = readVariableValue("tcpConnTable");
        assertTrue(tcpConnTable.getRecordCount() > 0);
    }

    @Test
    public void testReadsSysContact() throws ContextException, DeviceException, DisconnectionException
    {
        String expectedValue = EXPECTED_SYS_CONTACT;
        String actualValue = readVariableValue("sysContact").rec().getString(0);
        assertEquals(expectedValue, actualValue);
    }

    @Test
    public void testWritesSysContact() throws ContextException, DeviceException, DisconnectionException
    {
        // The original table is kept both to build the new value and to write back later; the
        // clone keeps its format and changes only the value.
        DataTable originalContactTable = readVariableValue("sysContact");
        String originalContactValue = originalContactTable.rec().getString(0);
        String newContactValue = generateNewContactValue(originalContactValue);
        DataTable newContactTable = originalContactTable.clone();
        newContactTable.rec().setValue(0, newContactValue);
        getDriver().writeVariableValue(getSnmpVariableDefinition("sysContact"), newContactTable, null);
        // Stopping and restarting the sync between the write and the read means the value is read
        // back after a new synchronization pass.
        stopSync();
        startSync(true);
        String actualContactValue = readVariableValue("sysContact").rec().getString(0);
        getDriver().writeVariableValue(getSnmpVariableDefinition("sysContact"), originalContactTable, null);
        assertEquals(newContactValue, actualContactValue);
    }

    @Test(expected = DeviceException.class)
    public void testGeneratesDeviceExceptionWhenCanNotConnect() throws ContextException, DeviceException, DisconnectionException
    {
        // The sync is stopped before the port changes, and the driver is then told
        // connectionProperties changed so that it uses BAD_PORT; the restart is expected to throw
        // DeviceException.
        stopSync();
        changeSnmpSetting("port", BAD_PORT);
        getDriver().accessSettingUpdated("connectionProperties");
        startSync(true);
    }

    @Test
    public void testHasSnmpSetAndSnmpGetFunctions() throws ContextException, DeviceException, DisconnectionException
    {
        List<FunctionDefinition> functionDefinitions = readFunctionDefinitions();
        // Order matters: other tests take snmpGet from index 0 and snmpSet from index 1.
        assertEquals(2, functionDefinitions.size());
        assertEquals("snmpGet", functionDefinitions.get(0).getName());
        assertEquals("snmpSet", functionDefinitions.get(1).getName());
    }

    @Test
    public void testExecutesSnmpGetFunction() throws ContextException, DeviceException, DisconnectionException
    {
        FunctionDefinition snmpGetFunctionDefinition = readFunctionDefinitions().get(0);
        // A one-record parameter table in the snmpGet input format, whose only field is the OID to
        // read.
        DataTable parameters = new DataTable(new DataRecord(SnmpService.FIFT_SNMP_GET, new Object[]
        {
                OID_SYS_CONTACT
        }));
        DataTable result = getDriver().executeFunction(snmpGetFunctionDefinition, parameters);
        // getRecordCount returns a boxed number, hence intValue() to compare it with the int 1.
        assertEquals(1, result.getRecordCount().intValue());
        assertEquals("Hirschmann Automation and Control GmbH", result.rec().getString("value"));
    }
    
    @Test
    public void testExecutesSnmpSetFunction() throws ContextException, DeviceException, DisconnectionException
    {
        FunctionDefinition snmpGetFunctionDefinition = readFunctionDefinitions().get(0);
        FunctionDefinition snmpSetFunctionDefinition = readFunctionDefinitions().get(1);
        DataTable getParameters = new DataTable(new DataRecord(SnmpService.FIFT_SNMP_GET, new Object[]
        {
                OID_SYS_CONTACT
        }));
        String oldSysContact = getDriver().executeFunction(snmpGetFunctionDefinition, getParameters).rec().getString("value");
        String newSysContact = oldSysContact + "_";
        // snmpSet takes the OID, a variable type ID and the value; OctetStringID selects an octet
        // string built from newSysContact.
        DataTable setParameters = new DataTable(new DataRecord(SnmpService.FIFT_SNMP_SET, new Object[]
        {
                OID_SYS_CONTACT, SnmpVariableBuilderRepository.OctetStringID, newSysContact
        }));
        DataTable response = getDriver().executeFunction(snmpSetFunctionDefinition, setParameters);
        assertEquals(1, response.getRecordCount().intValue());
        // The response names the variable as its MIB symbol followed by the OID in parentheses.
        assertEquals("sysContact (1.3.6.1.2.1.1.4.0)", response.rec().getString("name"));
        assertEquals(newSysContact, response.rec().getString("value"));
        // A separate snmpGet confirms that the device kept the value, rather than relying only on
        // the echo in the set response.
        String actualSysContact = getDriver().executeFunction(snmpGetFunctionDefinition, getParameters).rec().getString("value");
        assertEquals(newSysContact, actualSysContact);
        // recovering for other tests
        setParameters = new DataTable(new DataRecord(SnmpService.FIFT_SNMP_SET, new Object[]
        {
                OID_SYS_CONTACT, SnmpVariableBuilderRepository.OctetStringID, oldSysContact
        }));
        getDriver().executeFunction(snmpSetFunctionDefinition, setParameters);
        
    }

    public Service getSnmpService()
    {
        // The cast requires the driver created in setUp to be a SnmpDeviceDriver; any other driver
        // type raises ClassCastException.
        return ((SnmpDeviceDriver) getDriver()).getService();
        
    }

    public String generateNewContactValue(String originalContactValue)
    {
        // Appending one underscore makes the value differ from the original, e.g. "abc" becomes
        // "abc_".
        String newContactValue = originalContactValue + "_";
        return newContactValue;
    }
    
    public Map<String, VariableDefinition> readSnmpDefinitionsAndGetNamedMap() throws ContextException, DeviceException, DisconnectionException
    {
        // Must run before the map is built, because buildVariableDefinitionsByName iterates
        // getVariableDefinitions().
        readVariableDefinitions();
        return buildVariableDefinitionsByName();
    }

    public Map<String, VariableDefinition> buildVariableDefinitionsByName()
    {
        Map<String, VariableDefinition> definitions = new HashMap<String, VariableDefinition>();
        for (VariableDefinition each : getVariableDefinitions())
        {
            // Names are the keys, so a repeated name keeps the definition that comes last in
            // iteration order.
            definitions.put(each.getName(), each);
        }
        return definitions;
    }

    public DataTable readVariableValue(String variableNameString) throws ContextException, DeviceException, DisconnectionException
    {
        return getDriver().readVariableValue(getSnmpVariableDefinition(variableNameString));
    }

    public VariableDefinition getSnmpVariableDefinition(String variableNameString) throws ContextException, DeviceException, DisconnectionException
    {
        // Returns null for a name missing from the cached map.
        VariableDefinition variableDefinition = getDefinitionsByName().get(variableNameString);
        return variableDefinition;
    }

    public Map<String, VariableDefinition> getDefinitionsByName() throws ContextException, DeviceException, DisconnectionException
    {
        // Filled only on the first call; later calls, including those from other tests, return the
        // same map without asking the driver again.
        if (definitionsByName == null)
        {
            definitionsByName = readSnmpDefinitionsAndGetNamedMap();
        }
        return definitionsByName;
    }

    public void setProperties() throws ContextException
    {
        // The table is fetched with the caller controller, its first record is edited in place,
        // and the table is written back with setVariable so the context holds the change.
        DataTable connProps = getContext().getVariable("connectionProperties", getContext().getContextManager().getCallerController());
        connProps.rec().setValue("address", SNMP_DEVICE_ADDRESS);
        getContext().setVariable("connectionProperties", getContext().getContextManager().getCallerController(), connProps);
        // Each call below does its own read-modify-write of connectionProperties, so it keeps the
        // address set just above.
        changeSnmpSetting("writeCommunity", "private");
        changeSnmpSetting("retries", 3);
        // The timeout is passed as a long value.
        changeSnmpSetting("timeout", 500L);
        changeSnmpSetting("port", 161);
    }

    public void changeSnmpSetting(String settingNameString, Object settingValueObject) throws ContextException
    {
        DataTable settings = getContext().getVariable("connectionProperties", getContext().getContextManager().getCallerController());
        // rec() is the first record of the settings table; setValue replaces one field by name.
        settings.rec().setValue(settingNameString, settingValueObject);
        getContext().setVariable("connectionProperties", getContext().getContextManager().getCallerController(), settings);
    }
}
