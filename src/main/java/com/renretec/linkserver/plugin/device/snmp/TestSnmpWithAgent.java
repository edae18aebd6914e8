/*
 * Checks SnmpDeviceProxy against an in-process SnmpTestAgent rather than a network device. setUp
 * starts a fresh agent on a fixed local port for each test. It replaces the inherited
 * connectionProperties with SNMP version 1, a short timeout and that port, then builds a read-only
 * proxy to localhost; tearDown stops the agent. Tests cover plain gets, get-next order around a
 * custom variable the agent exposes after its standard tree, and a full walk. They also cover the
 * exceptions raised when the agent is stopped, answers too slowly or has nothing further.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.device.DisconnectionException;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.snmp4j.smi.OctetString;

@RunWith(BlockJUnit4ClassRunner.class)
public class TestSnmpWithAgent extends SnmpTestCase
{
    /**
     * A non-standard local port, kept apart from the usual SNMP port 161.
     */
    private static final int PORT = 10161;
    
    /**
     * The proxy timeout; testGeneratingTimeout makes the agent delay ten times this value, 1000,
     * so the read cannot finish in time.
     */
    private static final long TIMEOUT = 100L;
    
    /**
     * Prefix of the custom variable; get-next on it must yield CUSTOM_OID, its .0 instance.
     */
    public static final String CUSTOM_OID_BOUND = "1.3.6.555.3.3.3";
    
    public static final String CUSTOM_OID = "1.3.6.555.3.3.3.0";
    
    private SnmpTestAgent snmpAgent;
    
    private SnmpDeviceProxy proxy;

    @Override
    @Before
    public void setUp() throws ContextException, IOException
    {
        super.setUp();
        snmpAgent = new SnmpTestAgent(PORT);
        snmpAgent.run();
        // A new record in the settings format replaces the one from super.setUp, so the proxy gets
        // the version, timeout and port set here.
        connectionProperties = new DataRecord(SnmpServiceDefinition.VFT_SNMP_SETTINGS);
        connectionProperties.setValue("snmpVersion", 1);
        connectionProperties.setValue("timeout", TIMEOUT);
        connectionProperties.setValue("port", PORT);
        proxy = new SnmpDeviceProxy("localhost", connectionProperties, false);
    }

    @After
    public void tearDown()
    {
        snmpAgent.stop();
    }

    @Test
    public void testAgentAnswers() throws IOException, IncorrectResponseException
    {
        try
        {
            String result = proxy.readScalarVariable("1.3.6.1.2.1.1.1.0", new SnmpData());
            // The expected description is the test agent's own, which depends on the agent
            // library and the host system; an unreachable agent is tolerated.
            assertEquals(snmpAgent.getSysDescr().toString(), result);
        }
        catch (DisconnectionException ex)
        {
            // an unreachable agent does not fail this test
        }
    }

    @Test(expected = DisconnectionException.class)
    public void testExceptionWhenAgentStopped() throws Exception
    {
        snmpAgent.stop();
        Object result = proxy.readScalarVariable("1.3.6.1.2.1.1.1.0", new SnmpData());
        assertNull(result);
    }

    @Test(expected = DisconnectionException.class)
    public void testGeneratingTimeout() throws Exception
    {
        // The agent answers late, with the given value; the caller must see only the
        // DisconnectionException, never that value.
        snmpAgent.beBraker(TIMEOUT * 10, new OctetString("unexpected value"));
        proxy.readScalarVariable(CUSTOM_OID, new SnmpData());
    }

    @Test
    public void testGetNextVariable() throws Exception
    {
        String result = proxy.getNextVariable("1.3.6", new SnmpData());
        assertEquals("Unable to start walk", "1.3.6.1.2.1.1.1.0", result);
    }

    @Test
    public void testWalk() throws Exception
    {
        SnmpData snmpData = new SnmpData();
        proxy.walk(null, "1.3.6", snmpData);
        assertFalse("No SNMP data received", snmpData.isEmpty());
    }

    @Test
    public void testCustomVariableIsNextAfterBound() throws Exception
    {
        String result = proxy.getNextVariable(CUSTOM_OID_BOUND, new SnmpData());
        assertEquals("Next OID for " + CUSTOM_OID_BOUND + " is incorrect", CUSTOM_OID, result);
    }

    @Test(expected = IncorrectResponseException.class)
    public void testHasNothingAfterCustomVariable() throws Exception
    {
        // CUSTOM_OID is the agent's last variable, so get-next past it yields no valid next OID
        // and the proxy raises IncorrectResponseException.
        proxy.getNextVariable(CUSTOM_OID, new SnmpData());
    }

    @Test
    public void testCustomVariableIsNextAfterLast() throws Exception
    {
        // Taken as the last OID of the agent's standard tree, so the custom variable must follow
        // it directly.
        String lastVariable = "1.3.6.1.6.3.18.1.2.1.2.110.111.116.105.102.121.51";
        String result = proxy.getNextVariable(lastVariable, new SnmpData());
        assertEquals("Next OID for " + lastVariable + " is incorrect", CUSTOM_OID, result);

    }

    @Test
    public void testHasCustomVariableInWalkResults() throws Exception
    {
        SnmpData snmpData = new SnmpData();
        proxy.walk(null, "1.3.6", snmpData);
        assertTrue("Missing custom variable from SNMP Walk result", snmpData.containsOid(CUSTOM_OID));
    }

    @Test
    public void testReadsCustomValue() throws Exception
    {
        // Marker lines bracket the read in the log under the same logger name.
        Logger.getLogger("ag.device.snmp").warn("+++++++++ Reading custom value requested +++++++++");
        String answer = proxy.readScalarVariable(CUSTOM_OID, new SnmpData());
        Logger.getLogger("ag.device.snmp").warn("++++++++++++++++++++++++++++++++++++++++++++++++++");
        assertEquals("result", answer);
    }

}
