/*
 * Reads a table of SNMP columns from one agent with SNMP4J's TableUtils and asserts that no
 * returned event reports an error. It opens a UDP transport, configures an SNMPv2c community
 * target, and builds column OIDs by appending 1 through LAST_IFTABLE_INDEX to a base OID string.
 * It then fetches the table with no index bounds.
 */
package com.renretec.linkserver.plugin.device.snmp;

import java.util.LinkedList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

@RunWith(BlockJUnit4ClassRunner.class)
public class BasicTableReadingTests {

    /**
     * Upper end of the inclusive column loop, so 22 column OIDs are requested, with suffixes 1 to
     * 22.
     */
    private static final int LAST_IFTABLE_INDEX = 22;

    @Test
    public void testSuccess() throws Exception {
        
        TransportMapping transport;
        transport = new DefaultUdpTransportMapping();
        
        int maxPDUSize = 484;
        
        String community = "public";
        Snmp snmp = new Snmp(transport);
        
        // Double-brace initialization makes an anonymous CommunityTarget subclass whose
        // initializer sets the community and the protocol version.
        Target target = new CommunityTarget() {{
            setCommunity(new OctetString("public"));
            setVersion(SnmpConstants.version2c);
        }};
        
        target.setAddress(new UdpAddress(""));
        // With one retry and a 5000 ms timeout, a request that never gets a reply fails after two
        // attempts, about 10 seconds.
        target.setRetries(1);
        target.setTimeout(5000L);
        target.setMaxSizeRequestPDU(maxPDUSize);
        
        // The transport must be listening before getTable sends requests, or replies on this UDP
        // mapping would not be received.
        transport.listen();

        TableUtils tableUtility = new TableUtils(snmp, new DefaultPDUFactory());
        String ifTableOid = "";
	List<OID> columnOids = new LinkedList<OID>();
        for (int i = 1; i <= LAST_IFTABLE_INDEX; i++) {
	    columnOids.add(new OID(ifTableOid + i));
        }
        
        // Both bounds are null, so rows are read from the start of the table to its end; the
        // result holds one TableEvent per row or per error.
        List<TableEvent> results = tableUtility.getTable(target, columnOids.toArray(new OID[0]), null, null);
        
        Assert.assertNotNull(results);
        // An empty result list passes, since only error events fail the test.
        for (TableEvent event : results) {
            Assert.assertFalse("No errors expected", event.isError());
        }
    }
    
}
