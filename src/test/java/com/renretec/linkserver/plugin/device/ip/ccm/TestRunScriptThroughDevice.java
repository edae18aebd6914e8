/*
 * Starts a Telnet peer on a free port in a background thread and creates an IP host with SNMP off
 * and its address pointing at localhost. It waits until synchronization has added runScript and is
 * idle, then calls runScript with the script name, login parameters and Telnet settings. The test
 * compares the script's output and everything the peer received.
 */
package com.renretec.linkserver.plugin.device.ip.ccm;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The shipped Cisco IOS Show Inventory script, whose last row has an empty send and no output name,
 * run by the hidden runScript function called through an IP host against a Telnet peer: the WMI
 * service, asked first, takes no function without a group, and the script runs to its end and
 * returns the inventory.
 */
public class TestRunScriptThroughDevice extends ServerTestCase
{
  private static final String DRIVER = "com.renretec.linkserver.plugin.device.ip";
  
  public TestRunScriptThroughDevice()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad(DRIVER);
  }
  
  public void testShowInventoryOverTelnet() throws Exception
  {
    final ServerSocket peer = new ServerSocket(0);
    // The peer accepts one connection and writes the whole canned session at once. It then reads
    // until the client closes, so the future completes only after the script has ended.
    Future<String> sent = Executors.newSingleThreadExecutor().submit(() -> {
      try (Socket socket = peer.accept())
      {
        // ISO-8859-1 maps each character to one byte both ways, so the exchanged text compares
        // exactly.
        socket.getOutputStream().write("Username: Password: \r\nRouter>\r\nNAME: \"Chassis\"\r\nRouter>".getBytes("ISO-8859-1"));
        return new String(socket.getInputStream().readAllBytes(), "ISO-8859-1");
      }
    });
    try
    {
      final DefaultDeviceContext device = Server.getDeviceManager().create(DEFAULT_OWNER, "router", "Router", DRIVER, true);
      DataTable snmpSettings = device.getVariable("snmpSettings", getCaller());
      // SNMP is disabled with a single retry and a 500 ms timeout so synchronization does not wait
      // long on it.
      snmpSettings.rec().setValue("enabled", false).setValue("retries", 1).setValue("timeout", 500L);
      device.setVariable("snmpSettings", getCaller(), snmpSettings);
      DataTable address = device.getVariable("connectionProperties", getCaller());
      // Points the device at localhost, where the Telnet peer listens.
      address.rec().setValue("address", "localhost");
      device.setVariable("connectionProperties", getCaller(), address);
      device.requestSynchronization(true);
      // the sync that reads the CCM's functions ends by making its Cisco IOS device
      TestUtils.wait(30000, 100, "No CCM functions on " + device.getPath(), new Condition()
      {
        @Override
        public boolean check()
        {
          // Waiting also for the synchronization lock to be free, with no thread queued on it,
          // keeps the function call from overlapping a running synchronization.
          return device.getFunctionDefinition(CCMContext.F_RUN_SCRIPT) != null && !device.getSynchronizationLock().isLocked() && !device.getSynchronizationLock().hasQueuedThreads();
        }
      });
      
      // Name and value pairs that fill the script's username and password parameters.
      DataTable login = new DataTable(new TableFormat(FieldFormat.create("<name><S>"), FieldFormat.create("<value><S>")));
      login.addRecord().setValue("name", "username").setValue("value", "admin");
      login.addRecord().setValue("name", "password").setValue("value", "secret");
      // A single-record table carrying the script name and its parameters, the Telnet protocol,
      // 5000 ms connect and read timeouts, the line delimiter and the peer's port.
      DataTable parameters = new DataTable(new TableFormat(1, 1).addField('S', CCMContext.VF_CCM_SCRIPT_NAME).addField('T', CCMContext.VF_CCM_SCRIPT_PARAMETERS)
          .addField('S', CCMDeviceGeneric.VF_CONTROL_PROTOCOL).addField('I', CCMDeviceGeneric.VF_CONNECTION_SETTING_CONNECT_TIMEOUT).addField('I', CCMDeviceGeneric.VF_CONNECTION_SETTING_READ_TIMEOUT)
          .addField('S', CCMDeviceGeneric.VF_CONNECTION_SETTING_EOL_DELIMITER).addField('I', CCMDeviceGeneric.VF_CONNECTION_SETTING_TELNET_PORT));
      parameters.addRecord().setValue(CCMContext.VF_CCM_SCRIPT_NAME, "Cisco IOS Show Inventory").setValue(CCMContext.VF_CCM_SCRIPT_PARAMETERS, login)
          .setValue(CCMDeviceGeneric.VF_CONTROL_PROTOCOL, CCMDeviceGeneric.CONTROL_PROTOCOL_TELNET).setValue(CCMDeviceGeneric.VF_CONNECTION_SETTING_CONNECT_TIMEOUT, 5000)
          .setValue(CCMDeviceGeneric.VF_CONNECTION_SETTING_READ_TIMEOUT, 5000).setValue(CCMDeviceGeneric.VF_CONNECTION_SETTING_EOL_DELIMITER, "\\r\\n")
          .setValue(CCMDeviceGeneric.VF_CONNECTION_SETTING_TELNET_PORT, peer.getLocalPort());
      DataTable result = device.callFunction(CCMContext.F_RUN_SCRIPT, getCaller(), parameters);
      
      // The output is what followed the prompt up to and including the next prompt.
      assertEquals("\r\nNAME: \"Chassis\"\r\nRouter>", result.rec().getString(CCMContext.VF_SCRIPT_OUTPUT));
      // The final CR LF alone comes from the script's last row, whose send is empty.
      assertTrue(sent.get(), sent.get().endsWith("admin\r\nsecret\r\nshow inventory\r\n\r\n"));
    }
    finally
    {
      // Closing the listening socket also ends a blocked accept if the device never connected.
      peer.close();
    }
  }
}
