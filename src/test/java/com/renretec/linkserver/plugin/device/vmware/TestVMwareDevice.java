/*
 * Creates a VMware device through the DeviceManager, sets its connection address to localhost and
 * starts it. It then watches the device's "info" events until one mentions the endpoint URL built
 * from that address. Those events are collected by a listener on the server's event thread and
 * read back by the test thread through a blocking queue.
 */
package com.renretec.linkserver.plugin.device.vmware;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.event.EventHandlingException;
import com.renretec.linkserver.context.ServerEventListener;
import com.renretec.linkserver.device.DefaultDeviceContext;
import com.renretec.linkserver.device.DeviceManager;
import com.renretec.linkserver.tests.ServerTestCase;
import com.renretec.linkserver.user.UsersContext;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A VMware device created like any other, pointed at this machine, which runs no vSphere server:
 * its synchronization fails to connect and leaves it offline, reporting the connection error.
 */
public class TestVMwareDevice extends ServerTestCase
{
  public TestVMwareDevice()
  {
    // The driver's plugin is registered before the fixture starts the server, so that dm.create
    // can find a driver under this id.
    fixture.addPluginToLoad(VMwareDeviceDriver.PLUGIN_ID);
  }
  
  public void testDeviceGoesOfflineWithConnectionError() throws Exception
  {
    createContextManager();
    // The device is created under the "admin" user, so the context tree needs a users context
    // before the DeviceManager is built on it.
    getContextManager().getRoot().addChild(new UsersContext<>());
    
    DeviceManager dm = new DeviceManager((ContextManager) getContextManager());
    DefaultDeviceContext dc = dm.create("admin", "vsphere", "vSphere", VMwareDeviceDriver.PLUGIN_ID, false);
    
    CallerController caller = getCallerController();
    // The variable is edited on a clone and written back with setVariable, because only the write
    // makes the device see the new address.
    DataTable connectionProperties = dc.getVariableClone("connectionProperties", caller);
    connectionProperties.rec().setValue(VMwareDeviceDriver.VF_CONNECTION_PROPERTIES_ADDRESS, "localhost");
    dc.setVariable("connectionProperties", caller, connectionProperties);
    
    // The listener runs on a thread other than the test's, so the queue hands each info text
    // across threads.
    final BlockingQueue<String> infos = new LinkedBlockingQueue<String>();
    dc.addEventListener("info", new ServerEventListener()
    {
      public void handle(Event event) throws EventHandlingException
      {
        infos.add(event.getData().rec().getString("info"));
      }
    });
    
    // Synchronization starts here, which is why the listener is added first: an error reported
    // before it was attached would be lost.
    dc.start();
    
    String info;
    // Info events that do not mention the URL are skipped, and each poll waits at most 20 seconds;
    // a null result means nothing arrived in that time, and the test fails with the message.
    do
    {
      info = infos.poll(20, TimeUnit.SECONDS);
      assertNotNull("no connection error reported", info);
    }
    while (!info.contains("https://localhost/sdk"));
    
    // Once the error is reported, the driver must still hold no connection.
    assertFalse(dc.getDriver().isConnected());
    // The test ends by checking the device's status through the fixture's helper, after the error
    // has been seen.
    waitForStatus(dc, 5000, 50);
  }
}
