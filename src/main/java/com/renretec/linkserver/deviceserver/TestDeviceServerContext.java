/*
 * Tests a device server context against a live emulator. setUp starts an emulator on the server's
 * device-server port under owner admin and name test, waits for its login to finish, then looks up
 * the matching context. The tests read and call the context's status, deviceServerInfo, disconnect
 * and remove members through the caller controller.
 */
package com.renretec.linkserver.deviceserver;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.deviceserver.DeviceServerContext;
import com.renretec.linkserver.tests.ServerTestCase;

public class TestDeviceServerContext extends ServerTestCase {
  private static final String DS_NAME = "test";

  private DeviceServerContext deviceServerContext = null;
  private DeviceServerEmulator emulator;

  public TestDeviceServerContext() {
    super(ServerTestCase.SetupType.NORMAL);
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
    emulator = new DeviceServerEmulator(Server.getConfig().getDeviceServerPort(), "admin", DS_NAME, "");
    emulator.start();

    // Blocks until the emulator has logged in, or its thread has ended (a failed login): a
    // thread's end also notifies all waiting on it.
    synchronized (emulator) {
      while (!emulator.isLoggedIn() && emulator.isAlive()) {
        emulator.wait();
      }
    }

    // Runs after the wait whether login succeeded or the emulator thread ended, so a failed login
    // still reaches this lookup.
    deviceServerContext = (DeviceServerContext) Server.getContextManager().get(ContextUtils.deviceServerContextName(
        "admin", DS_NAME), Server.getCallerController());
  }

  @Override
  protected void tearDown() throws Exception {
    // Only the context reference is dropped; the emulator started in setUp is not stopped here.
    deviceServerContext = null;
    super.tearDown();
  }

  /**
   * Expects online before the disconnect call and offline after it, then interrupts the emulator
   * so its send loop stops after its current write.
   */
  public void testCallFdisconnect() throws ContextException {
    DataTable actualReturn = deviceServerContext.getVariable("status", Server.getCallerController());
    assertTrue(actualReturn.rec().getBoolean("online"));

    deviceServerContext.callFunction("disconnect", Server.getCallerController());

    actualReturn = deviceServerContext.getVariable("status", Server.getCallerController());
    assertFalse(actualReturn.rec().getBoolean("online"));

    if (emulator != null) {
      emulator.interrupt();
    }
  }

  /**
   * Removes the context with an empty parameter table and a null third argument, then checks that
   * a fresh lookup by the same name returns null.
   */
  public void testCallFremove() throws ContextException {
    FunctionDefinition def = deviceServerContext.getFunctionDefinition("remove");

    DataTable parameters = new DataTable();

    deviceServerContext.callFremove(def, Server.getCallerController(), null, parameters);

    deviceServerContext = (DeviceServerContext) Server.getContextManager().get(ContextUtils.deviceServerContextName(
        "admin", DS_NAME), Server.getCallerController());

    assertNull(deviceServerContext);
  }

  public void testGetVdeviceServerInfo() throws ContextException {
    deviceServerContext.getVariableDefinition("deviceServerInfo");

    DataTable actualReturn = deviceServerContext.getVariable("deviceServerInfo", Server.getCallerController(), null);
    assertTrue(actualReturn.getRecordCount() > 0);
  }

  /**
   * Writes back the same table it just read, so the call is checked only for not throwing.
   */
  public void testSetVdeviceServerInfo() throws ContextException {
    VariableDefinition def = deviceServerContext.getVariableDefinition("deviceServerInfo");

    DataTable actualReturn = deviceServerContext.getVariable("deviceServerInfo", Server.getCallerController(), null);
    assertTrue(actualReturn.getRecordCount() > 0);

    deviceServerContext.setVdeviceServerInfo(def, Server.getCallerController(), null, actualReturn);
  }

  /**
   * Calls the status getter directly rather than through getVariable, and expects online to be
   * true right after setUp's login.
   */
  public void testGetVstatus() throws ContextException {
    VariableDefinition def = deviceServerContext.getVariableDefinition("status");

    DataTable actualReturn = deviceServerContext.getVstatus(def, Server.getCallerController(), null);
    assertTrue(actualReturn.rec().getBoolean("online"));
  }
}
