/*
 * Exercises the device lifecycle on a running server with the virtual device plugin: creation and
 * deletion, renaming, description edits, settings synchronization, extended status order and
 * suspension. Each test creates a device named virtual under admin and deletes it at its end.
 * Status changes are observed by listeners on contextStatusChanged events, and the tests wait on
 * CountDownLatch objects with timeouts. waitForSync is public and static, and other tests use it
 * to block until a device reports status 21.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.tests.ServerTestCase;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TestDevice extends ServerTestCase
{
  private static final String V_NORMAL = "normal";
  private static final String DEVICE_NAME = "virtual";
  private static final String DEVICE_NEW_NAME = "new_virtual";

  /**
   * The listener is added before waiting, so an event right after the call is counted. If the wait
   * times out, the check still passes when the current status is already 21, as for a device that
   * synchronized before the listener existed. The timeout is in seconds, and the listener stays
   * registered on the device after return.
   */
  public static void waitForSync(DefaultDeviceContext dc, int timeout) throws InterruptedException
  {

    final CountDownLatch latch = new CountDownLatch(1);
    dc.addEventListener("contextStatusChanged", new ServerEventListener()
    {
      @Override
      public void handle(Event e) throws EventHandlingException
      {
        if (e.getData().rec().getInt("status") == 21)
          latch.countDown();
      }
    });
    if (!latch.await(timeout, TimeUnit.SECONDS) && dc.getStatus().getStatus() != 21)
      fail("Device did not switch to connected+synchronized state");
  }

  public TestDevice() throws Exception
  {
    super(SetupType.NORMAL);
  }

  public void testCreateAndDestroy() throws Exception
  {

    getServer();
    // Taking the count first makes the test work whatever devices already exist: it must be one
    // higher after create and back to the start value after delete.
    int initialDevices = LinkServer.getSecurityDirector().getCurrentDeviceNumber();
    getServer();
    DefaultDeviceContext dc = LinkServer.getDeviceManager().create("admin", DEVICE_NAME, "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");

    assertEquals(ContextUtils.deviceContextName("admin", DEVICE_NAME), dc.getPath());

    getServer();
    assertTrue(LinkServer.getDeviceManager().exists("admin", DEVICE_NAME));

    getServer();
    assertEquals(initialDevices + 1, LinkServer.getSecurityDirector().getCurrentDeviceNumber());

    getServer();
    LinkServer.getDeviceManager().delete("admin", DEVICE_NAME);

    getServer();
    assertFalse(LinkServer.getDeviceManager().exists("admin", DEVICE_NAME));

    getServer();
    assertEquals(initialDevices, LinkServer.getSecurityDirector().getCurrentDeviceNumber());

  }

  public void testRename() throws Exception
  {

    getServer();
    DefaultDeviceContext dc = LinkServer.getDeviceManager().create("admin", DEVICE_NAME, "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");

    // Writing the name field of genericProperties renames the device, which is checked both in the
    // device manager and in the context's own path.
    dc.setVariableField("genericProperties", "name", DEVICE_NEW_NAME, LinkServer.getCallerController());

    getServer();
    assertFalse(LinkServer.getDeviceManager().exists("admin", DEVICE_NAME));
    getServer();
    assertTrue(LinkServer.getDeviceManager().exists("admin", DEVICE_NEW_NAME));

    assertEquals(ContextUtils.deviceContextName("admin", DEVICE_NEW_NAME), dc.getPath());

    getServer();
    LinkServer.getDeviceManager().delete("admin", DEVICE_NEW_NAME);
  }

  public void testGenericProperties() throws Exception
  {

    getServer();
    DefaultDeviceContext dc = LinkServer.getDeviceManager().create("admin", DEVICE_NAME, "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");

    String newDescription = "newDescription";
    dc.setVariableField("genericProperties", "description", "newDescription", LinkServer.getCallerController());

    // contains rather than equals is used, so extra text around the new description still passes.
    assertTrue(dc.getDescription().contains("newDescription"));

    getServer();
    LinkServer.getDeviceManager().delete("admin", DEVICE_NAME);
  }

  public void testDeviceSettings() throws Exception
  {

    getServer();
    DefaultDeviceContext dc = LinkServer.getDeviceManager().create("admin", DEVICE_NAME, "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");

    // The remote definitions are checked only after this wait of up to 2 seconds for status 21.
    TestDevice.waitForSync(dc, 2);

    assertTrue(dc.getVariableDefinitions(getCaller(), "remote").size() > 0); // New settings loaded

    VariableDefinition vd = dc.getVariableDefinition(V_NORMAL);
    assertNotNull(vd);
    assertTrue(vd.isReadable());
    assertTrue(vd.isWritable());

    final CountDownLatch latch2 = new CountDownLatch(1);
    dc.addEventListener("contextStatusChanged", new ServerEventListener()
    {
      @Override
      public void handle(Event e) throws EventHandlingException
      {
        int status = e.getData().rec().getInt("status");
        Logger.getLogger("ag.test").info("Status changed to " + status);
        // Either 31 or 21 counts this one-count latch down, so whichever comes first ends the
        // wait.
        if (status == 31)
          latch2.countDown();
        if (status == 21)
          latch2.countDown();
      }
    });

    dc.setVariable(V_NORMAL, LinkServer.getCallerController(), "testValue");

    if (!latch2.await(10, TimeUnit.SECONDS))
      fail("Device did not pass through waiting and/or synchronized statuses (" + latch2.getCount() + ")");

    getServer();
    LinkServer.getDeviceManager().delete("admin", DEVICE_NAME);
  }

  public void testExtendedStatus() throws Exception
  {

    getServer();
    DefaultDeviceContext dc = LinkServer.getDeviceManager().create("admin", DEVICE_NAME, "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");

    // Each branch counts down only at one latch count, which enforces order: 71 counts only at 4,
    // 81 at 3, 91 at 2 and 21 at 1. For example, a 21 arriving before 71 is ignored.
    final CountDownLatch latch = new CountDownLatch(4);
    dc.addEventListener("contextStatusChanged", new ServerEventListener()
    {
      @Override
      public void handle(Event e) throws EventHandlingException
      {
        int status = e.getData().rec().getInt("status");

        if (latch.getCount() == 4 && status == 71)
          latch.countDown();
        if (latch.getCount() == 3 && status == 81)
          latch.countDown();
        if (latch.getCount() == 2 && status == 91)
          latch.countDown();
        if (latch.getCount() == 1 && status == 21)
          latch.countDown();
      }
    });

    dc.setVariableField("genericProperties", "extendedStatus", true, LinkServer.getCallerController());
    dc.setVariableField("genericProperties", "syncPeriod", 500L, LinkServer.getCallerController());

    // All four statuses must arrive within 1 second of enabling extended status and setting the
    // sync period.
    if (!latch.await(1, TimeUnit.SECONDS))
      fail("Device did not pass through all extended sync statuses");

    getServer();
    LinkServer.getDeviceManager().delete("admin", DEVICE_NAME);
  }

  /**
   * Tests device suspension via "Suspend" setting
   */
  public void testSuspend() throws Exception
  {
    getServer();
    DefaultDeviceContext dc = LinkServer.getDeviceManager().create("admin", DEVICE_NAME, "Virtual Device", "com.renretec.linkserver.plugin.device.virtual");

    final CountDownLatch latch = new CountDownLatch(1);
    dc.addEventListener("contextStatusChanged", new ServerEventListener()
    {
      @Override
      public void handle(Event e) throws EventHandlingException
      {
        int status = e.getData().rec().getInt("status");
        Logger.getLogger("ag.test").info("Switched to status: " + status);

        // Matches any status whose last decimal digit is 2, such as 12 or 102, whatever the higher
        // digits.
        if (status % 10 == 2)
          latch.countDown();
      }
    });

    dc.setVariableField("genericProperties", "suspend", true, LinkServer.getCallerController());

    // The failure message shows the comment of the device's status at the time of the timeout.
    if (!latch.await(15, TimeUnit.SECONDS))
      fail("Device was not suspended, current status " + dc.getStatus().getComment());

    getServer();
    LinkServer.getDeviceManager().delete("admin", DEVICE_NAME);
  }
}
