/*
 * Runs SnmpTestAgent on a free local UDP port with an extra read-only scalar at LONG_OID, points a
 * version 2c device at it and checks MIB-named variables, then switches the device to process all
 * found objects and polls for a variable under the name SnmpService generates for the OID. A
 * second test checks that a trap whose sending throws leaves the count of SNMP4J UDP transport
 * threads unchanged. tearDown stops the agent only if one was started.
 */
package com.renretec.linkserver.plugin.device.snmp;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.net.DatagramSocket;

import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/**
 * An SNMP device synchronized against an agent on this machine names its variables from the MIBs
 * of the home's mib folder; asked for all it finds, it keeps an object no MIB names under a long
 * generated name.
 */
public class TestSnmpAgentDevice extends ServerTestCase
{
  private static final String DRIVER = "com.renretec.linkserver.plugin.device.snmp";
  
  /**
   * Thirty copies of .1234 after the prefix and a trailing .0 give a 163-character OID.
   */
  private static final String LONG_OID = "1.3.6.555.2" + new String(new char[30]).replace("\0", ".1234") + ".0";
  
  private SnmpTestAgent agent;
  
  public TestSnmpAgentDevice()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad(DRIVER);
  }
  
  @Override
  protected void tearDown() throws Exception
  {
    if (agent != null)
    {
      agent.stop();
    }
    super.tearDown();
  }
  
  public void testVariablesNamedFromMibsAndUnrecognizedKept() throws Exception
  {
    int port;
    // Binding port 0 and closing the socket yields a port free at that moment for the agent.
    try (DatagramSocket socket = new DatagramSocket(0))
    {
      port = socket.getLocalPort();
    }
    agent = new SnmpTestAgent(port)
    {
      @Override
      protected void registerManagedObjects()
      {
        // Keeps the objects the base agent registers before adding the long one.
        super.registerManagedObjects();
        try
        {
          server.register(new MOScalar<OctetString>(new OID(LONG_OID), MOAccessImpl.ACCESS_READ_ONLY, new OctetString("long name")), null);
        }
        catch (DuplicateRegistrationException ex)
        {
          // The override cannot throw checked exceptions, so a duplicate registration is rethrown
          // unchecked.
          throw new IllegalStateException(ex);
        }
      }
    };
    agent.run();
    
    final DefaultDeviceContext device = Server.getDeviceManager().create(DEFAULT_OWNER, "agent", "Agent", DRIVER, true);
    DataTable properties = device.getVariable(SnmpDeviceDriver.V_CONNECTION_PROPERTIES, getCaller());
    properties.rec().setValue("address", "localhost").setValue("port", port).setValue("snmpVersion", SnmpConstants.version2c);
    device.setVariable(SnmpDeviceDriver.V_CONNECTION_PROPERTIES, getCaller(), properties);
    device.requestSynchronization(true);
    waitForSync(device, 30000);
    
    assertNotNull(device.getVariableDefinition("sysName"));
    assertNotNull(device.getVariable("sysDescr", getCaller()).rec().getString("sysDescr"));
    
    // The expected variable name is computed the same way the device names unrecognized objects.
    final String name = SnmpService.getNameForUnrecognizedOid(LONG_OID);
    assertTrue(name.length() > 100);
    // Only with all found objects processed does the device make a variable for the OID no MIB
    // names.
    properties.rec().setValue(SnmpDataToProcess.FIELD_NAME, SnmpDataToProcess.ALL_FOUND);
    device.setVariable(SnmpDeviceDriver.V_CONNECTION_PROPERTIES, getCaller(), properties);
    device.requestSynchronization(true);
    TestUtils.wait(30000, 100, "No variable for the unrecognized object", new Condition()
    {
      @Override
      public boolean check()
      {
        try
        {
          // Both the definition and the read value must be present; an exception while the
          // variable is being built counts as not ready.
          return device.getVariableDefinition(name) != null && "long name".equals(device.getVariable(name, getCaller()).rec().getString("value"));
        }
        catch (Exception ex)
        {
          return false;
        }
      }
    });
  }
  
  public void testTrapThatFailsToBuildClosesItsTransport() throws Exception
  {
    DataTable parameters = new DataTable(SnmpTrap.FIFT_SEND_SNMP_TRAP);
    parameters.addRecord().setValue("protocol", "udp").setValue("enterprise", "enterprise");
    // Transport threads before the send, compared with afterwards.
    int listening = transportThreads();
    try
    {
      SnmpTrapSender.sendTrapSafely(parameters);
      // fail throws an Error, which the catch below does not take, so a send that returns normally
      // fails the test.
      fail();
    }
    catch (RuntimeException ex)
    {
      // An unchanged count means no UDP transport thread was left running after the failed send.
      assertEquals(listening, transportThreads());
    }
  }
  
  private static int transportThreads()
  {
    int count = 0;
    for (Thread thread : Thread.getAllStackTraces().keySet())
    {
      // Counts threads whose names start with the SNMP4J UDP transport class name.
      count += thread.getName().startsWith("DefaultUDPTransportMapping") ? 1 : 0;
    }
    return count;
  }
}
