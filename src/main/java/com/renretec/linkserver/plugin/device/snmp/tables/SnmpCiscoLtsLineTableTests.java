/*
 * Runs the shared simulator-backed SNMP setup with a line-table MIB set and one extra enabled
 * asset group. The single test builds the definition name map, reads the ltsLineTable variable
 * through the driver and checks how many rows come back.
 */
package com.renretec.linkserver.plugin.device.snmp.tables;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;

import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class SnmpCiscoLtsLineTableTests extends SnmpSimulatorBasedTestCase {
	
    
    @Override
    protected LinkedList getRequiredMibNames() {
        // The anonymous LinkedList keeps insertion order, so the base class hands these module
        // files to the MIB directory in exactly the sequence listed here.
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
            add("CISCO-SMI.mib");
            add("IF-MIB.mib");
            add("SNMP-FRAMEWORK-MIB.mib");
            add("CISCO-MIB.mib");
            add("CISCO-RTTMON-MIB.mib");
        }};
    }

    @Override
    protected String getSnmpDeviceAddress() {
        return "192.168.75.120";
    }

    @Override
    protected String getCommunity() {
        return "Cisco_IPSLA";
    }

	@Override
    protected List<DeviceAssetDefinition> getAssets() {
        return new LinkedList<DeviceAssetDefinition>() {{
        	// The inner initializer block runs setEnabled(true) right after construction, so both
        	// groups reach readVariableDefinitions already enabled.
        	DeviceAssetDefinition rfc1213Group = new DeviceAssetDefinition("RFC1213-MIB", "RFC1213-MIB"){{setEnabled(true);}};
        	DeviceAssetDefinition ciscoGroup = new DeviceAssetDefinition("CISCO-MIB", "CISCO-MIB"){{setEnabled(true);}};
        	add(rfc1213Group);
        	add(ciscoGroup);
        }};

    }
    
    @Test
    public void testPrtMarkerSuppliesTableContents() throws Exception {
        readSnmpDefinitionsAndBuildNamedMap();
        DataTable table = readVariableValue("ltsLineTable");
        // The simulated device must return exactly 7 rows for ltsLineTable; any other count fails
        // the test.
        assertEquals(7, table.getRecordCount().intValue());
    }

}
