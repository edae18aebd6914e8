package com.renretec.aggregate.common.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.aggregate.common.examples.driver.DemoDeviceDriver;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

/**
 * One variable synchronized in normal mode between a device context and its driver: a value written
 * on the server goes to the device, a value read from the device goes to the server cache.
 */
public class TestDriverSynchronization
{
  private DemoDeviceDriver driver;
  private DeviceContext context;
  private DeviceSettingStatus status;
  private SynchronizationHandler handler;
  private VariableDefinition vd;
  
  @Before
  public void setUp() throws Exception
  {
    driver = new DemoDeviceDriver();
    driver.connect();
    // The tests write and read this definition as the one behind V_INT.
    vd = driver.readVariableDefinitions(new DeviceEntityDescriptorList()).get(0);
    
    status = new DeviceSettingStatus();
    context = mock(DeviceContext.class);
    // The same status object stays in the test's hands. Changes made to it later are what the
    // handler reports.
    when(context.getSettingStatus(DemoDeviceDriver.V_INT)).thenReturn(status);
    when(context.getDriver()).thenReturn(driver);
    
    handler = new SynchronizationHandler();
    handler.initialize(context, DemoDeviceDriver.V_INT, new SettingSynchronizationOptions(), true);
  }
  
  @Test
  public void testServerChangeGoesToDevice() throws Exception
  {
    DataTable serverValue = new SimpleDataTable(DemoDeviceDriver.VFT_INT, new Object[] { 77 });
    when(context.getVariable(eq(DemoDeviceDriver.V_INT), any(CallerController.class), any(RequestController.class))).thenReturn(serverValue);
    // These two fields are what isUpdatedOnTheServer and getServerModificationTime report next.
    status.setUpdated(true);
    status.setTime(new Date());
    
    assertTrue(handler.isUpdatedOnTheServer(null));
    assertEquals(status.getTime(), handler.getServerModificationTime());
    
    // The reader goes through the getVariable stub above, so it returns the value 77.
    DataTable value = handler.createServerReader().read(mock(CallerController.class), mock(RequestController.class));
    driver.writeVariableValue(vd, null, value, null);
    
    assertEquals(Integer.valueOf(77), driver.readVariableValue(vd, null).rec().getInt(DemoDeviceDriver.FIELD_VALUE));
  }
  
  @Test
  public void testDeviceValueGoesToServer() throws Exception
  {
    // A fresh status is not updated and has no device modification time.
    assertFalse(handler.isUpdatedOnTheServer(null));
    assertNull(handler.getDeviceModificationTime());
    
    CallerController caller = mock(CallerController.class);
    RequestController request = mock(RequestController.class);
    DataTable value = driver.readVariableValue(vd, caller);
    handler.createServerWriter().write(value, caller, request);
    
    // The writer passes the caller, request and value to the context unchanged.
    verify(context).setVariable(DemoDeviceDriver.V_INT, caller, request, value);
  }
  
  @Test
  public void testCacheIsReadByDefault() throws Exception
  {
    // Nothing is cached yet. The direction override defaults to 0, and synchronization is enabled.
    assertNull(handler.readFromCache(null, null));
    assertEquals(0, handler.getDirectionOverride());
    assertTrue(handler.isSynchronizationEnabled());
  }
}
