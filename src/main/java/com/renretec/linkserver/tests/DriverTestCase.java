/*
 * setUpDriver registers the plugin with the fixture, makes a context manager if there is none and
 * creates the device. Every later helper reaches the driver through the context field via
 * getDriver, so setUpDriver or createDevice must run before any sync, read or execute helper.
 * Variable definitions that are read are remembered by keep, and getVariableDefinition searches
 * the latest result.
 */
package com.renretec.linkserver.tests;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.DeviceEntityDescriptorList;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.linkserver.device.DefaultDeviceContext;

import java.util.LinkedList;
import java.util.List;

/**
 * Base of the tests of one device driver: a device context of the driver under the root of the
 * test's context manager, and the driver's own steps (connect, synchronize, read definitions) to
 * call one by one.
 */
public abstract class DriverTestCase extends ServerTestCase
{
  public static final String DEVICE_NAME = "device";
  
  /**
   * Changes a new device before it joins the context tree, e.g. to give it other collaborators.
   */
  public interface ContextSetupAction
  {
    public void invokeOn(DefaultDeviceContext context);
  }
  
  /**
   * Set by each createDevice call; a second call replaces it, while the earlier device stays under
   * the root.
   */
  protected DefaultDeviceContext context;
  
  /**
   * Replaced as a whole by keep and never appended to; it starts empty, so lookups before any read
   * return null.
   */
  private List<VariableDefinition> variableDefinitions = new LinkedList<VariableDefinition>();
  
  public DriverTestCase()
  {
    this(SetupType.LOGGING);
  }
  
  public DriverTestCase(SetupType setupType)
  {
    super(setupType);
  }
  
  /**
   * Loads the driver's plugin (if the plugin director is not started yet) and creates its device
   * on a context manager of the test.
   */
  protected DefaultDeviceContext setUpDriver(String driverId) throws AggreGateException
  {
    // Registered first, so that a plugin director started after this point copies this plugin into
    // the server home.
    fixture.addPluginToLoad(driverId);
    
    if (getContextManager() == null)
    {
      // Made only when the test has none, so a test that built its own tree keeps it.
      createContextManager();
    }
    
    return createDevice(driverId);
  }
  
  protected DefaultDeviceContext createDevice(String driverId) throws AggreGateException
  {
    return createDevice(driverId, null);
  }
  
  /**
   * A new device of the driver, named DEVICE_NAME, added under the root; the action (if any) runs
   * on it before it is added.
   */
  protected DefaultDeviceContext createDevice(String driverId, ContextSetupAction action) throws AggreGateException
  {
    // The cast assumes the plugin is a device driver; a plugin id of another kind fails here with
    // a ClassCastException.
    DeviceDriver driver = (DeviceDriver) getPluginDirector().createNewPlugin(driverId);
    
    context = new DefaultDeviceContext(driver, null, DEVICE_NAME);
    
    if (action != null)
    {
      action.invokeOn(context);
    }
    
    getContextManager().getRoot().addChild(context);
    
    return context;
  }
  
  public DefaultDeviceContext getContext()
  {
    return context;
  }
  
  protected DeviceDriver getDriver()
  {
    return context.getDriver();
  }
  
  /**
   * Starts a synchronization of the driver, connecting it first if asked and not connected yet.
   */
  protected void startSync(boolean connect) throws DeviceException
  {
    // The connect step is skipped for drivers that use no connections and for drivers already
    // connected, so calling startSync(true) twice does not reconnect.
    if (connect && getDriver().isUsesConnections() && !getDriver().isConnected())
    {
      getDriver().connect();
    }
    
    getDriver().startSynchronization();
  }
  
  protected void stopSync() throws DeviceException, DisconnectionException
  {
    getDriver().finishSynchronization();
  }
  
  protected List<DeviceAssetDefinition> readAssets() throws ContextException, DeviceException, DisconnectionException
  {
    return getDriver().readAssets();
  }
  
  /**
   * Reads all variable definitions from the device; getVariableDefinitions() keeps them.
   */
  protected List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
    // A new, empty DeviceEntityDescriptorList is passed on each call, and the result goes through
    // keep.
    return keep(getDriver().readVariableDefinitions(new DeviceEntityDescriptorList()));
  }
  
  protected List<VariableDefinition> readVariableDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException
  {
    // Same, for the given assets (such as those readAssets returned); the result also replaces the
    // kept list.
    return keep(getDriver().readVariableDefinitions(assets, new DeviceEntityDescriptorList()));
  }
  
  protected List<FunctionDefinition> readFunctionDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
    return getDriver().readFunctionDefinitions(new DeviceEntityDescriptorList());
  }
  
  protected List<FunctionDefinition> readFunctionDefinitions(List<DeviceAssetDefinition> assets) throws ContextException, DeviceException, DisconnectionException
  {
    return getDriver().readFunctionDefinitions(assets, new DeviceEntityDescriptorList());
  }
  
  /**
   * The definitions of the last readVariableDefinitions call.
   */
  protected List<VariableDefinition> getVariableDefinitions()
  {
    return variableDefinitions;
  }
  
  protected VariableDefinition getVariableDefinition(String name)
  {
    // A linear search by exact name; if a driver returned the same name twice, the first match
    // wins, and null means no kept definition has that name.
    for (VariableDefinition vd : variableDefinitions)
    {
      if (vd.getName().equals(name))
      {
        return vd;
      }
    }
    
    return null;
  }
  
  protected DataTable executeFunction(FunctionDefinition fd, DataTable parameters) throws ContextException, DeviceException, DisconnectionException
  {
    return getDriver().executeFunction(fd, getCallerController(), parameters);
  }
  
  private List<VariableDefinition> keep(List<VariableDefinition> definitions)
  {
    // A null result from the driver is kept as an empty list, so getVariableDefinitions never
    // returns null.
    variableDefinitions = definitions != null ? definitions : new LinkedList<VariableDefinition>();
    return variableDefinitions;
  }
}
