/*
 * Exercises SnmpDeviceProxy against live SNMP agents at fixed network hosts, using the
 * connectionProperties prepared by the inherited SnmpTestCase setUp. Each test builds its own
 * read-only proxy (third constructor argument false). It then either reads one scalar OID with
 * readScalarVariable or collects a subtree into an SnmpData with walk, and checks the result. One
 * test loads a fixed MIB set into the shared MIBDirectory singleton so that an OID value can be
 * turned into a symbolic name, and it unloads the set afterwards.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.junit.Before;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestEnvSnmpProxy extends SnmpTestCase
{
    /**
     * Scalar instance OID (trailing .0) read by checkObjectId and by the MIB-name test; both
     * compare the string the proxy returns for it.
     */
    private static final String SNMP_SYS_OBJ_ID = "1.3.6.1.2.1.1.2.0";

    @Override
    @Before
    public void setUp() throws ContextException, IOException
    {
        super.setUp();
    }

    @Test
    public void testReadingLocalSysObjectIdName() throws ContextException, IOException, IncorrectResponseException, DisconnectionException
    {
        checkObjectId("localhost", "1.3.6.1.4.1.311.1.1.3.1.1");
    }

    @Test
    public void testReadingThermometerSysObjectIdName() throws ContextException, IOException, IncorrectResponseException, DisconnectionException
    {
        checkObjectId("192.168.1.213", "1.3.6.1.4.1.1723.2.1.2");
    }

    @Test
    @Ignore
    public void testReadingDaniilSysObjectIdName() throws ContextException, IOException, IncorrectResponseException, DisconnectionException
    {
        checkObjectId("192.168.1.223", "1.3.6.1.4.1.1723.2.1.2");
    }

    @Test
    public void testReadingVariableSyntaxedValue() throws ContextException, IOException, IncorrectResponseException, DisconnectionException
    {
        // Clears the singleton directory first, so the name lookup below depends only on the MIBs
        // listed here and not on ones left by other tests.
        MIBDirectory.getMibDirectory().unloadAll();
        MIBDirectory.getMibDirectory().loadMibsFromFiles(new LinkedList<String>()
        {
            {
                add("RFC1155-SMI.mib");
                add("RFC-1212.mib");
                add("RFC1213-MIB.mib");
                add("MSFT-MIB.mib");
                add("SNMPv2-SMI.mib");
                add("SNMPv2-TC.mib");
                add("SNMPv2-CONF.mib");
                add("SNMPv2-MIB.mib");
                add("IANAifType-MIB.mib");
                add("IF-MIB.mib");
                add("BRIDGE-MIB.mib");
                add("IANA-ADDRESS-FAMILY-NUMBERS-MIB.mib");
                add("RMON-MIB.mib");
                add("TOKEN-RING-RMON-MIB.mib");
                add("RMON2-MIB.mib");
                add("hmpriv.mib");
            }
        });
        try
        {
            SnmpDeviceProxy proxy = new SnmpDeviceProxy("192.168.1.4", connectionProperties, false);
            SnmpData data = new SnmpData();
            // readScalarVariable returns the value as a string, here a dotted OID, which is then
            // used as both the name and the OID of an SnmpEntity.
            String oid = proxy.readScalarVariable(SNMP_SYS_OBJ_ID, data);
            // The assertion expects a symbolic name rather than dotted digits, so readFieldValue
            // has to resolve the OID through the MIBs loaded above.
            Object actual = SnmpVariableUtils.readFieldValue(new SnmpEntity(oid, new OID(oid)), null);
            assertEquals("SysObjectID of 192.168.1.4", "hmProducts", actual);
        }
        finally
        {
            // Runs even when the read or the assertion fails, so these MIBs never stay loaded for
            // later tests sharing the singleton.
            MIBDirectory.getMibDirectory().unloadAll();
        }
    }

    @Test
    public void testWalkIsNotEmptyForRouter2() throws ContextException, IOException, DisconnectionException
    {
        String address = "192.168.1.4";
        SnmpDeviceProxy proxy = new SnmpDeviceProxy(address, connectionProperties, false);
        SnmpData values = new SnmpData();
        // Let's do walk request

        proxy.walk(null, "1.3.6", values);
        // Walking from a short prefix with a null first argument covers a large part of the tree;
        // the test only requires that at least one value arrives.
        assertFalse(values.isEmpty());
    }

    @Test
    public void testWalkIsEmptyIfNoVariable() throws ContextException, IOException, DisconnectionException
    {
        String address = "192.168.1.4";
        SnmpDeviceProxy proxy = new SnmpDeviceProxy(address, connectionProperties, false);
        SnmpData values = new SnmpData();
        // Let's do walk request

        proxy.walk("1.3.6.1.2.1.43", "1.3.6.1.2.1.43", values);
        // With the same OID as both walk arguments, the device is expected to return nothing, so
        // values must stay empty.
        assertTrue(values.isEmpty());
    }

    @Test
    public void testWalkIsNotEmptyIfThereIsVariable() throws ContextException, IOException, DisconnectionException
    {
        String address = "192.168.1.4";
        SnmpDeviceProxy proxy = new SnmpDeviceProxy(address, connectionProperties, false);
        SnmpData values = new SnmpData();
        // Let's do walk request

        proxy.walk(null, "1.3.6.1.2.1.2.2", values);
        // Unlike the empty case, this subtree is expected to hold at least one variable on the
        // device.
        assertFalse(values.isEmpty());
    }

    @Test
    public void testReadSysName() throws ContextException, IOException, DisconnectionException, IncorrectResponseException
    {
        SnmpDeviceProxy proxy = new SnmpDeviceProxy("192.168.1.4", connectionProperties, false);
        String actualName = proxy.readScalarVariable("1.3.6.1.2.1.1.5.0", new SnmpData());
        assertEquals("RSB-A26EF7", actualName);
    }

    /**
     * Opens a read-only proxy to the given host and compares the returned string with the expected
     * dotted OID; the failure message names the host.
     */
    private void checkObjectId(String address, String expected) throws ContextException, IOException, IncorrectResponseException, DisconnectionException
    {
        SnmpDeviceProxy proxy = new SnmpDeviceProxy(address, connectionProperties, false);
        assertEquals("SysObjectId of " + address + " should be \"" + expected + "\"", expected, proxy.readScalarVariable(SNMP_SYS_OBJ_ID, new SnmpData()));
    }

    /**
     * Reads the value through a read-only proxy and writes a new IpAddress through a second proxy
     * created with write access (true). It then walks the same subtree again into the same
     * SnmpData to check what is stored.
     */
    public void testWriteIpAddress() throws ContextException, IOException, DisconnectionException, IncorrectResponseException
    {
        SnmpData data = new SnmpData();
        SnmpDeviceProxy proxy = new SnmpDeviceProxy("10.0.0.1", connectionProperties, false);
        proxy.walk(null, "1.3.6.1.2.1.16.19.7", data);
        assertTrue(data.getEntities().size() == 1);
        assertEquals("255.255.255.255", data.atOid("1.3.6.1.2.1.16.19.7.0").getVariable().toString());
        // now write
        SnmpDeviceProxy writeProxy = new SnmpDeviceProxy("10.0.0.1", connectionProperties, true);
        // Keys are OID strings of scalar instances, mapped to the typed value to set.
        Map<String, Variable> variablesByNameMap = new LinkedHashMap<String, Variable>()
        {
            {
                put("1.3.6.1.2.1.16.19.7.0", new IpAddress("255.255.255.254"));
            }
        };
        SnmpData responseData = new SnmpData();
        writeProxy.setVariables(variablesByNameMap, responseData);
        proxy.walk(null, "1.3.6.1.2.1.16.19.7", data);
        assertTrue(data.getEntities().size() == 1);
        assertNotNull(data.atOid("1.3.6.1.2.1.16.19.7.0"));
        assertEquals("255.255.255.251", data.atOid("1.3.6.1.2.1.16.19.7.0").getVariable().toString());
    }
}
