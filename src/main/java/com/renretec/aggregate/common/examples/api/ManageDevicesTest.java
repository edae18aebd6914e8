/*
 * Integration test through ServerConnection on the default user's devices context. It fills the
 * add function's input table to create an IP device, writes its address into connectionProperties
 * and reads it back, then deletes the device and waits for its context to go away. tearDown only
 * disconnects.
 */
package com.renretec.aggregate.common.examples.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Adds a device (an IP host) to the administrator's devices through the client port, changes its
 * address, then deletes it.
 */
public class ManageDevicesTest
{
  private static final String DRIVER = "com.renretec.linkserver.plugin.device.ip";
  private static final String DEVICE = "example_device";
  /**
   * Milliseconds given to waitForRemoval.
   */
  private static final long TIMEOUT = 10000;
  
  private ServerConnection connection;
  
  @Before
  public void setUp() throws Exception
  {
    connection = new ServerConnection();
    connection.connect();
  }
  
  @After
  public void tearDown() throws Exception
  {
    connection.disconnect();
  }
  
  @Test
  public void testAddConfigureAndDeleteDevice() throws Exception
  {
    String devicesPath = ContextUtils.createName(ContextUtils.USERS_CONTEXT_NAME, ServerConnection.DEFAULT_USERNAME, ContextUtils.DEVICES_CONTEXT_NAME);
    Context devices = connection.get(devicesPath);
    assertNotNull(devices);
    
    // Built from the add function's own input format; driver, name and description are then set by
    // field name.
    DataTable creation = new SimpleDataTable(devices.getFunctionDefinition("add").getInputFormat(), true);
    creation.rec().setValue("driver", DRIVER);
    creation.rec().setValue("name", DEVICE);
    creation.rec().setValue("description", "Example device");
    devices.callFunction("add", connection.getCallerController(), creation);
    
    Context device = connection.get(ContextUtils.createName(devicesPath, DEVICE));
    assertNotNull(device);
    
    // Read, change one field, write back, so the other connection properties keep the values the
    // server returned.
    DataTable properties = device.getVariable("connectionProperties", connection.getCallerController());
    properties.rec().setValue("address", "127.0.0.1");
    device.setVariable("connectionProperties", connection.getCallerController(), properties);
    // Reads again from the server rather than checking the local table.
    assertEquals("127.0.0.1", device.getVariable("connectionProperties", connection.getCallerController()).rec().getString("address"));
    
    DataTable deletion = new SimpleDataTable(devices.getFunctionDefinition("delete").getInputFormat(), true);
    deletion.rec().setValue("name", DEVICE);
    devices.callFunction("delete", connection.getCallerController(), deletion);
    
    // The test requires waitForRemoval to return null for the deleted device's path within
    // TIMEOUT.
    assertNull(connection.waitForRemoval(ContextUtils.createName(devicesPath, DEVICE), TIMEOUT));
  }
}
