/*
 * Exercises distributed providers end to end on a fully set-up server, with a provider that mounts
 * the source user's context under the destination name. Each test writes a Provider record (and,
 * in the first, a Consumer record) into the plugin's global config and runs the shared proxy
 * checks. It then clears the providers and waits for the distributed user to disappear.
 * performProxyContextTests checks that a device created for the source user shows up under the
 * destination name. It also checks that variable writes cross in both directions and that events
 * reach the proxy.
 */
package com.renretec.linkserver.plugin.context.distributed;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.tests.Condition;
import com.renretec.aggregate.common.tests.TestUtils;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.BaseServerContext;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UserManager;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TestBasicDistributedArchitecture extends ServerTestCase
{
  private static final String DEVICE = "device";
  private static final String DESTINATION_USERNAME = "distributed_dst";
  private static final String SOURCE_USERNAME = "distributed_src";
  private static final String PASSWORD = "test";
  /**
   * Plugin id used to locate the plugin's global config context.
   */
  private static final String ID = "com.renretec.linkserver.plugin.context.distributed";

  public TestBasicDistributedArchitecture() throws Exception
  {
    super(SetupType.FULL);
  }

  @Override
  public void setUp() throws Exception
  {
    super.setUp();

    // The source user must exist before each test because the mount point refers to its context
    // path; tearDown removes it again.
    UserManager.create(SOURCE_USERNAME, PASSWORD);
  }

  @Override
  public void tearDown() throws Exception
  {
    UserManager.remove(SOURCE_USERNAME);

    super.tearDown();
  }

  public void testOutgoingProvider() throws Exception
  {
    // Providers and consumers are configured by adding records to this context's variables.
    BaseServerContext configContext = (BaseServerContext) getServerContext(ContextUtils.pluginGlobalConfigContextPath(ID));

    Provider provider = new Provider();
    provider.setName(DESTINATION_USERNAME);
    // Incoming type (0) leaves address and port disabled in FORMAT; the Consumer added below
    // supplies localhost as the address.
    provider.setConnectionType(Provider.CONNECTION_TYPE_INCOMING);
    provider.setUsername("admin");
    provider.setPassword("admin");

    // The mount point refers to the source user's context path.
    MountPoint mp = new MountPoint(DESTINATION_USERNAME, "users", ContextUtils.userContextPath(SOURCE_USERNAME));
    provider.addMountPoint(mp);

    // The bean is converted to a DataRecord in FORMAT and appended to the providers variable.
    configContext.addVariableRecord("providers", Server.getCallerController(), provider.toDataRecord());

    Consumer consumer = new Consumer();
    consumer.setName(DESTINATION_USERNAME);
    consumer.setAddress("localhost");

    configContext.addVariableRecord("consumers", Server.getCallerController(), consumer.toDataRecord());

    performProxyContextTests();

    // Setting providers to an empty array removes the provider; the wait then expects the
    // distributed user context to disappear.
    configContext.setVariable("providers", Server.getCallerController(), new Object[] {});

    TestUtils.wait(2000, 100, "Outgoing provider did not disconnect", new Condition()
    {
      public boolean check()
      {
        return getServerContext(ContextUtils.userContextPath(DESTINATION_USERNAME)) == null;
      }
    });
  }

  public void testIncomingProvider() throws Exception
  {
    BaseServerContext configContext = (BaseServerContext) getServerContext(ContextUtils.pluginGlobalConfigContextPath(ID));

    Provider provider = new Provider();
    provider.setName(DESTINATION_USERNAME);
    // Outgoing type (1) enables address and port in FORMAT, so address is set here; this test adds
    // no Consumer record.
    provider.setConnectionType(Provider.CONNECTION_TYPE_OUTGOING);
    provider.setAddress("localhost");
    provider.setUsername("admin");
    provider.setPassword("admin");

    MountPoint mp = new MountPoint(DESTINATION_USERNAME, "users", ContextUtils.userContextPath(SOURCE_USERNAME));
    provider.addMountPoint(mp);

    configContext.addVariableRecord("providers", Server.getCallerController(), provider.toDataRecord());

    performProxyContextTests();

    configContext.setVariable("providers", Server.getCallerController(), new Object[] {});

    TestUtils.wait(2000, 100, "Outgoing provider did not disconnect", new Condition()
    {
      public boolean check()
      {
        return getServerContext(ContextUtils.userContextPath(DESTINATION_USERNAME)) == null;
      }
    });
  }

  private void performProxyContextTests() throws Exception, ContextException, InterruptedException
  {
    // Mounting does not happen immediately, so the test waits until the destination user's context
    // appears.
    TestUtils.wait(2000, 100, "Outgoing connection to provider has failed", new Condition()
    {
      public boolean check()
      {
        return getServerContext(ContextUtils.userContextPath(DESTINATION_USERNAME)) != null;
      }
    });

    ServerContext distributedUser = getServerContext(ContextUtils.userContextPath(DESTINATION_USERNAME));
    assertNotNull(distributedUser);

    // The proxy must report the same description as the source user context it mirrors.
    assertEquals(distributedUser.getDescription(), getServerContext(ContextUtils.userContextPath(SOURCE_USERNAME)).getDescription());

    // User proxying tests

    DefaultDeviceContext deviceContext = createVirtualDevice(SOURCE_USERNAME, DEVICE);

    // A device created under the source user must appear under the destination user name through
    // the mount.
    TestUtils.wait(2000, 100, "Distributed device was not found", new Condition()
    {
      public boolean check()
      {
        return getServerContext(ContextUtils.deviceContextPath(DESTINATION_USERNAME, DEVICE)) != null;
      }
    });

    Context distributedDeviceContext = getServerContext(ContextUtils.deviceContextPath(DESTINATION_USERNAME, DEVICE));
    assertNotNull(distributedDeviceContext);

    // Test remote variable

    deviceContext.setVariableField("string", "string", "abc", Server.getCallerController());
    // A value written on the real device is read back through the proxy.
    assertEquals("abc", distributedDeviceContext.getVariable("string", Server.getCallerController()).rec().getString("string"));

    // The reverse direction: a write through the proxy must reach the real device.
    distributedDeviceContext.setVariableField("string", "string", "def", Server.getCallerController());
    assertEquals("def", deviceContext.getVariable("string", Server.getCallerController()).rec().getString("string"));

    // Test remote event
    final CountDownLatch latch1 = new CountDownLatch(1);

    ServerEventListener eventListener1 = new ServerEventListener()
    {
      public void handle(Event event) throws EventHandlingException
      {
        // Counts down only for event1 carrying int 111, the value passed as the fourth
        // generateEvent argument below.
        if (event.getName().equals("event1") && event.getData().rec().getInt("int").intValue() == 111)
        {
          latch1.countDown();
        }
      }
    };

    distributedDeviceContext.addEventListener("event1", eventListener1);

    deviceContext.callFunction("generateEvent", Server.getCallerController(), new Object[]
    { "event1", 2, "str1", 111, new Date() });

    // await returns false if the count has not reached zero within 1000 ms, and the test then
    // fails.
    if (!latch1.await(1000, TimeUnit.MILLISECONDS))
    {
      fail("Event was not received by a distributed proxy");
    }

    // Test remote function call

    final CountDownLatch latch2 = new CountDownLatch(1);

    // The second listener repeats the check with event2 and 222; the event again comes from
    // calling generateEvent on the real device.
    ServerEventListener eventListener2 = new ServerEventListener()
    {

      public void handle(Event event) throws EventHandlingException
      {
        if (event.getName().equals("event2") && event.getData().rec().getInt("int").intValue() == 222)
        {
          latch2.countDown();
        }
      }
    };

    distributedDeviceContext.addEventListener("event2", eventListener2);

    deviceContext.callFunction("generateEvent", Server.getCallerController(), new Object[]
    { "event2", 2, "str2", 222, new Date() });

    if (!latch2.await(1000, TimeUnit.MILLISECONDS))
    {
      fail("Function call via a distributed proxy has called");
    }
  }
}
