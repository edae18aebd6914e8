/*
 * Abstract JUnit base for driver tests that talk to an SNMP agent run in-process. Before each test
 * it registers a fixed list of MIB files as the preconfigured MIB table, runs the normal server
 * setup, and starts SnmpTestAgent on port 10161. It then creates the snmp driver, points its
 * connection properties at that agent using v2c, connects, and starts synchronisation; after each
 * test it undoes these steps. Subclasses reach the agent through snmpAgent and the driver through
 * getDriver().
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.plugin.device.snmp.mib.MIBDirectory;
import com.renretec.linkserver.plugin.device.snmp.mib.MibDefinition;
import com.renretec.linkserver.tests.DriverTestCase;
import com.renretec.linkserver.tests.ServerTestCase;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.junit.After;
import org.junit.Before;

public abstract class SnmpDeviceForLocalAgentTestCase extends DriverTestCase
{

    static
    {
        // Runs once when the class loads: sets up console logging, caps the ag and scheduler
        // loggers at WARN, and silences the listed library loggers.
        BasicConfigurator.configure();
        LogManager.getLogger("ag").setLevel(Level.WARN);
        LogManager.getLogger("com.renretec.linkserver.scheduler").setLevel(Level.WARN);
        LogManager.getLogger("com.mchange").setLevel(Level.OFF);
        LogManager.getLogger("org.java.plugin").setLevel(Level.OFF);
        LogManager.getLogger("org.hibernate").setLevel(Level.OFF);
        LogManager.getLogger("org.apache.commons").setLevel(Level.OFF);
        LogManager.getLogger("org.quartz").setLevel(Level.OFF);
        LogManager.getLogger("net.sf").setLevel(Level.OFF);
        LogManager.getLogger("org.snmp4j.security").setLevel(Level.OFF);
        LogManager.getLogger("org.snmp4j.transport").setLevel(Level.OFF);
        LogManager.getLogger("org.snmp4j.agent").setLevel(Level.OFF);
        LogManager.getLogger("org.snmp4j.Snmp").setLevel(Level.OFF);
        LogManager.getLogger("ag.device.snmp").setLevel(Level.WARN);

    }

    /**
     * Used both to open the agent and as the driver's port, so the two always match.
     */
    private static final int PORT = 10161;
    public static final long TIMEOUT = 300;

    public static final String CUSTOM_OID_BOUND = "1.3.6.555.3.3.3";
    /**
     * Instance OID of the custom object: the bound prefix plus the .0 scalar suffix.
     */
    public static final String CUSTOM_OID = CUSTOM_OID_BOUND + ".0";

    protected SnmpTestAgent snmpAgent;

    public SnmpDeviceForLocalAgentTestCase()
    {
        super(ServerTestCase.SetupType.NORMAL);
    }

    @Override
    @Before
    public void setUp() throws Exception
    {
        // The MIB table is installed before the server setup runs, and the agent is started before
        // the driver is created and connects.
        prepareMibDirectory();
        super.setUp();
        snmpAgent = new SnmpTestAgent(PORT);
        snmpAgent.run();
        setUpDriver("com.renretec.linkserver.plugin.device.snmp");
        setProperties();
        getDriver().connect();
        startSync(true);
    }

    public void prepareMibDirectory()
    {
        DataTable mibsTable = new DataTable(MIBDirectory.VFT_MIB_DIRECTORY);

        String[] names = new String[] {
                "RFC1155-SMI.mib",
                "RFC-1212.mib",
                "RFC1213-MIB.mib",
                "RFC1213-MIB.mib",
                "SNMPv2-SMI.mib",
                "SNMPv2-TC.mib",
                "SNMPv2-CONF.mib",
                "SNMPv2-MIB.mib",
                "NOTIFICATION-LOG-MIB.mib",
                "SNMP-FRAMEWORK-MIB.mib",
                "SNMP-TARGET-MIB.mib",
                "SNMP-NOTIFICATION-MIB.mib",
                "SNMP-USER-BASED-SM-MIB.mib",
                "SNMP-VIEW-BASED-ACM-MIB.mib",
                "SNMP-COMMUNITY-MIB.mib" };

        for (String mibName : names)
        {
            // Each listed name becomes one row of mibsTable.
            new MibDefinition(mibName,
                    null,
                    0,
                    true,
                    null).addToMibDirectoryTable(mibsTable);
        }

        // The MIB directory is a shared singleton, so tearDown sets it back to null to keep this
        // table from reaching later tests.
        MIBDirectory.getMibDirectory().setPreconfiguredMibTable(mibsTable);
    }

    @Override
    @After
    public void tearDown() throws Exception
    {
        MIBDirectory.getMibDirectory().setPreconfiguredMibTable(null);
        // Synchronisation is stopped before the agent is shut down.
        stopSync();
        snmpAgent.stop();
        super.tearDown();
    }

    public void setProperties() throws ContextException
    {

        ContextManager cm = getContext().getContextManager();
        // The table is edited in place and handed back to the context by the setVariable call at
        // the end.
        DataTable connProps = getContext().getVariable("connectionProperties", cm.getCallerController());

        connProps.rec().setValue("address", "localhost");
        connProps.rec().setValue("snmpVersion", SnmpConstants.VERSION2C);
        connProps.rec().setValue("port", PORT);
        connProps.rec().setValue("timeout", TIMEOUT);
        connProps.rec().setValue("timeout", TIMEOUT);
        connProps.rec().setValue("retries", 5);
        // With ALL_IN_MIBS, SnmpDataToProcess ignores unrecognized data and keeps groups.
        connProps.rec().setValue(SnmpServiceDefinition.FF_SNMP_SETTINGS_DATA_TO_PROCESS.getName(), SnmpDataToProcess.ALL_IN_MIBS);

        getContext().setVariable("connectionProperties", cm.getCallerController(), connProps);
    }

    @Override
    public SnmpDeviceDriver getDriver()
    {
        // Narrows the inherited driver to SnmpDeviceDriver; the cast fails if setUpDriver created
        // another type.
        return (SnmpDeviceDriver) super.getDriver();
    }
}
