/*
 * Runs five example tests as one JUnit suite against one shared server, which is started before
 * any of them and torn down after all of them. The nested ServerCase builds a full test server
 * with three plugins queued and with non-secure client communication switched on. The static field
 * holds that server between the class-level setup and teardown.
 */
package com.renretec.linkserver;

import com.renretec.aggregate.common.examples.agent.DemoAgentTest;
import com.renretec.aggregate.common.examples.api.ExecuteActionTest;
import com.renretec.aggregate.common.examples.api.ManageDevicesTest;
import com.renretec.aggregate.common.examples.api.ManageUsersTest;
import com.renretec.aggregate.common.examples.driver.DemoDeviceDriverTest;
import com.renretec.linkserver.config.DefaultServerConfig;
import com.renretec.linkserver.tests.ServerTestCase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.junit.runners.Suite;

@Suite.SuiteClasses({
  DemoAgentTest.class,
  ExecuteActionTest.class,
  ManageDevicesTest.class,
  ManageUsersTest.class,
  DemoDeviceDriverTest.class
})
@RunWith(Suite.class)
public class CommunicationsSuiteTest {
  
  // Shared by every test in the suite; it is set in setUp and released in tearDown.
  private static ServerCase server;
  
  @BeforeClass
  public static void setUp() throws Exception {
    server = new ServerCase();
  }

  @AfterClass
  public static void tearDown() throws Exception {
    server.tearDown();
  }

  static class ServerCase extends ServerTestCase{

    public ServerCase() throws Exception {
      // The plugins must be queued on the fixture after the full setup type is chosen and before
      // setUp runs, because setUp is what loads them.
      super(SetupType.FULL);
      getFixture().addPluginToLoad("com.renretec.linkserver.plugin.device.agent");
      getFixture().addPluginToLoad("com.renretec.linkserver.plugin.context.discovery");
      getFixture().addPluginToLoad("com.renretec.linkserver.plugin.device.ip");
      
      // Setup runs in the constructor, so creating a ServerCase is enough to bring the server up.
      setUp();
    }
    
    @Override
    public void tearDown() throws Exception {
      super.tearDown();
    }
    
    @Override
    protected void patchConfig(DefaultServerConfig config) {
      // The base patch runs first so that this override is applied on top of the default test
      // settings.
      super.patchConfig(config);
      config.setNonSecureClientCommunicationEnabled(true);
    }
  }
}
