/*
 * JUnit tests that need a reachable SNMP device at a fixed address; setUp makes sure that device
 * exists before each test. Each test fills a one-row parameter table, has IpSlaTestBuilder create
 * a test on the device aimed at the loopback target, checks the returned number and removes that
 * test again through deleteTestFromCisco. The two tests differ only in the parameter values, and
 * tearDown does nothing.
 */
package com.renretec.linkserver.plugin.context.ipsla.builder;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaException;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaParameters;
import com.renretec.linkserver.plugin.context.ipsla.builders.IpSlaTestBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * <p>
 * test class for creating and deleting IP SLA tests on a Cisco device via {@code IpSlaTestBuilder}.
 * </p>
 */
public class TestEnvBuildTestsFromCisco extends BaseIpSlaTest
{
    /**
     * Only applied when the device is first created, because createSnmpDevice reuses an existing
     * device without changing its address.
     */
    private static final String CISCO_SNMP_ADDRESS = "192.168.75.11";

    /**
     * Loopback address handed to IpSlaTestBuilder as the test target.
     */
    private static final String TARGET = "127.0.0.1";

    public TestEnvBuildTestsFromCisco() throws ContextException, InterruptedException
    {
        super();
    }

    @Override
    @Before
    public void setUp() throws Exception
    {
        // Must run before createSnmpDevice so that the server and its device manager are
        // available.
        super.setUp();
        // Check (may be create) the device exists.
        createSnmpDevice(CISCO_SNMP_ADDRESS);
    }

    @After
    public void tearDown() throws DeviceException
    {
    }

    @Test
    public void testCreateAndDeleteEchoTest() throws ContextException, IpSlaException
    {
        assertNotNull("Not found device context", getSNMPDeviceContext());

        // One-row table in the IpSlaParameters format; rec() addresses that single row.
        DataTable parameters = new DataTable(IpSlaParameters.FORMAT, 1);
        parameters.rec().setValue("rttMonCtrlAdminRttType", 1);
        parameters.rec().setValue("rttMonEchoAdminProtocol", 2);

        // Passes null as the schedule table, and createNew below receives null for both its report
        // record and its last argument.
        IpSlaTestBuilder builder = new IpSlaTestBuilder(getSNMPDeviceContext(), TARGET, parameters, null);
        int testNumber = builder.createNew("admin", null, null);
        assertNotSame(testNumber, 0);
        // Removes the created test by its number; if createNew throws, this line is never reached.
        deleteTestFromCisco(testNumber);
    }

    @Test
    public void testCreateAndDeleteUDPTest() throws ContextException, IpSlaException
    {
        assertNotNull("Not found device context", getSNMPDeviceContext());

        DataTable parameters = new DataTable(IpSlaParameters.FORMAT, 1);
        parameters.rec().setValue("rttMonCtrlAdminRttType", 5);
        parameters.rec().setValue("rttMonEchoAdminProtocol", 3);
        // Only the UDP test sets a target port, here 50, on top of the type and protocol.
        parameters.rec().setValue("rttMonEchoAdminTargetPort", 50);

        IpSlaTestBuilder builder = new IpSlaTestBuilder(getSNMPDeviceContext(), TARGET, parameters, null);
        int testNumber = builder.createNew("admin", null, null);
        assertNotSame(testNumber, 0);
        deleteTestFromCisco(testNumber);
    }
}
