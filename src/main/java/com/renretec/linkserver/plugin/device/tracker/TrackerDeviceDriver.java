/*
 * Registers a device driver for vehicle trackers that manages both a global configuration table
 * and the listener threads built from it. Each row of the global table names a tracker type and
 * starts a TCP listener, a UDP listener or both, on the ports that row gives. Writing that table
 * through its setter stores it, stops and clears every listener, rebuilds the listeners from the
 * new rows, and binds and starts them again. Each device picks a tracker type in
 * connectionProperties; the matching global row supplies the device's remote variable definitions
 * and the latitude and longitude expressions copied into genericProperties. A device's online
 * state is derived from when its last value arrived.
 */
package com.renretec.linkserver.plugin.device.tracker;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableSetter;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableBuilding;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.device.AbstractDeviceDriver;
import com.renretec.aggregate.common.device.AccessSettingReinizializer;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.plugin.PluginException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Server;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Device driver for vehicle trackers connecting over TCP and/or UDP.
 */

public class TrackerDeviceDriver extends AbstractDeviceDriver
{
  public static final String PLUGIN_ID = "com.renretec.linkserver.plugin.device.tracker";
  public static final String LOG = "ag.device.tracker";
  public static final Logger LOGGER = Logger.getLogger(LOG);

  public static final String ENVIRONMENT_COMMAND = "command";
  
  public static final String V_CONFIG = "config";

  private static final String VF_CONNECTION_PROPERTIES_DEVICE_TYPE = "deviceType";
  private static final String VF_CONNECTION_PROPERTIES_DEVICE_ID = "deviceId";
  private static final String VF_CONNECTION_PROPERTIES_TIME_BEFORE_OFFLINE = "timeBeforeOffline";
    
  /**
   * Format of each device's connectionProperties; the later rec() calls read its first record for
   * the device type, device id and offline timeout.
   */
  private static final TableFormat VFT_CONNECTION_PROPERTIES = new TableFormat(1, 1);
  
  static
  {
    VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_DEVICE_TYPE +
        "><S><D=" + Cres.get().getString("type") + ">"));
    VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_DEVICE_ID +
        "><S><D=" + Lres.get().getString("deviceId") + ">"));    
    // The offline timeout is a long defaulting to 300000; readVariableValue compares it with
    // elapsed milliseconds, so the default is five minutes.
    VFT_CONNECTION_PROPERTIES.addField(FieldFormat.create("<" + VF_CONNECTION_PROPERTIES_TIME_BEFORE_OFFLINE +
        "><L><A=" + 300000 +
        "><D=" + Lres.get().getString("timeBeforeOffline") +
        "><E=period><O=" + LongFieldFormat.encodePeriodEditorOptions(1, 4) + ">"));
                
    // The binding fills the choices of deviceType from the type and description columns of the
    // global config variable, so the offered types follow the configured rows.
    String ref = "deviceType#choices"; 
    String exp = "{utilities:selectionValues(\"{" + ContextUtils.pluginGlobalConfigContextPath(PLUGIN_ID) + ":" + V_CONFIG + "}\"," + 
                 " \"{" + "type" + "}\", \"{" + "description" + "}\")}";
    VFT_CONNECTION_PROPERTIES.addBinding(ref, exp);
  }

  public static final String DEVICE_TYPE = "tracker";

  /**
   * Listeners are keyed by port and kept in insertion order; a second row naming the same port
   * replaces the earlier thread in the map.
   */
  private final Map<Integer, TrackersTcpServerThread> trackerTcpServerThreads = new LinkedHashMap<Integer, TrackersTcpServerThread>(); 
  private final Map<Integer, TrackersUdpServerThread> trackerUdpServerThreads = new LinkedHashMap<Integer, TrackersUdpServerThread>(); 
  
  /**
   * Null until setLastValueReceptionTime is first called; while it is null, readVariableValue
   * leaves the online flag unchanged.
   */
  private Date lastValueReceptionTime;
   
  public TrackerDeviceDriver()
  {
    super(Lres.get().getString("tracker"), Lres.get().getString("trackerFull"), VFT_CONNECTION_PROPERTIES);
  }
  
  @Override  
  public void globalInit(Context rootContext) throws PluginException
  {
    try
    {
      VariableDefinition cvd = new VariableDefinition(V_CONFIG, 
                                                      TrackerConfiguration.VFT_CONFIG, true, true, 
                                                      Lres.get().getString("trackerGlobalConfig"),
                                                      "default");
      cvd.setHelpId("ls_drivers_tracker");
      cvd.setDefaultValue(DefaultTrackersConfigurationBuilder.buildDefaultTrackersConfiguration());
      // The default setter stores the value first; then every listener is stopped and cleared,
      // rebuilt from the new table, and bound and started. Any failure in these steps is rethrown
      // as a ContextException carrying the original cause.
      cvd.setSetter(new VariableSetter()
        {
          public boolean set(Context con, VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
          {
            try
            {
              ((AbstractContext)con).executeDefaultSetter(def.getName(), caller, value);
              globalStop();
              startWithConfig(value);
              globalStart();              
              return true;
            } catch (Exception ex)
            {
              throw new ContextException(ex.getMessage(), ex);
            }            
          }
        });
      
      Context configContext = createGlobalConfigContext(rootContext, true, new VariableDefinition[] { cvd });

      // Reads the stored or default table and only creates the listener threads here; they are
      // bound and started in globalStart.
      DataTable config = configContext.getVariable(V_CONFIG, rootContext.getContextManager().getCallerController());
      startWithConfig(config);
    } catch (Exception ex)
    {
      throw new PluginException(ex);
    }            
  }

  /**
   * Creates one TCP and/or UDP listener per config row according to its protocol, but does not
   * bind or start them; the port comes from the row's tcpPort or udpPort column. For example, a
   * row with PROTOCOL_BOTH, tcpPort 5000 and udpPort 5001 adds one entry to each map.
   */
  private void startWithConfig(DataTable config) throws DataTableException, IOException
  {
    for (DataRecord rec : config)
    {
      TrackerConfiguration tc = new TrackerConfiguration(rec);

      // Protocols 1 and 3 listen on TCP, protocols 2 and 3 listen on UDP
      if (tc.getProtocol() == TrackerConfiguration.PROTOCOL_TCP || tc.getProtocol() == TrackerConfiguration.PROTOCOL_BOTH)
      {
        Integer port = rec.getInt("tcpPort");
        TrackersTcpServerThread tcpServerThread = new TrackersTcpServerThread(this, port, tc);
        trackerTcpServerThreads.put(port, tcpServerThread);
      }
      if (tc.getProtocol() == TrackerConfiguration.PROTOCOL_UDP || tc.getProtocol() == TrackerConfiguration.PROTOCOL_BOTH)
      {
        Integer port = rec.getInt("udpPort");
        TrackersUdpServerThread udpServerThread = new TrackersUdpServerThread(this, port, tc);
        trackerUdpServerThreads.put(port, udpServerThread);
      }
    }
  }

  @Override
  public void globalStart () throws PluginException
  {
    for (TrackersTcpServerThread th : trackerTcpServerThreads.values())
    {
      try
      {
        // Binding happens before start, so a port that is already taken fails here. The first
        // IOException aborts the method, leaving the later TCP listeners and all UDP listeners
        // unstarted.
        th.bind();
      } catch (IOException ex)
      {
        throw new PluginException(ex.getMessage(), ex);
      }      
      th.start();
    }
    for (TrackersUdpServerThread th : trackerUdpServerThreads.values())
    {
      try
      {
        th.bind();
      } catch (IOException ex)
      {
        throw new PluginException(ex.getMessage(), ex);
      }            
      th.start();
    } 
    
  }
  
  @Override
  public void globalStop () throws PluginException
  {
    // Every listener is shut down and both maps are cleared, so the next startWithConfig begins
    // from empty maps.
    for (TrackersTcpServerThread th : trackerTcpServerThreads.values())
    {
      th.shutdown();
    }
    trackerTcpServerThreads.clear();
    
    for (TrackersUdpServerThread th : trackerUdpServerThreads.values())
    {
      th.shutdown();
    }    
    trackerUdpServerThreads.clear();
  }

  @Override
  public void setupDeviceContext(final DeviceContext deviceContext) throws ContextException
  {
    super.setupDeviceContext(deviceContext);

    deviceContext.setDefaultSynchronizationPeriod(10000L);

    // connectionProperties is readable and writable, and write access requires manager
    // permissions.
    VariableDefinition vd = new VariableDefinition("connectionProperties", 
                                                   VFT_CONNECTION_PROPERTIES, true, true, 
                                                   Cres.get().getString("connectionProperties"),
                                                   "access");
    vd.setIconId("var_connection");
    vd.setHelpId("ls_drivers_tracker");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    deviceContext.addVariableDefinition(vd);
    // When connectionProperties changes, the tracker type is looked up again and its latitude and
    // longitude expressions are copied into a clone of genericProperties. The variable is written,
    // and true returned, only when the clone differs from the current table; otherwise the method
    // returns false.
    deviceContext.setAccessSettingReinitializer(
        "connectionProperties", new AccessSettingReinizializer()
      {
        @Override
        public boolean reinitialize(VariableDefinition def, CallerController caller, DataTable value) throws ContextException
        {
          TrackerConfiguration config = retrieveTrackerConfiguration(value);
          DataTable gp = deviceContext.getVariable("genericProperties", deviceContext.getCallerController());
          // Working on a clone lets the comparison with the current table tell whether anything
          // actually changed.
          DataTable gpClone = gp.clone();
          gpClone.rec().setValue("latitude", config.getLatitudeExpression());
          gpClone.rec().setValue("longitude", config.getLongitudeExpression());
          if (!Util.equals(gp,gpClone))
          {
          deviceContext.setVariable("genericProperties", deviceContext.getCallerController(), gpClone);
          return true;
          }
          return false;
        };
      });

    deviceContext.setDeviceType(DEVICE_TYPE);
  }

  @Override
  public boolean isUsesConnections()
  {
    return false;
  }

  @Override
  public Set<String> getAddresses()
  {
    // The device's address set contains only its deviceId. A ContextException is wrapped as an
    // IllegalStateException because this method declares no checked exceptions.
    try
    {
      DataTable cp = getDeviceContext().getVariable("connectionProperties", 
          getDeviceContext().getContextManager().getCallerController());
      return Collections.singleton(cp.rec().getString(VF_CONNECTION_PROPERTIES_DEVICE_ID));
    } catch (ContextException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  @Override
  public List<VariableDefinition> readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException
  {
    List<VariableDefinition> defs = new LinkedList<VariableDefinition>();
    
    TrackerConfiguration config = retrieveTrackerConfiguration(getDeviceContext().getVariable(
        "connectionProperties", 
        getDeviceContext().getCallerController()));

    // Creates one definition per configured TrackerVariable, readable but not writable, in the
    // group remote. Its format is built from the variable's format string and swapped for the
    // equivalent instance held in the server's format cache.
    for (TrackerVariable var : config.getVariables())
    {
      TableFormat format = DataTableBuilding.createTableFormat(var.getVariableFormat(), new ClassicEncodingSettings(true), true);
      format = Server.getFormatCache().getCachedVersion(format);
      VariableDefinition def = new VariableDefinition(var.getName(), format, true, false, var.getDescription(), "remote");
      defs.add(def);
    }
    
    return defs;
  }

  /**
   * Looks up the global config row whose type column equals the device's deviceType. An unknown or
   * removed type raises a ContextException with the type appended to the message.
   */
  private TrackerConfiguration retrieveTrackerConfiguration(DataTable connectionProperties) throws ContextException
  {
    String deviceType = 
       connectionProperties.rec().getString(VF_CONNECTION_PROPERTIES_DEVICE_TYPE);
    DataTable trackersConfig = getGlobalConfigContext().getVariable(V_CONFIG, getDeviceContext().getContextManager().getCallerController());
    DataRecord trackerConfig = trackersConfig.select("type", deviceType);
    if (trackerConfig == null)
    {
      throw new ContextException(Lres.get().getString("deviceTypeNotExist") + deviceType);
    }
    return new TrackerConfiguration(trackerConfig);
  }
  
  @Override
  public DataTable readVariableValue(VariableDefinition vd) throws ContextException, DeviceException, DisconnectionException
  {   
    // The device is online if the last value arrived less than timeBeforeOffline ms ago. For
    // example, with 300000 and a value received 200000 ms ago the device stays online; at 300000
    // ms or more it goes offline. The value itself is still read by the superclass.
    if (lastValueReceptionTime != null)
    {
      DataRecord props = getDeviceContext().getVariable("connectionProperties", 
              getDeviceContext().getContextManager().getCallerController()).rec();      
      long timeBeforeOffline = props.getLong(VF_CONNECTION_PROPERTIES_TIME_BEFORE_OFFLINE);
      
      getDeviceContext().setOnline(System.currentTimeMillis() - lastValueReceptionTime.getTime() < timeBeforeOffline);
    }
        
    return super.readVariableValue(vd);
  }

  /**
   * Records when a value last arrived; readVariableValue uses this time to derive the online
   * state.
   */
  public void setLastValueReceptionTime(Date lastValueReceptionTime)
  {
    this.lastValueReceptionTime = lastValueReceptionTime;
  }
  
}
