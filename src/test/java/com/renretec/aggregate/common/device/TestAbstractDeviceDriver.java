package com.renretec.aggregate.common.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * What a driver gets from AbstractDeviceDriver: the connection state, and the narrower read
 * methods falling back to the plain ones a driver overrides.
 */
public class TestAbstractDeviceDriver
{
  private static final TableFormat FORMAT = new TableFormat(1, 1, "<value><S>");
  
  /**
   * The last argument is the group, "remote".
   */
  private final VariableDefinition vd = new VariableDefinition("setting", FORMAT, true, true, "Setting", "remote");
  
  /**
   * Only the plain readVariableDefinitions and readVariableValue are overridden. Every other
   * method comes from AbstractDeviceDriver.
   */
  private final AbstractDeviceDriver driver = new AbstractDeviceDriver("Test", FORMAT)
  {
    @Override
    public List<VariableDefinition> readVariableDefinitions()
    {
      return Collections.singletonList(vd);
    }
    
    @Override
    public DataTable readVariableValue(VariableDefinition def)
    {
      return new SimpleDataTable(FORMAT, "read " + def.getName());
    }
  };
  
  @Test
  public void testConnectionState() throws Exception
  {
    assertFalse(driver.isConnected());
    driver.connect();
    assertTrue(driver.isConnected());
    driver.disconnect();
    assertFalse(driver.isConnected());
  }
  
  @Test
  public void testReadFallbacks() throws Exception
  {
    assertEquals(1, driver.readVariableDefinitions(new DeviceEntityDescriptorList()).size());
    // The asset-list overload returns the very definition object from the plain override.
    assertSame(vd, driver.readVariableDefinitions(Collections.<DeviceAssetDefinition> emptyList(), new DeviceEntityDescriptorList()).get(0));
    // The two-argument read falls back to the one-argument override and accepts a null caller.
    assertEquals("read setting", driver.readVariableValue(vd, null).rec().getString("value"));
    // With no function override the result is null, not an empty list.
    assertNull(driver.readFunctionDefinitions(new DeviceEntityDescriptorList()));
    assertTrue(driver.readAssets().isEmpty());
  }
  
  @Test
  public void testDescriptorsOfDefinitions() throws Exception
  {
    // Descriptors are built from the definitions and are active by default. A null argument is
    // accepted.
    List<DeviceEntityDescriptor> descriptors = driver.readVariableDescriptors(null);
    assertEquals(1, descriptors.size());
    assertEquals("setting", descriptors.get(0).getName());
    assertTrue(descriptors.get(0).isActive());
  }
  
  @Test
  public void testUnsupportedWrite() throws Exception
  {
    try
    {
      // There is no write override, so writing throws DeviceException.
      driver.writeVariableValue(vd, null, new SimpleDataTable(FORMAT, "x"), null);
      fail();
    }
    catch (DeviceException ex)
    {
      // The driver can't write
    }
  }
}
