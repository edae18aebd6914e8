/*
 * Base class for a device service that monitors a list of network ports, where each row of a
 * settings table becomes one device variable named by a prefix plus the port number.
 * readVariableDefinitionsWithHandlers builds those variable definitions and a ServiceMonitor for
 * each port. readVariableValue runs the subclass check through getValueIn and stores the
 * "successful" flag in that port's monitor. The service reports online only when monitors exist
 * and none is offline. finishSynchronization reports the offline ports as an error, and
 * GenericSynchronizationHandler shows each variable's status from the same monitor map. The map is
 * built lazily by the first getServiceMonitors call, and updateMonitors keeps existing monitor
 * objects alive across redefinitions.
 */
package com.renretec.linkserver.plugin.device.ip.generic;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.linkserver.device.service.AbstractService;
import com.renretec.linkserver.device.service.ServiceDefinition;
import com.renretec.linkserver.device.service.VariableDefinitionWithSynchronizationHandler;
import com.renretec.linkserver.device.sync.NormalSynchronizationHandler;
import com.renretec.linkserver.plugin.device.ip.IpHostDeviceDriver;
import com.renretec.linkserver.plugin.device.ip.Lres;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class GenericService extends AbstractService
{
  /**
   * Maps a monitor variable name (prefix plus port) to its monitor. It stays null until first read
   * through getServiceMonitors, which builds it on demand.
   */
  private Map<String, ServiceMonitor> serviceMonitors;
  
  public GenericService(DeviceContext aDeviceContext, ServiceDefinition aServiceDefinition)
  {
    super(aDeviceContext, aServiceDefinition);
  }
  
  protected DataTable getServicesTable() throws ContextException
  {
    // The settings variable holds one record per monitored port and is read with the context
    // manager's caller controller.
    return getDeviceContext().getVariable(getSettingsVariableName(), 
                                                      getDeviceContext().getContextManager().getCallerController());
  }
  
  @Override
  public Boolean isOnline()
  {
    Map<String, ServiceMonitor> monitors = getServiceMonitors();
    
    // With no monitors there is nothing to prove the service works, so it counts as offline rather
    // than online.
    if (monitors == null || monitors.isEmpty())
    {
      return false;
    }
    
    return getOfflineServiceMonitors().isEmpty();
  }
  
  @Override
  public boolean isEnabled()
  {
    try
    {
      // The service counts as enabled when at least one port is configured. An empty table
      // disables it.
      return getServicesTable().getRecordCount() > 0;
    }
    catch (ContextException ex)
    {
      // A failure to read the settings is logged and treated as disabled instead of being passed
      // on.
      IpHostDeviceDriver.LOGGER.error("Unable to read generic " + getProtocol() + " services table", ex);
      return false;
    }
  }
  
  public String getServiceMonitorVariableName(DataRecord aDataRecord)
  {
    Integer port = aDataRecord.getInt("port");
    
    return getServiceMonitorVariableName(port);
  }
  
  public String getServiceMonitorVariableName(Integer portInteger)
  {
    // For example, if getVariableName returns "svc", port 8080 gives "svc8080". findServiceRecord
    // and setupSynchronizationHandlers both rely on this naming.
    return getVariableName() + portInteger;
  }
  
  public abstract String getVariableName();
  
  @Override
  public DataTable readVariableValue(VariableDefinition vd, boolean fallback) throws ContextException, DeviceException, DisconnectionException
  {
    DataRecord serviceRecord = findServiceRecord(vd);
    if (serviceRecord == null)
    {
      // Returns null without running a check when no configured port matches the variable, for
      // example after the port was removed from settings.
      return null;
    }
    status.startOperation("Reading value of " + vd.getName());
    DataTable valueDataTable = getValueIn(serviceRecord);
    
    // Every read updates the live monitor, so isOnline and finishSynchronization see the latest
    // result.
    setServiceMonitorOnlineStatus(vd.getName(), valueDataTable);
    
    return valueDataTable;
  }
  
  public DataRecord findServiceRecord(VariableDefinition vd) throws ContextException
  {
    // Scans all rows and returns the first one whose derived variable name equals the definition's
    // name.
    for (DataRecord serviceRecord : getServicesTable())
    {
      if (getServiceMonitorVariableName(serviceRecord).equals(vd.getName()))
      {
        return serviceRecord;
      }
    }
    return null;
  }
  
  public void setServiceMonitorOnlineStatus(String variableNameString, DataTable aDataTable)
  {
    boolean online = getSubserviceOnlineStatus(aDataTable);
    
    getServiceMonitor(variableNameString).setOnline(online);
  }
  
  private boolean getSubserviceOnlineStatus(DataTable aDataTable)
  {
    // A missing result table counts as offline. Otherwise the online state is the "successful"
    // field of the table's first record.
    boolean online = aDataTable == null ? false : aDataTable.rec().getBoolean("successful");
    return online;
  }
  
  private ServiceMonitor getServiceMonitor(String variableNameString)
  {
    ServiceMonitor serviceMonitor = getServiceMonitors().get(variableNameString);
    if (serviceMonitor == null)
    {
      // A variable with no monitor gets a new one that is stored in the map, so later calls reuse
      // the same object.
      serviceMonitor = createServiceMonitor(variableNameString);
    }
    return serviceMonitor;
  }
  
  private ServiceMonitor createServiceMonitor(String variableNameString)
  {
    IpHostDeviceDriver.LOGGER.error("Creating unknown monitor for " + variableNameString);
    // The new monitor starts offline and is described as "unknownPort", which is the text
    // getOfflineReason shows for it.
    ServiceMonitor monitor = new ServiceMonitor("unknownPort");
    getServiceMonitors().put(variableNameString, monitor);
    return monitor;
  }
  
  public abstract DataTable getValueIn(DataRecord aDataRecord);
  
  @Override
  public List<VariableDefinitionWithSynchronizationHandler> readVariableDefinitionsWithHandlers()
        throws ContextException, DeviceException
  {
    List<VariableDefinitionWithSynchronizationHandler> valueDefinitions = new LinkedList<VariableDefinitionWithSynchronizationHandler>();
    
    // A fresh map is filled here and then merged by updateMonitors, so ports no longer in the
    // settings lose their monitors.
    Map<String, ServiceMonitor> currentMonitors = new HashMap<String, ServiceMonitor>();
    
    for (DataRecord serviceRecord : getServicesTable().getRecords())
    {
      int port = serviceRecord.getInt("port");
      String varName = getServiceMonitorVariableName(port);
      VariableDefinition vd = new VariableDefinition(
            varName, 
            getMonitoringResultFormat(), 
            true,
            false,
            getMonitoringResultDescription(port),
            "remote");
      // The two durations are one year (1*365*24*60*60*1000 = 31,536,000,000 ms) and five minutes
      // (300,000 ms). The L suffixes make the year value use long arithmetic, because it exceeds
      // the int range.
      getDeviceContext().setDefaultSynchronizationOptions(varName, true, new SettingSynchronizationOptions(1 * 365 * 24 * 60L * 60L * 1000L, 5 * 60 * 1000L));
      
      valueDefinitions.add(new VariableDefinitionWithSynchronizationHandler(
            vd,
            new GenericSynchronizationHandler(varName)));
      
      // Each new monitor starts from the last stored value of its variable, so a restart keeps the
      // previous online state until the next read.
      boolean previousState =  getSavedStateOf(port);
      currentMonitors.put(varName, new ServiceMonitor(String.valueOf(port), previousState));
    }
    
    updateMonitors(currentMonitors);
    
    return valueDefinitions;
  }
  
  public boolean getSavedStateOf(int portInteger)
  {
    try
    {
      // Reads the variable's current value and applies the same "successful" rule used for live
      // results.
      return getSubserviceOnlineStatus(getDeviceContext().
              getVariable(getServiceMonitorVariableName(portInteger),
              getDeviceContext().getContextManager().getCallerController()));
    }
    catch (Exception ex)
    {
      IpHostDeviceDriver.LOGGER.error("Exception while getting saved state of Generic Service at port " + portInteger, ex);
      // Any failure, including a missing variable, gives offline.
      return false;
    }
  }
  
  public void updateMonitors(Map<String, ServiceMonitor> newMonitors)
  {
    Map<String, ServiceMonitor> oldMonitors = getServiceMonitors();
    
    // The new map is installed first, so the getServiceMonitors call below returns it. The puts
    // therefore go into newMonitors itself.
    setServiceMonitors(newMonitors);
    
    // For each name in both maps, the old monitor object replaces the new one, so its current
    // online state survives. Old monitors whose names are absent from the new map are dropped.
    if (oldMonitors != null && !oldMonitors.isEmpty())
    {
      for (String id : newMonitors.keySet())
      {
        ServiceMonitor oldMonitor = oldMonitors.get(id);
        if (oldMonitor != null)
        {
          getServiceMonitors().put(id, oldMonitor);
        }
      }
    }
  }
  
  /**
   * Empty by default. It takes no part in the synchronization flow shown here.
   */
  protected void innerStartSynchronization()
  {
  }
  
  protected void innerFinishSynchronization()
  {
  }
  
  @Override
  public void finishSynchronization()
  {
    // No error is reported when every monitor is online or when there are no monitors.
    List<ServiceMonitor> offlineServiceMonitors = getOfflineServiceMonitors();
    if (!offlineServiceMonitors.isEmpty())
    {
      status.reportError(getOfflineReason(offlineServiceMonitors));
    }
  }
  
  /**
   * Returns a new list, empty if the map is still null, so callers can iterate over it without
   * null checks.
   */
  private List<ServiceMonitor> getOfflineServiceMonitors()
  {
    List<ServiceMonitor> offlineMonitors = new LinkedList<ServiceMonitor>();
    
    if (getServiceMonitors() == null)
    {
      return offlineMonitors;
    }
    
    for (ServiceMonitor each : getServiceMonitors().values())
    {
      if (each.isOffline())
      {
        offlineMonitors.add(each);
      }
    }
    
    return offlineMonitors;
  }
  
  public String getOfflineReason(List<ServiceMonitor> offlineServiceMonitors)
  {
    String portsList = "";
    String separator = ", ";
    // Joins the monitor descriptions, then cuts off the trailing separator. For example, monitors
    // "80" and "443" give "80, 443", and an empty list gives "".
    for (ServiceMonitor each : offlineServiceMonitors)
    {
      portsList += each.getDescription() + separator;
    }
    if (!portsList.isEmpty())
    {
      portsList = portsList.substring(0, portsList.length() - separator.length());
    }
    // The localized template takes the service description as argument 0 and the port list as
    // argument 1.
    String cause = MessageFormat.format(Lres.get().getString("genericServiceOfflineReason"), getDescription(),
        portsList);
    
    return cause;
  }
  
  @Override
  public void setupSynchronizationHandlers()
  {
    // Does nothing when no ports are configured.
    if (!isEnabled())
    {
      return;
    }
    List<VariableDefinition> variableDefinitions = getDeviceContext().getVariableDefinitions();
    for (VariableDefinition each : variableDefinitions)
    {
      String variableName = each.getName();
      // Attaches a handler to each device variable whose name starts with this service's prefix,
      // which matches the names built by getServiceMonitorVariableName.
      if (!variableName.startsWith(getVariableName()))
      {
        continue;
      }
      
      getDeviceContext().setCustomSynchronizationHandler(
            variableName,
            new GenericSynchronizationHandler(variableName),
            true);
    }
  }
  
  /**
   * Reports a variable's status from the monitor stored under its name in the enclosing service's
   * map.
   */
  protected final class GenericSynchronizationHandler extends NormalSynchronizationHandler
  {
    private final String variableName;
    
    public GenericSynchronizationHandler(String variableNameString)
    {
      this.variableName = variableNameString;
    }
    
    public VariableStatus getCustomStatus()
    {
      // The status code and the localized label both follow the same monitor state.
      return new VariableStatus(isOnline() ? "vs_service_online" : "vs_service_offline",
          isOnline() ? Cres.get().getString("online") : Cres.get().getString("offline"));
    }
    
    private boolean isOnline()
    {
      // Reading the map through getServiceMonitors can start the lazy initialization. A variable
      // with no monitor is shown as offline.
      ServiceMonitor serviceMonitor = getServiceMonitors().get(variableName);
      if (serviceMonitor == null)
      {
        return false;
      }
      Boolean b = serviceMonitor.isOnline();
      if (b == null)
      {
        return false;
      }
      return b;
    }
  }
  
  public abstract TableFormat getMonitoringResultFormat();
  
  public abstract String getMonitoringResultDescription(int port);
  
  public abstract String getMonitoringResultHelpId();
  
  public abstract String getSettingsVariableName();
  
  public abstract String getProtocol();
  
  protected void setServiceMonitors(Map<String, ServiceMonitor> aMap)
  {
    this.serviceMonitors = aMap;
  }
  
  protected Map<String, ServiceMonitor> getServiceMonitors()
  {
    if (this.serviceMonitors == null)
    {
      // Runs the full definition read once, and that read fills the map through updateMonitors.
      initializeServiceMonitors();
    }
    return serviceMonitors;
  }
  
  private void initializeServiceMonitors()
  {
    // The empty map is set before the read so that the getServiceMonitors calls made during it
    // return this map instead of starting initialization again.
    serviceMonitors = new HashMap<String, ServiceMonitor>();
    try
    {
      readVariableDefinitionsWithHandlers();
    }
    catch (Exception ex)
    {
      // If the read fails, the map stays empty, the service reports offline, and no monitors are
      // created until a later definition read.
      IpHostDeviceDriver.LOGGER.error("Exception while getting value definitions in lazy initialization", ex);
      return;
    }
  }
}
