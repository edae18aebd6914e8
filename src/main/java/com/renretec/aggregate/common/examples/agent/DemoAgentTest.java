/*
 * Integration test that needs a running server reachable through ServerConnection. setUp creates
 * an agent device under the default user's devices, sets its password and connects a DemoAgent
 * with the same owner, name and password. The test sets the agent's setting locally, waits until
 * the server's device shows it, then calls increment through the server. tearDown disconnects the
 * agent before deleting the device.
 */
package com.renretec.aggregate.common.examples.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.examples.api.ServerConnection;
import com.renretec.aggregate.common.protocol.RemoteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Connects the demo agent to a server that has a device account for it, and reads and changes the
 * agent's setting through the device on the server.
 */
public class DemoAgentTest
{
  private static final String DEVICE = "example_agent";
  private static final String PASSWORD = "agent_password";
  /**
   * Milliseconds the test waits for the agent's variable to appear on the server device.
   */
  private static final long TIMEOUT = 30000;
  
  private ServerConnection connection;
  private DemoAgent agent;
  private String devicesPath;
  
  @Before
  public void setUp() throws Exception
  {
    connection = new ServerConnection();
    connection.connect();
    
    devicesPath = ContextUtils.createName(ContextUtils.USERS_CONTEXT_NAME, ServerConnection.DEFAULT_USERNAME, ContextUtils.DEVICES_CONTEXT_NAME);
    Context devices = connection.get(devicesPath);
    
    DataTable creation = new SimpleDataTable(devices.getFunctionDefinition("add").getInputFormat(), true);
    creation.rec().setValue("driver", "com.renretec.linkserver.plugin.device.agent");
    creation.rec().setValue("name", DEVICE);
    creation.rec().setValue("description", "Example agent");
    devices.callFunction("add", connection.getCallerController(), creation);
    
    Context device = connection.get(ContextUtils.createName(devicesPath, DEVICE));
    DataTable properties = device.getVariable("connectionProperties", connection.getCallerController());
    // Must equal the PASSWORD given to the agent, which hashes it into its login response.
    properties.rec().setValue("password", PASSWORD);
    device.setVariable("connectionProperties", connection.getCallerController(), properties);
    
    agent = new DemoAgent(ServerConnection.DEFAULT_USERNAME, DEVICE, PASSWORD);
    // Connects only after the device and its password exist on the server.
    agent.connect(RemoteServer.DEFAULT_ADDRESS, DemoAgent.DEFAULT_PORT);
  }
  
  @After
  public void tearDown() throws Exception
  {
    // The agent is disconnected before its device is deleted.
    agent.disconnect();
    
    Context devices = connection.get(devicesPath);
    DataTable deletion = new SimpleDataTable(devices.getFunctionDefinition("delete").getInputFormat(), true);
    deletion.rec().setValue("name", DEVICE);
    devices.callFunction("delete", connection.getCallerController(), deletion);
    
    connection.disconnect();
  }
  
  @Test
  public void testAgentSetting() throws Exception
  {
    Context agentContext = agent.getContextManager().getRoot();
    // Set locally on the agent to 5, under the agent manager's own caller, so the call through the
    // server below expects 6.
    agentContext.setVariable(DemoAgent.V_SETTING, agent.getContextManager().getCallerController(), new SimpleDataTable(DemoAgent.VFT_SETTING, new Object[] { 5 }));
    
    Context device = connection.get(ContextUtils.createName(devicesPath, DEVICE));
    
    long start = System.currentTimeMillis();
    // Polls every 500 ms, fetching the device again each time, until the setting definition is
    // visible or TIMEOUT passes; the assert below fails if it never appeared.
    while (device.getVariableDefinition(DemoAgent.V_SETTING, connection.getCallerController()) == null && System.currentTimeMillis() - start < TIMEOUT)
    {
      Thread.sleep(500);
      device = connection.get(ContextUtils.createName(devicesPath, DEVICE));
    }
    assertNotNull(device.getVariableDefinition(DemoAgent.V_SETTING, connection.getCallerController()));
    
    // Runs on the agent by way of the server: 5 + 1 = 6.
    DataTable result = device.callFunction(DemoAgent.F_INCREMENT, connection.getCallerController());
    assertEquals(Integer.valueOf(6), result.rec().getInt("value"));
  }
}
