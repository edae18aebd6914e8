/*
 * Exercises SNMP writes to the IP SLA control tables of a live device through the driver built by
 * the base test case. The constructor hands the base class an asset tree that enables the standard
 * MIB and the RTTMON MIB under one SNMP group. Each test reads a table, edits a cloned copy,
 * writes it with writeVariableValue, stops and restarts the sync, then reads the table again and
 * finds the row by its rttMonCtrlAdminIndex through findRecordIn. Tests that add rows use
 * IpSlaTestResource to build the row and to remove it afterwards.
 */
package com.renretec.linkserver.plugin.device.ip.snmp;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.snmp.IpSlaTestResource;
import com.renretec.linkserver.plugin.device.snmp.SnmpServiceDefinition;

import java.util.LinkedList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestEnvSnmpServiceInIpDeviceCiscoIpSla extends SnmpServiceInIpDeviceTestCase {

    private static final String SNMP_DEVICE_ADDRESS = "192.168.75.11";

    public TestEnvSnmpServiceInIpDeviceCiscoIpSla() {
        // The tree has one enabled SNMP group holding two enabled child groups; both children are
        // declared before the group so that the group's instance initializer can capture them as
        // effectively final locals.
        super(SNMP_DEVICE_ADDRESS,
                new LinkedList<DeviceAssetDefinition>() {
                    {
                        DeviceAssetDefinition rfc1213Group = new DeviceAssetDefinition("RFC1213-MIB", "RFC1213-MIB") {
                            {
                                setEnabled(true);
                            }
                        };
                        DeviceAssetDefinition ciscoRttMonGroup = new DeviceAssetDefinition("CISCO-RTTMON-MIB", "CISCO-RTTMON-MIB") {
                            {
                                setEnabled(true);
                            }
                        };
                        DeviceAssetDefinition snmpGroup = new DeviceAssetDefinition("snmp", "SNMP") {
                            {
                                setEnabled(true);

                                setChildren(new LinkedList<DeviceAssetDefinition>() {
                                    {
                                        add(rfc1213Group);
                                        add(ciscoRttMonGroup);
                                    }
                                });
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
    public void testModifyingTableRecord() throws Exception {
        DataRecord connectionProperties = new DataRecord(SnmpServiceDefinition.VFT_SETTINGS);
        connectionProperties.setValue("snmpVersion", 1);
        connectionProperties.setValue("timeout", 100L);

        // Row 101 must already exist on the device: findRecordIn returns null otherwise, and the
        // getInt call below then throws.
        int recordIndex = 101;

        // read
        DataTable originalTable = readVariableValue("rttMonCtrlAdminTable", true);
        DataRecord record = findRecordIn(originalTable, recordIndex);
        Integer originalValue = record.getInt("rttMonCtrlAdminTimeout");

        // write
        Integer newValue = (int) originalValue + (1 - originalValue % 10);
        // newValue, computed just above, sets the last digit to 1: 5000 gives 5000 + (1 - 0) =
        // 5001, and 5007 gives 5007 + (1 - 7) = 5001. The edit goes into a clone so originalTable
        // keeps the values as read.
        DataTable modifiedTable = originalTable.clone();
        findRecordIn(modifiedTable, recordIndex).setValue("rttMonCtrlAdminTimeout", newValue);
        Map<String, VariableDefinition> definitionsByName = buildVariableDefinitionsByName();
        getDriver().writeVariableValue(definitionsByName.get("rttMonCtrlAdminTable"), modifiedTable, null);
        stopSync();
        startSync(true);
        // read back
        DataTable resultTable = readVariableValue("rttMonCtrlAdminTable", false);
        // The row is looked up again in the table read after the sync restart, and its timeout
        // must equal newValue for the test to pass.
        record = findRecordIn(resultTable, recordIndex);
        Integer resultValue = record.getInt("rttMonCtrlAdminTimeout");

        assertEquals(newValue, resultValue);
    }


    @Test
    public void testModifyingAugmentedTableRecord() throws Exception {
        DataRecord connectionProperties = new DataRecord(SnmpServiceDefinition.VFT_SETTINGS);
        connectionProperties.setValue("snmpVersion", 1);
        connectionProperties.setValue("timeout", 100L);

        int recordIndex = 101;

        // read
        DataTable originalTable = readVariableValue("rttMonEchoAdminTable", true);
        DataRecord record = findRecordIn(originalTable, recordIndex);
        // Records of rttMonEchoAdminTable are read here for the rttMonCtrlAdminTimeout column, so
        // this test changes a control-table column by writing the echo table.
        Integer originalValue = record.getInt("rttMonCtrlAdminTimeout");

        // write
        Integer newValue = (int) originalValue + (1 - originalValue % 10);
        DataTable modifiedTable = originalTable.clone();
        findRecordIn(modifiedTable, recordIndex).setValue("rttMonCtrlAdminTimeout", newValue);
        Map<String, VariableDefinition> definitionsByName = buildVariableDefinitionsByName();
        getDriver().writeVariableValue(definitionsByName.get("rttMonEchoAdminTable"), modifiedTable, null);
        stopSync();
        startSync(true);
        // read back
        DataTable resultTable = readVariableValue("rttMonEchoAdminTable", false);
        record = findRecordIn(resultTable, recordIndex);
        Integer resultValue = record.getInt("rttMonCtrlAdminTimeout");

        assertEquals(newValue, resultValue);
    }

    @Test
    public void testAddingAugmentedTableRecord() throws Exception {
        DataRecord connectionProperties = new DataRecord(SnmpServiceDefinition.VFT_SETTINGS);
        connectionProperties.setValue("snmpVersion", 1);
        connectionProperties.setValue("timeout", 100L);

        // Each adding test uses its own row index (444, 445 and 555).
        int recordIndex = 444;

        // read
        DataTable originalTable = readVariableValue("rttMonEchoAdminTable", true);
        DataTable modifiedTable = originalTable.clone();

        // In this test connectionProperties is used only by IpSlaTestResource, which receives SNMP
        // version 1 and timeout 100.
        IpSlaTestResource ipSla = new IpSlaTestResource(SNMP_DEVICE_ADDRESS, connectionProperties);
        // addMonitorRecordTo puts the new row into the cloned table, so the row reaches the device
        // through the driver write below.
        ipSla.addMonitorRecordTo(modifiedTable, recordIndex);

        Map<String, VariableDefinition> definitionsByName = buildVariableDefinitionsByName();
        getDriver().writeVariableValue(definitionsByName.get("rttMonEchoAdminTable"), modifiedTable, null);
        stopSync();
        startSync(true);
        // read back
        DataTable resultTable = readVariableValue("rttMonEchoAdminTable", false);
        DataRecord record = findRecordIn(resultTable, recordIndex);

        // The removal below runs only if this assertion and every earlier step succeed; there is
        // no finally block, so a failure leaves row 444 on the device.
        assertNotNull(record);

        ipSla.removeMonitorAndCheck(recordIndex);
    }

    @Test
    public void testAddingAndModifyingAugmentedTableRecord() throws Exception {
        DataRecord connectionProperties = new DataRecord(SnmpServiceDefinition.VFT_SETTINGS);
        connectionProperties.setValue("snmpVersion", 1);
        connectionProperties.setValue("timeout", 100L);

        int recordIndex = 445;

        // read
        DataTable originalTable = readVariableValue("rttMonEchoAdminTable", true);
        DataTable modifiedTable = originalTable.clone();

        // add row
        IpSlaTestResource ipSla = new IpSlaTestResource(SNMP_DEVICE_ADDRESS, connectionProperties);
        ipSla.addMonitorRecordTo(modifiedTable, recordIndex);

        Map<String, VariableDefinition> definitionsByName = buildVariableDefinitionsByName();
        getDriver().writeVariableValue(definitionsByName.get("rttMonEchoAdminTable"), modifiedTable, null);
        stopSync();
        startSync(true);
        DataTable resultTable = readVariableValue("rttMonEchoAdminTable", false);
        DataRecord record = findRecordIn(resultTable, recordIndex);

        assertNotNull(record);

        // modify status
        modifiedTable = resultTable.clone();
        // Each later edit clones the latest read-back table rather than originalTable, so the
        // write carries the row as it now stands, including the row just added. Status 2 is
        // written and must read back as 2.
        findRecordIn(modifiedTable, recordIndex).setValue("rttMonCtrlAdminStatus", 2);
        definitionsByName = buildVariableDefinitionsByName();
        getDriver().writeVariableValue(definitionsByName.get("rttMonEchoAdminTable"), modifiedTable, null);
        stopSync();
        startSync(true);
        resultTable = readVariableValue("rttMonEchoAdminTable", false);
        record = findRecordIn(resultTable, recordIndex);

        Integer newStatus = record.getInt("rttMonCtrlAdminStatus");
        // new Integer(2) boxes the expected value so assertEquals compares two Integer objects by
        // equals.
        assertEquals(new Integer(2), newStatus);

        // modify timeout
        Integer originalValue = record.getInt("rttMonCtrlAdminTimeout");
        // Same last-digit-to-1 rule as in the first test, applied to the timeout read after the
        // status change.
        Integer newValue = (int) originalValue + (1 - originalValue % 10);
        modifiedTable = resultTable.clone();
        findRecordIn(modifiedTable, recordIndex).setValue("rttMonCtrlAdminTimeout", newValue);
        definitionsByName = buildVariableDefinitionsByName();
        getDriver().writeVariableValue(definitionsByName.get("rttMonEchoAdminTable"), modifiedTable, null);
        stopSync();
        startSync(true);
        resultTable = readVariableValue("rttMonEchoAdminTable", false);
        record = findRecordIn(resultTable, recordIndex);

        Integer resultValue = record.getInt("rttMonCtrlAdminTimeout");
        assertEquals(newValue, resultValue);

        // Removes row 445; as in the other adding test, this runs only when every step above has
        // passed.
        ipSla.removeMonitorAndCheck(recordIndex);
    }

    /**
     * Creates monitor 555 directly through IpSlaTestResource instead of through a driver table
     * write, then removes it.
     */
    public void testAddingNewRecord() throws Exception {
        DataRecord connectionProperties = new DataRecord(SnmpServiceDefinition.VFT_SETTINGS);
        connectionProperties.setValue("snmpVersion", 1);
        connectionProperties.setValue("timeout", 100L);

        IpSlaTestResource ipSla = new IpSlaTestResource(SNMP_DEVICE_ADDRESS, connectionProperties);
        ipSla.createMonitorAndCheck(555, "");
        ipSla.removeMonitorAndCheck(555);
    }


    /**
     * Linear scan that returns the first record whose rttMonCtrlAdminIndex equals recordIndex by
     * Integer.equals, or null when none matches. A record whose index is null would throw at the
     * equals call.
     */
    public DataRecord findRecordIn(DataTable originalTable, Integer recordIndex) {
        for (DataRecord each : originalTable.getRecords()) {
            if (each.getInt("rttMonCtrlAdminIndex").equals(recordIndex)) return each;
        }
        return null;
    }

}
