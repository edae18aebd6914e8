package com.renretec.linkserver.plugin.device.agent;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultContextEventListener;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.device.SynchronousRequestController;
import com.renretec.aggregate.common.examples.agent.DemoAgent;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An agent (the library's DemoAgent) logs in to the agent port of the server as its agent device;
 * the device reads and writes the agent's setting. An agent with a wrong password is dropped.
 */
public class TestAgentDevice extends ServerTestCase
{
  private static final int TIMEOUT = 20000;
  
  public TestAgentDevice()
  {
    super(SetupType.NORMAL);
    fixture.addPluginToLoad(AgentDeviceDriver.ID);
  }
  
  public void testAgentLogsInAndIsRead() throws Exception
  {
    int port;
    // A port free at this moment becomes the agent plugin's port before any agent connects.
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    getServerContext(ContextUtils.pluginGlobalConfigContextPath(AgentDeviceDriver.ID)).setVariableField(AgentDeviceDriver.V_CONFIG, AgentDeviceDriver.VF_CONFIG_PORT, port, getCaller());
    
    final DefaultDeviceContext device = Server.getDeviceManager().create(DEFAULT_OWNER, "agent", "Agent", AgentDeviceDriver.ID, true);
    // The password an agent must present to log in as this device.
    device.setVariableField("connectionProperties", "password", "secret", getCaller());
    
    DemoAgent agent = new DemoAgent(DEFAULT_OWNER, "agent", "secret");
    DemoAgent intruder = new DemoAgent(DEFAULT_OWNER, "agent", "wrong");
    try
    {
      // Set before connecting, so the device's first read gives 5.
      agent.getContextManager().getRoot().setVariable(DemoAgent.V_SETTING, 5);
      agent.connect("localhost", port);
      
      // The variable is defined on the device only once the agent has logged in and described
      // itself.
      TestUtils.wait(TIMEOUT, 50, "The agent's setting did not reach the device", new Condition()
      {
        @Override
        public boolean check()
        {
          return device.getVariableDefinition(DemoAgent.V_SETTING) != null;
        }
      });
      // The read, write and final read all go through a request controller bounded by TIMEOUT
      // milliseconds.
      SynchronousRequestController request = new SynchronousRequestController((long) TIMEOUT);
      assertEquals(5, device.getVariable(DemoAgent.V_SETTING, getCaller(), request).rec().getInt("value").intValue());
      
      device.setVariable(DemoAgent.V_SETTING, getCaller(), request, device.getVariableClone(DemoAgent.V_SETTING, getCaller()).rec().setValue("value", 7).wrap());
      // Checked at once, without waiting, right after setVariable returns.
      assertEquals(7, agent.getContextManager().getRoot().getVariable(DemoAgent.V_SETTING).rec().getInt("value").intValue());
      
      final CountDownLatch refused = new CountDownLatch(1);
      // The listener is added before the intruder connects, so the refusal event is not missed.
      // Only an info event whose first value is the localized invalidPassword text counts.
      device.addEventListener("info", new DefaultContextEventListener()
      {
        @Override
        public void handle(Event event)
        {
          if (Lres.get().getString("invalidPassword").equals(event.getData().rec().getValue(0)))
          {
            refused.countDown();
          }
        }
      });
      intruder.connect("localhost", port);
      assertTrue("An agent with a wrong password was not refused", refused.await(TIMEOUT, TimeUnit.MILLISECONDS));
      // The refused intruder changed nothing on the device.
      assertEquals(7, device.getVariable(DemoAgent.V_SETTING, getCaller(), request).rec().getInt("value").intValue());
    }
    finally
    {
      intruder.disconnect();
      agent.disconnect();
    }
  }
}
