/*
 * Exercises the demo driver without a server: setUp creates and connects a new driver, and
 * tearDown disconnects it. The tests read definitions, write and read back a value, call
 * "calculate", and check that reads fail while disconnected. They rely on the order of the
 * definitions the driver returns.
 */
package com.renretec.aggregate.common.examples.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.device.DeviceEntityDescriptorList;
import com.renretec.aggregate.common.device.DisconnectionException;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Takes the demo driver through the cycle the server runs it in.
 */
public class DemoDeviceDriverTest
{
  private DemoDeviceDriver driver;
  
  @Before
  public void setUp() throws Exception
  {
    driver = new DemoDeviceDriver();
    // This works with no device context, because getPrimaryAddress then falls back to the format's
    // default address.
    driver.connect();
  }
  
  @After
  public void tearDown() throws Exception
  {
    driver.disconnect();
  }
  
  @Test
  public void testReadWriteCycle() throws Exception
  {
    List<VariableDefinition> defs = driver.readVariableDefinitions(new DeviceEntityDescriptorList());
    // int, string and sine.
    assertEquals(3, defs.size());
    
    VariableDefinition vd = defs.get(0);
    // Index 0 is the int setting; the new value 123 is passed as the third argument.
    driver.writeVariableValue(vd, null, new SimpleDataTable(DemoDeviceDriver.VFT_INT, new Object[] { 123 }), null);
    
    DataTable value = driver.readVariableValue(vd, null);
    assertEquals(Integer.valueOf(123), value.rec().getInt(DemoDeviceDriver.FIELD_VALUE));
  }
  
  @Test
  public void testFunction() throws Exception
  {
    FunctionDefinition fd = driver.readFunctionDefinitions(new DeviceEntityDescriptorList()).get(0);
    
    // 6 * 7 goes through the "*" branch and gives 42.
    DataTable res = driver.executeFunction(fd, null, new SimpleDataTable(DemoDeviceDriver.FIFT_CALCULATE, 6, 7, "*"));
    
    assertEquals(Integer.valueOf(42), res.rec().getInt("result"));
  }
  
  @Test
  public void testDisconnected() throws Exception
  {
    // Index 1 is the string setting, which has an entry in the device map.
    VariableDefinition vd = driver.readVariableDefinitions(new DeviceEntityDescriptorList()).get(1);
    
    driver.disconnect();
    assertFalse(driver.isConnected());
    
    try
    {
      driver.readVariableValue(vd, null);
      fail();
    }
    catch (DisconnectionException ex)
    {
      // Reading needs the link
    }
    
    // The driver can connect again after a disconnect; tearDown then disconnects it as in the
    // other tests.
    driver.connect();
    assertTrue(driver.isConnected());
  }
}
