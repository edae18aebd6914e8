/*
 * Builds an SnmpDeviceProxy for a fixed device address and checks that the asset groups it derives
 * match a fixed list of MIB module names. setUp takes the instance returned by
 * MIBDirectory.getMibDirectory() and refills it from the SNMP plugin's server context. tearDown
 * then unloads everything after each test. Each test passes its address and expected names to
 * checkGroups, which prints the differences before the final comparison.
 */
package com.renretec.linkserver.plugin.device.snmp.mib;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.device.snmp.SnmpDeviceProxy;
import com.renretec.linkserver.plugin.device.snmp.SnmpServiceDefinition;
import com.renretec.linkserver.tests.ServerTestCase;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestSnmpGroup extends ServerTestCase
{
    private MIBDirectory mibDirectory;

    public TestSnmpGroup()
    {
        super(SetupType.NORMAL);
    }

    @Override
    @Before
    public void setUp() throws Exception
    {
        super.setUp();
        // Uses the instance from the static getter instead of constructing one, and tearDown
        // empties it after every test.
        mibDirectory = MIBDirectory.getMibDirectory();

        String contextName = "plugins.com_renretec_linkserver_plugin_device_snmp";
        ServerContext context = Server.getContextManager().get(contextName, Server.getCallerController());
        mibDirectory.replaceWithMibsFrom(context);
    }

    @After
    public void tearDown()
    {
        mibDirectory.unloadAll();
    }

    @Test
    public void testChaetal() throws Exception
    {
        String address = "192.168.1.122";

        // The comments next to each name note what that module covers on the device. Insertion
        // order is kept only for readability, because the final comparison uses set equality and
        // ignores order.
        LinkedHashSet expectedGroupNames = new LinkedHashSet<String>()
        {{
                add("RFC1213-MIB"); // System
                add("IP-FORWARD-MIB");
                add("TCP-MIB"); // TCP conns
                add("UDP-MIB"); // UDP listeners
                add("HOST-RESOURCES-MIB"); // Processors, memory (?), storage, devices, swrun, swinst
                add("IF-MIB"); // Network interfaces
                add("IPV6-MIB"); // IPV6
                add("LanMgr-Mib-II-MIB"); // dead hosts, sessions (?), shares, (?), printers
            }};

        // An empty DataTable is passed as the MIB directory table.
        checkGroups(address, expectedGroupNames, new DataTable());
    }

    @Test
    public void testCisco() throws Exception
    {
        String address = "192.168.1.201";

        LinkedHashSet<String> expectedGroupNames = new LinkedHashSet<String>()
        {{
                add("OLD-CISCO-TS-MIB");
                add("CISCO-CDP-MIB");
                add("BGP4-MIB");
                add("IPMROUTE-MIB");
                add("CISCO-FLASH-MIB");
                add("CISCO-SYSLOG-MIB");
                add("SNMP-NOTIFICATION-MIB");
                add("FRAME-RELAY-DTE-MIB");
                add("IP-FORWARD-MIB");
                add("OLD-CISCO-CHASSIS-MIB");
                add("BRIDGE-MIB");
                add("CISCO-PROCESS-MIB");
                add("CISCO-FRAME-RELAY-MIB");
                add("EtherLike-MIB");
                add("INTEGRATED-SERVICES-MIB");
                add("IF-MIB");
                add("OSPF-MIB");
                add("CISCO-IMAGE-MIB");
                add("ISDN-MIB");
                add("CISCO-MEMORY-POOL-MIB");
                add("RSVP-MIB");
                add("RMON2-MIB");
                add("RFC1317-MIB");
                add("SNMP-FRAMEWORK-MIB");
                add("ENTITY-MIB");
                add("OLD-CISCO-SYS-MIB");
                add("CISCO-ENVMON-MIB");
                add("SNMPv2-MIB");
                add("RFC1213-MIB");
                add("HC-RMON-MIB");
                add("SNMP-MPD-MIB");
                add("PIM-MIB");
                add("SNMP-TARGET-MIB");
                add("SMON-MIB");
                add("CISCO-CONFIG-MAN-MIB");
                add("CISCO-RTTMON-MIB");
                add("CISCO-MIB");
            }};

        checkGroups(address, expectedGroupNames, new DataTable());
    }

    public void checkGroups(String address, LinkedHashSet<String> expectedGroupNames, DataTable mibDirectoryDataTable)
            throws IOException, ContextException, DisconnectionException
    {
        // The discovery settings record comes from a default SNMP service definition, so the probe
        // uses default discovery options rather than per-test ones.
        SnmpDeviceProxy proxy = new SnmpDeviceProxy(address, 1000L, 2, new SnmpServiceDefinition("SNMP", true).createDefaultDiscoverySettingsTable().rec(), false);

        Set<DeviceAssetDefinition> groups = proxy.buildAssetDefinitions(mibDirectoryDataTable, "1.3.6");

        // A list keeps duplicate ids, but the final comparison copies it into a LinkedHashSet, so
        // duplicates collapse and cannot fail the test on their own.
        List<String> actualGroupNames = new LinkedList<String>();
        for (DeviceAssetDefinition each : groups)
        {
            actualGroupNames.add(each.getId());
        }

        // This loop and the one below only print to standard error and never fail the test. Their
        // output lists every absent and odd name before the assertion reports the mismatch.
        for (String each : expectedGroupNames)
        {
            if (!actualGroupNames.contains(each))
            {
                System.err.println("Absent: " + each);
            }
        }

        for (String each : actualGroupNames)
        {
            if (!expectedGroupNames.contains(each))
            {
                System.err.println("Odd: " + each);
            }
        }

        // For example, if the device yields every expected name plus one extra, the extra is
        // printed as Odd and this assertion then fails.
        assertEquals(expectedGroupNames, new LinkedHashSet<String>(actualGroupNames));
    }
}
