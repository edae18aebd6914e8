/*
 * Runs SNMP reads, a write and connection-failure checks against a live device through the driver
 * that the base test case sets up with only the standard MIB under the SNMP group. Read tests
 * compare scalar values and table columns with values fixed in the test. The write test changes
 * the contact string, restarts the sync, reads the value back and writes the original back. The
 * outage tests stop the sync, point the SNMP port elsewhere, notify the driver through
 * accessSettingUpdated, restart the sync and expect failure details and a started outage.
 */
package com.renretec.linkserver.plugin.device.ip.snmp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestEnvSnmpServiceInIpDeviceRouter2 extends SnmpServiceInIpDeviceTestCase {

    private static final String SNMP_DEVICE_ADDRESS = "192.168.75.4";

    public TestEnvSnmpServiceInIpDeviceRouter2() {
        // Unlike the IP SLA test, the SNMP group here has a single child, held in an immutable
        // singleton list.
        super(SNMP_DEVICE_ADDRESS,
                new LinkedList<DeviceAssetDefinition>() {
                    {
                        DeviceAssetDefinition rfc1213Group = new DeviceAssetDefinition("RFC1213-MIB", "RFC1213-MIB") {
                            {
                                setEnabled(true);
                            }
                        };

                        DeviceAssetDefinition snmpGroup = new DeviceAssetDefinition("snmp", "SNMP") {
                            {
                                setEnabled(true);
                                setChildren(Collections.<DeviceAssetDefinition>singletonList(rfc1213Group));
                            }
                        };
                        add(snmpGroup);
                    }
                }
        );
    }

    @Override
    @Before
    public void setUp() throws Exception {
        super.setUp();
    }

    @Override
    @After
    public void tearDown() throws DeviceException, DisconnectionException {
        super.tearDown();
    }

    @Test
    public void testHasAllSnmpVariablesAfterFirstPass() throws DeviceException, ContextException, DisconnectionException {
        // The map must hold more than two entries and include the five named scalar and table
        // variables.
        Map<String, VariableDefinition> definitionsByName = readSnmpDefinitionsAndGetNamedMap(false, true);
        assertTrue(2 < definitionsByName.size());
        assertNotNull(definitionsByName.get("sysDescr"));
        assertNotNull(definitionsByName.get("sysName"));
        assertNotNull(definitionsByName.get("sysContact"));
        assertNotNull(definitionsByName.get("ifTable"));
        assertNotNull(definitionsByName.get("tcpConnTable"));
    }

    @Test
    public void testHasMoreSnmpVariablesIfThereAreVariablesInContext() throws DeviceException, ContextException, DisconnectionException {
        // Differs from the previous test only in passing true as the first argument; the expected
        // names are the same.
        Map<String, VariableDefinition> definitionsByName = readSnmpDefinitionsAndGetNamedMap(true, true);
        assertTrue(2 < definitionsByName.size());
        assertNotNull(definitionsByName.get("sysDescr"));
        assertNotNull(definitionsByName.get("sysName"));
        assertNotNull(definitionsByName.get("sysContact"));
        assertNotNull(definitionsByName.get("ifTable"));
        assertNotNull(definitionsByName.get("tcpConnTable"));
    }

    @Test
    public void testReadingSysName() throws ContextException, DeviceException, DisconnectionException {
        // The expected strings in these read tests are values configured on one particular device,
        // so the tests pass only against it.
        String expectedName = "RSB-A26EF7";
        String actualName = readVariableValue("sysName", true).rec().getString(0);
        assertEquals(expectedName, actualName);
    }

    @Test
    public void testReadingSysDescr() throws ContextException, DeviceException, DisconnectionException {
        String expectedValue = "Hirschmann Railswitch";
        String actualValue = readVariableValue("sysDescr", true).rec().getString(0);
        assertEquals(expectedValue, actualValue);
    }

    @Test
    public void testReadingIfTable() throws ContextException, DeviceException, DisconnectionException {
        DataTable ifTable = readVariableValue("ifTable", true);
        assertTrue(ifTable.getRecordCount() > 0);
        // Besides requiring at least one row, only the first row's ifDescr is compared.
        assertEquals("Module: 1 Port: 1 - 10/100 Mbit TX", ifTable.getRecord(0).getString("ifDescr"));
    }

    @Test
    public void testReadingTcpConnTable() throws ContextException, DeviceException, DisconnectionException {
        DataTable tcpConnTable = readVariableValue("tcpConnTable", true);
        assertTrue(tcpConnTable.getRecordCount() > 0);
    }

    @Test
    public void testReadingSysContact() throws ContextException, DeviceException, DisconnectionException {
        String expectedValue = "Hirschmann Automation and Control GmbH";
        String actualValue = readVariableValue("sysContact", true).rec().getString(0);
        assertEquals(expectedValue, actualValue);
    }

    @Test
    public void testWritingScalarValue() throws ContextException, DeviceException, DisconnectionException {
        // The edit goes into a clone because originalContactTable is written back later to restore
        // the device.
        DataTable originalContactTable = readVariableValue("sysContact", true);
        String originalContactValue = originalContactTable.rec().getString(0);
        String newContactValue = generateNewContactValue(originalContactValue);

        DataTable newContactTable = originalContactTable.clone();
        // Column 0 of the single record holds the scalar's value.
        newContactTable.rec().setValue(0, newContactValue);
        Map<String, VariableDefinition> definitionsByName = buildVariableDefinitionsByName();

        getDriver().writeVariableValue(definitionsByName.get("sysContact"), newContactTable, null);
        stopSync();
        startSync(true);

        String actualContactValue = readVariableValue("sysContact", false).rec().getString(0);

        // restore the original value
        getDriver().writeVariableValue(definitionsByName.get("sysContact"), originalContactTable, null);

        // The restore write above runs before this assertion, so the original contact is written
        // back even when the comparison fails; an exception thrown earlier skips the restore.
        assertEquals(newContactValue, actualContactValue);
    }

    @Test
    public void testStartsOutage() throws ContextException, DeviceException, DisconnectionException {
        // Stopping first, then changing the port and calling accessSettingUpdated before starting
        // again, makes the next sync use port 5555, where the test expects no SNMP answer.
        stopSync();
        int port = 5555;
        changeSnmpSetting("port", port);
        getDriver().accessSettingUpdated("snmpSettings");
        startSync(true);
        readSnmpDefinitionsAndGetNamedMap(true, false);
        // With SNMP unreachable, the driver must report the connection as down, and the snmp
        // variable's record must carry successful false and an error text.
        assertFalse(((IpHostDeviceDriver)getDriver()).calculateConnectionStatus());
        DataTable result = readVariableValue("snmp", false);

        assertFalse(result.rec().getBoolean("successful"));
        assertNotNull(result.rec().getString("error"));
        // The service's outage must be marked started and carry a reason.
        assertTrue(getSnmpService().getOutage().isStarted());
        assertNotNull(getSnmpService().getOutage().getReason());
    }

    @Test
    public void testStartsNewOutageOnSnmpSettingsChange() throws ContextException, DeviceException, DisconnectionException {
        stopSync();
        changeSnmpSetting("port", 5555);
        getDriver().accessSettingUpdated("snmpSettings");
        startSync(true);
        readSnmpDefinitionsAndGetNamedMap(true, false);

        stopSync();
        // time1 is taken after the first outage on port 5555 has already started, so an outage
        // start later than time1 can only come from the change to 7777.
        long time1 = System.currentTimeMillis();
        int port = 7777;
        changeSnmpSetting("port", port);
        getDriver().accessSettingUpdated("snmpSettings");
        startSync(true);
        readSnmpDefinitionsAndGetNamedMap(false, false);
        assertFalse(((IpHostDeviceDriver)getDriver()).calculateConnectionStatus());
        DataTable result = readVariableValue("snmp", false);
        long time2 = System.currentTimeMillis();

        assertFalse(result.rec().getBoolean("successful"));
        assertNotNull(result.rec().getString("error"));
        assertTrue(getSnmpService().getOutage().isStarted());
        long outageStart = getSnmpService().getOutage().getStart();
        // The bounds are strict: with time1 = 1000 and time2 = 1500, a start from 1001 to 1499
        // passes, while a start equal to either end fails.
        assertTrue(outageStart > time1 && outageStart < time2);
        assertNotNull(getSnmpService().getOutage().getReason());
    }
}
