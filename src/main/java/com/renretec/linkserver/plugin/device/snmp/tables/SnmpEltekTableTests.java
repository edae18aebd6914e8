/*
 * Runs the shared simulator-backed SNMP setup against a power-plant MIB set with three enabled
 * asset groups. One test checks the table's structure: its definition's field count and the type
 * of one named field. The other checks that reading systemControlUnitInputTable returns at least
 * one row. Both tests first read definitions and build the base class's name map, then look up the
 * table by name.
 */
package com.renretec.linkserver.plugin.device.snmp.tables;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;

import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class SnmpEltekTableTests extends SnmpSimulatorBasedTestCase {

    @Override
    protected LinkedList getRequiredMibNames() {
        // Root and branch modules come after the SNMPv2 base modules; the list order is the load
        // order used in the base class setUp.
        return new LinkedList() {{
            add("RFC1155-SMI.mib");
            add("RFC-1212.mib");
            add("RFC1213-MIB.mib");
            add("MSFT-MIB.mib");
            add("SNMPv2-SMI.mib");
            add("SNMPv2-CONF.mib");
            add("SNMPv2-TC.mib");
            add("SNMPv2-MIB.mib");
            add("Eltek_Root.mib");
            add("EltekDistributedPowerPlantV7_branch9.mib");
        }};

    }

    @Override
    protected String getSnmpDeviceAddress() {
        return "192.168.75.120";
    }

    @Override
    protected String getCommunity() {
        return "UNITEL";
    }

    @Override
    protected List<DeviceAssetDefinition> getAssets() {
        return new LinkedList<DeviceAssetDefinition>() {{
        	DeviceAssetDefinition rfc1213Group = new DeviceAssetDefinition("RFC1213-MIB", "RFC1213-MIB"){{setEnabled(true);}};
        	DeviceAssetDefinition ifMibGroup = new DeviceAssetDefinition("IF-MIB", "IF-MIB"){{setEnabled(true);}};
        	// The asset group name must match the MIB module name the driver resolves, since the
        	// same string is used as both arguments.
        	DeviceAssetDefinition eltekGroup = new DeviceAssetDefinition("ELTEK-DISTRIBUTED-MIB", "ELTEK-DISTRIBUTED-MIB"){{setEnabled(true);}};
        	add(rfc1213Group);
        	add(ifMibGroup);
        	add(eltekGroup);
        }};
    }
    
    /**
     * These overrides only delegate to the base class. They repeat the JUnit annotations on this
     * class so the base class's device creation, MIB loading and connection still run around each
     * test.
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

    @Test
    public void testSystemControlUnitInputTableFormat() throws Exception {
        readSnmpDefinitionsAndBuildNamedMap();
        Thread.sleep(100);
        // This uses the inherited getVariableDefinition, not the base class's name map, so it
        // needs readVariableDefinitions to have run just above.
        VariableDefinition def = getVariableDefinition("systemControlUnitInputTable");
        Thread.sleep(100);
        assertNotNull(def);
        TableFormat format = def.getFormat();
        Thread.sleep(100);
        // The table format must expose 12 fields, and inputUserConfigurableText1 must carry the
        // type code 'S'.
        assertEquals(12, format.getFieldCount());
        assertEquals('S', format.getField("inputUserConfigurableText1").getType());
    }

    
    @Test
    public void testSystemControlUnitInputTableContents() throws Exception {
        readSnmpDefinitionsAndBuildNamedMap();
        Thread.sleep(100);
        DataTable table = readVariableValue("systemControlUnitInputTable");
        Thread.sleep(100);
        // Only a non-empty result is required, so the test passes for any row count above zero
        // from the simulator.
        assertTrue(table.getRecordCount() > 0);
    }
    
}
