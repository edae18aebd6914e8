/*
 * Checks how the SNMP service definition of the IP host discovery provider classifies fixed
 * addresses as router, printer, switch or a named device type. Before each test, four MIB files
 * are loaded into the shared MIB directory. After each test, every MIB is unloaded, so each test
 * starts from the same set. Each check builds a fresh service definition through
 * createServiceDescription, except testDeviceTypes, which reuses one for both addresses.
 */
package com.renretec.linkserver.plugin.context.netmanagement;

import com.renretec.aggregate.common.discovery.DiscoverableServiceDefinition;
import com.renretec.linkserver.plugin.device.ip.IpHostDiscoveryProvider;
import com.renretec.linkserver.plugin.device.snmp.SnmpDiscoverableServiceDefinition;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.IOException;
import java.util.LinkedList;

import net.percederberg.mibble.MibLoaderException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestEnvDeviceTypeDetection extends ServerTestCase
{
    private static final String SHOULD_BE_A = " should be a ";

    public TestEnvDeviceTypeDetection() throws Exception
    {
        super(SetupType.LOGGING);
    }

    @Override
    @Before
    public void setUp() throws Exception
    {
        super.setUp();
        // The double-brace list is an anonymous LinkedList subclass whose initializer adds the
        // file names, so they reach loadMibsFromFiles in the listed order.
        MIBDirectory.getMibDirectory().loadMibsFromFiles(new LinkedList<String>()
        {
            {
                add("RFC1155-SMI.mib");
                add("RFC-1212.mib");
                add("RFC1213-MIB.mib");
                add("MSFT-MIB.mib");
            }
        });

    }

    @Override
    @After
    public void tearDown()
    {
        MIBDirectory.getMibDirectory().unloadAll();
    }

    @Test
    public void isRouter() throws IOException, MibLoaderException
    {
        // Expected results are fixed per address: the .3 and .4 hosts are routers, and the others,
        // including a host name, are not.
        assertIsRouter(true, "192.168.1.3");
        assertIsRouter(true, "192.168.1.4");
        assertIsRouter(false, "192.168.111");
        assertIsRouter(false, "192.168.1.213");
        assertIsRouter(false, "www.google.com");
    }

    @Test
    public void isPrinter() throws IOException, MibLoaderException
    {
        final String address = "192.168.1.213";
        assertFalse(address + " should not be a printer",
                createServiceDescription().isPrinter(address));
    }

    @Test
    public void isSwitch() throws IOException, MibLoaderException
    {
        final String address = "192.168.1.213";
        assertFalse(address + " should not be a switch",
                createServiceDescription().isSwitch(address));
    }

    @Test
    public void testDeviceTypes() throws IOException, MibLoaderException {
        final DiscoverableServiceDefinition sd = createServiceDescription();

        assertDeviceType("192.168.1.3", "router", sd);
        assertDeviceType("192.168.1.124", "server", sd);
    }

    private SnmpDiscoverableServiceDefinition createServiceDescription()
    {
        // Builds the provider with id "ip", its localized description and the plugin id, then asks
        // it for the "snmp" definition. The cast throws ClassCastException if another definition
        // type comes back.
        IpHostDiscoveryProvider provider = new IpHostDiscoveryProvider("ip",
                com.renretec.linkserver.plugin.device.ip.Lres.get().getString("ipNetworkHost"),
                "com.renretec.linkserver.plugin.device.ip");
        DiscoverableServiceDefinition sd = provider.getDiscoverableServiceDefinition("snmp");
        return (SnmpDiscoverableServiceDefinition) sd;
    }

    private void assertIsRouter(boolean expectedResult, String address)
    {
        // Passes when isRouter equals the expected flag, so the same helper covers both the true
        // and the false cases.
        assertTrue(address + SHOULD_BE_A + "router",
                createServiceDescription().isRouter(address) == expectedResult);
    }

    private void assertDeviceType(String address, String expectedType, DiscoverableServiceDefinition sd)
    {
        // Calls equals on the returned type, so a null type ends in NullPointerException rather
        // than an assertion failure.
        assertTrue(address + SHOULD_BE_A + expectedType,
                sd.deviceType(address).equals(expectedType));
    }
}
