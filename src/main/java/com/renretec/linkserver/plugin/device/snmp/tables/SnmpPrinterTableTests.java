/*
 * Runs the shared simulator-backed SNMP setup against a printer MIB set with four enabled asset
 * groups. One test checks that prtMarkerSuppliesTable is keyed by exactly two index fields, one
 * from the host-resources group and one from the printer group. The other reads the table's live
 * contents and expects two rows.
 */
package com.renretec.linkserver.plugin.device.snmp.tables;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SnmpPrinterTableTests extends SnmpSimulatorBasedTestCase {

    @Override
    protected LinkedList getRequiredMibNames() {
        // HOST-RESOURCES-MIB and the two IANA modules appear before Printer-MIB. The base class
        // loads the list in this order.
        return new LinkedList() {{
            add("RFC1155-SMI.mib");
            add("RFC-1212.mib");
            add("RFC1213-MIB.mib");
            add("MSFT-MIB.mib");
            add("SNMPv2-SMI.mib");
            add("SNMPv2-CONF.mib");
            add("SNMPv2-TC.mib");
            add("SNMPv2-MIB.mib");
            add("IANAifType-MIB.mib");
            add("IF-MIB.mib");
            add("HOST-RESOURCES-MIB.mib");
            add("IANA-CHARSET-MIB.mib");
            add("IANA-PRINTER-MIB.mib");
            add("Printer-MIB.mib");
        }};
    }

    @Override
    protected String getSnmpDeviceAddress() {
        return "192.168.75.120";
    }

    @Override
    protected String getCommunity() {
        return "Printer_1";
    }

    /**
     * The overrides call straight through to the base class, so setup and teardown behave exactly
     * as in SnmpSimulatorBasedTestCase.
     */
    @Override
    @Before
    public void setUp() throws Exception {
	super.setUp();
    }

    @Override
    @After
    public void tearDown() throws Exception {
	super.tearDown();
    }

    @Override
    protected List<DeviceAssetDefinition> getAssets() {
        return new LinkedList<DeviceAssetDefinition>() {{
        	DeviceAssetDefinition rfc1213Group = new DeviceAssetDefinition("RFC1213-MIB", "RFC1213-MIB"){{setEnabled(true);}};
        	DeviceAssetDefinition ifMibGroup = new DeviceAssetDefinition("IF-MIB", "IF-MIB"){{setEnabled(true);}};
        	DeviceAssetDefinition hostResourceGroup = new DeviceAssetDefinition("HOST-RESOURCES-MIB", "HOST-RESOURCES-MIB"){{setEnabled(true);}};
        	// The group name "Printer-MIB" keeps the module's mixed case, matching the file name
        	// in the MIB list above.
        	DeviceAssetDefinition printerGroup = new DeviceAssetDefinition("Printer-MIB", "Printer-MIB"){{setEnabled(true);}};
        	add(rfc1213Group);
        	add(ifMibGroup);
        	add(hostResourceGroup);
        	add(printerGroup);
        }};

    }
    
    @Test
    public void testPrtMarkerSuppliesTableKeyFields() throws Exception {
	readSnmpDefinitionsAndBuildNamedMap();
        // getSnmpVariableDefinition returns null for a name missing from the map, which would make
        // the next line throw instead of failing an assertion.
        VariableDefinition vd = getSnmpVariableDefinition("prtMarkerSuppliesTable");
        TableFormat format = vd.getFormat();
        List<String> keys = format.getKeyFields();
        assertEquals(2, keys.size());
        // Comparing as sets ignores key order, and the size check above catches duplicates that a
        // set would merge. For example, a key list of hrDeviceIndex twice has size 2 but collapses
        // to a one-element set, so the equality fails.
        assertEquals(new HashSet<String>() {{
            add("hrDeviceIndex");
            add("prtMarkerSuppliesIndex");
        }}, new HashSet<String>(keys));
    }
    
    @Test
    public void testPrtMarkerSuppliesTableContents() throws Exception {
	readSnmpDefinitionsAndBuildNamedMap();
	DataTable table = readVariableValue("prtMarkerSuppliesTable");
        // Exactly 2 rows are expected in the simulator's marker supplies table.
        assertEquals(2, table.getRecordCount().intValue());
    }
    
}
