/*
 * Keeps the server's registry of device controller classes, per-variable setting synchronization
 * options and per-variable statistics channels, and offers shortcuts for checking, creating and
 * deleting a user's devices through the context tree. The three maps are LinkedHashMaps, so
 * iteration follows first registration order. Device creation and deletion go through the user's
 * DevicesContext, fetched from LinkServer's context manager with the current caller controller.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.ServerDeviceController;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.spc.StatisticsChannelProperties;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class manages all device-related items in the server.
 */
public class DeviceManager
{
  /**
   * Maps a device type key to its controller class; the constructor seeds it with "generic", so
   * that entry is first in iteration unless removed.
   */
  private final Map<String, Class<? extends ServerDeviceController>> controllers = new LinkedHashMap<String, Class<? extends ServerDeviceController>>();
  private final Map<String, SettingSynchronizationOptions> synchronizationOptions = new LinkedHashMap<String, SettingSynchronizationOptions>();
  /**
   * Outer key is a variable name, inner key a channel name; inner maps are created on demand by
   * setStatisticsChannel.
   */
  private final Map<String, Map<String, StatisticsChannelProperties>> statisticsChannels = new LinkedHashMap<String, Map<String, StatisticsChannelProperties>>();
  
  public DeviceManager()
  {
    registerController("generic", GenericDeviceController.class);
  }
  
  /**
   * Registering an existing type replaces its class but, as a LinkedHashMap, keeps the type's
   * original position.
   */
  public void registerController(String type, Class<? extends ServerDeviceController> clazz)
  {
    controllers.put(type, clazz);
  }
  
  /**
   * Builds a fresh instance of every registered controller class on each call, in registration
   * order; any reflective failure is rethrown as IllegalStateException, so one unusable class
   * makes the whole call fail.
   */
  public List<ServerDeviceController> getControllers()
  {
    List<ServerDeviceController> cs = new LinkedList<ServerDeviceController>();
    
    for (Class<? extends ServerDeviceController> cc : controllers.values())
    {
      try
      {
        cs.add(cc.newInstance());
      } catch (Exception ex)
      {
        throw new IllegalStateException(ex);
      }
    }
    
    return cs;
  }
  
  /**
   * Unknown types fail fast with IllegalArgumentException; a known class that cannot be
   * instantiated gives IllegalStateException.
   */
  public ServerDeviceController createController(String type)
  {
    Class<? extends ServerDeviceController> clazz = controllers.get(type);
    
    if (clazz == null)
    {
      throw new IllegalArgumentException("Unknown device type: " + type);
    }
    
    try
    {
      return clazz.newInstance();
    } catch (Exception ex)
    {
      throw new IllegalStateException(ex);
    }
  }
  
  /**
   * Returns the backing map itself, so callers' changes alter the manager's state.
   */
  public Map<String, SettingSynchronizationOptions> getSynchronizationOptions()
  {
    return synchronizationOptions;
  }
  
  public SettingSynchronizationOptions getSynchronizationOptions(String variable)
  {
    return synchronizationOptions.get(variable);
  }
  
  /**
   * With override false the first registration wins: setting "avg" for "temp" with p1 and then p2
   * keeps p1; with override true p2 replaces it.
   */
  public void setStatisticsChannel(String name, String variable, StatisticsChannelProperties properties, boolean override)
  {
    Map<String, StatisticsChannelProperties> names = statisticsChannels.get(variable);
    
    if (names == null)
    {
      names = new LinkedHashMap<String, StatisticsChannelProperties>();
      statisticsChannels.put(variable, names);
    }
    
    if (override || !names.containsKey(name))
    {
      names.put(name, properties);
    }
  }
  
  /**
   * Null when no channel was ever set for this variable.
   */
  public Map<String, StatisticsChannelProperties> getStatisticsChannels(String variable)
  {
    return statisticsChannels.get(variable);
  }
  
  public Map<String, Map<String, StatisticsChannelProperties>> getStatisticsChannels()
  {
    return statisticsChannels;
  }
  
  /**
   * Same first-wins rule as setStatisticsChannel unless override is true.
   */
  public void setSynchronizationOptions(String variable, SettingSynchronizationOptions options, boolean override)
  {
    if (override || !synchronizationOptions.containsKey(variable))
    {
      synchronizationOptions.put(variable, options);
    }
  }
  
  public boolean exists(String user, String device)
  {
    if (LinkServer.getContextManager().get(ContextUtils.deviceContextName(user, device), LinkServer.getCallerController()) != null)
    {
      return true;
    }
    
    return false;
  }
  
  /**
   * A null description is stored as an empty string; the row is listed as driver, name,
   * description, the same order makeCopy uses, and the device is started on creation.
   */
  public DefaultDeviceContext create(String username, String name, String description, String driver) throws ContextException
  {
    DevicesContext devicesContext = getDevicesContext(username);
    
    if (description == null)
    {
      description = "";
    }
    
    DataTable parameters = new DataTable(DeviceHelper.DEVICE_CREATION_FORMAT, new Object[] { driver, name, description });
    return devicesContext.createDevice(name, description, LinkServer.getCallerController(), parameters, true);
  }
  
  public DevicesContext getDevicesContext(String username)
  {
    return (DevicesContext) LinkServer.getContextManager().get(ContextUtils.devicesContextName(username), LinkServer.getCallerController());
  }
  
  /**
   * Deletion is delegated to the devices context's "delete" function with the device name as its
   * single argument.
   */
  public void delete(String username, String device) throws ContextException
  {
    DevicesContext con = getDevicesContext(username);
    con.callFunction("delete", LinkServer.getCallerController(), new Object[] { device });
  }
}
