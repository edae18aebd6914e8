package com.renretec.linkserver.device;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceEntityDescriptorList;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DeviceSettingStatus;
import com.renretec.aggregate.common.device.ServerDeviceController;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.server.DeviceContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.device.sync.DirectSynchronizationHandler;
import com.renretec.linkserver.device.sync.DirectWriteSynchronizationHandler;
import com.renretec.linkserver.device.sync.DisabledSynchronizationHandler;
import com.renretec.linkserver.device.sync.IgnoreModtimeSynchronizationHandler;
import com.renretec.linkserver.device.sync.MasterValueSynchronizationHandler;
import com.renretec.linkserver.device.sync.NormalSynchronizationHandler;
import com.renretec.linkserver.device.sync.ReadOnlySynchronizationHandler;
import com.renretec.linkserver.device.sync.Synchronizable;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultDeviceContext<C extends ServerContext, M extends ServerContextManager> extends EditableChildContext<C, M>
    implements Synchronizable<SynchronizationParameters>, DeviceContext<C, M>, DeviceContextConstants
{
  public static Map<Integer, String> CONNECTION_STATUS_COMMENTS;
  public static Map<Integer, String> SYNC_STATUS_COMMENTS;

  private ServerDeviceController controller;

  protected int connectionStatus = 3;
  protected int syncStatus = 50;

  private GenericProperties genericProperties;

  private DeviceEntityDescriptorList managedVariables;
  private DeviceEntityDescriptorList managedFunctions;
  private DeviceEntityDescriptorList managedEvents;

  /**
   * A LinkedHashMap keeps local defaults in insertion order.
   */
  private final Map<String, SettingSynchronizationOptions> defaultSynchronizationOptions = new LinkedHashMap<>();
  private final Map<String, DeviceSettingStatus> settingStatuses = new ConcurrentHashMap<>();
  /**
   * This field is not final because updateSynchronizationOptions replaces the whole map.
   */
  private Map<String, SettingSynchronizationOptions> settingSynchronizationOptions = new ConcurrentHashMap<>();
  private final Map<String, SynchronizationHandler> customSynchronizationHandlers = new Hashtable<>();

  private Date lastSyncTime;

  private void persistLastSyncTime() throws ContextException
  {
    setVariableField("cache", "syncTime", lastSyncTime, ((ServerContextManager)getContextManager()).getCallerController());
  }

  public List<VariableDefinition> getRemoteVariables()
  {
    return getVariableDefinitions(((ServerContextManager)getContextManager()).getCallerController(), "remote");
  }

  public DataTable getVgenericProperties(VariableDefinition def, CallerController caller, RequestController request)
    throws ContextException
  {
    // Generic properties are fetched lazily on the first read.
    if (this.genericProperties == null)
    {
      this.genericProperties = fetchGeneralProperties();
    }
    TableFormat format = GenericProperties.FORMAT;
    DeviceManager deviceManager = Server.getDeviceManager();
    // The shared GenericProperties.FORMAT is cloned before selection values are added, so the
    // static format never collects network entries.
    if ((deviceManager != null) && (deviceManager.getVirtualNetworks().size() > 0))
    {
      format = format.clone();
      for (Map.Entry<String, VirtualDeviceNetwork> entry : deviceManager.getVirtualNetworks().entrySet())
      {
        format.getField("virtualNetwork").addSelectionValue(entry.getKey(), 
          StringUtils.isEmpty(entry.getValue().getDescription()) ? entry.getKey() : entry.getValue().getDescription());
      }
    }
    return DataTableConversion.beanToTable(this.genericProperties, format, true, true);
  }

  public DataTable getVmanagedVariables(VariableDefinition def, CallerController caller, RequestController request)
    throws ContextException
  {
    return this.managedVariables.toDataTable();
  }

  public DataTable getVmanagedFunctions(VariableDefinition def, CallerController caller, RequestController request)
    throws ContextException
  {
    return this.managedFunctions.toDataTable();
  }

  public DataTable getVmanagedEvents(VariableDefinition def, CallerController caller, RequestController request)
    throws ContextException
  {
    return this.managedEvents.toDataTable();
  }

  public DataTable getVsettingsStatus(VariableDefinition def, CallerController caller, RequestController request)
    throws ContextException
  {
    DataTable res = new SimpleDataTable(def.getFormat());

    for (VariableDefinition vd : getVariableDefinitions(caller, "remote"))
    {
      VariableStatus vs = getVariableStatus(vd.getName());
      DeviceSettingStatus ss = getSettingStatus(vd.getName());

      SynchronizationHandler sh = getSynchronizationOptions(vd.getName()).getSynchronizationHandler();

      DataRecord rec = res.addRecord();
      rec.addString(vd.getName());
      rec.addString(vd.toString());

      Date serverTime = sh.getServerModificationTime();

      // This is the age of the server-side change in milliseconds. For example, a change at
      // 10:00:00.000 read at 10:00:05.000 gives 5000. It is null when the server has no
      // modification time.
      rec.addLong(serverTime != null ? Long.valueOf(new Date().getTime() - serverTime.getTime()) : null);
      rec.addLong(ss.getDuration());
      rec.addBoolean(sh.isUpdatedOnTheServer(caller));
      // An empty comment is used when the variable has no status.
      rec.addString(vs != null ? vs.getComment() : "");
    }
    return res;
  }

  public DataTable getVsettingSyncOptions(VariableDefinition def, CallerController caller, RequestController request)
    throws ContextException
  {
    // The format is cloned so that the records added here work against a copy rather than the
    // definition's own format.
    DataTable res = new SimpleDataTable(def.getFormat().clone());

    for (VariableDefinition vd : getVariableDefinitions(caller, "remote"))
    {
      res.addRecord(DeviceHelper.convertSyncOptionsToRecord(vd.getName(), vd.toString(), getSynchronizationOptions(vd.getName())));
    }

    res.fixRecords();

    return res;
  }

  public SettingSynchronizationOptions getSynchronizationOptions(String variable)
  {
    // Options stored for the variable are returned as they are, with their handler. Otherwise the
    // lookup falls back to local defaults, then the device manager's defaults, then a fresh
    // instance.
    SettingSynchronizationOptions so = this.settingSynchronizationOptions.get(variable);
    if (so != null)
    {
      return so;
    }

    so = this.defaultSynchronizationOptions.get(variable);

    if (so == null)
    {
      DeviceManager deviceManager = Server.getDeviceManager();
      so = deviceManager != null ? deviceManager.getSynchronizationOptions(variable) : null;
    }

    if (so == null)
    {
      so = new SettingSynchronizationOptions();
    }
    else
    {
      // Defaults are shared, so work on a copy: the mode and handler set below must not change the
      // stored default.
      so = so.clone();
    }

    // A registered custom handler forces the custom synchronization mode
    if (this.customSynchronizationHandlers.get(variable) != null)
    {
      so.setMode(100);
    }

    // Fallback options are never stored, so each call on this path builds and initializes a new
    // handler.
    initializeSynchronizationOptions(variable, so, true);

    return so;
  }

  public void setDefaultSynchronizationOptions(String variable, SettingSynchronizationOptions so)
  {
    setDefaultSynchronizationOptions(variable, false, so);
  }

  public void setDefaultSynchronizationOptions(String variable, boolean local, SettingSynchronizationOptions so)
  {
    if (local)
    {
      this.defaultSynchronizationOptions.put(variable, so);
    }
    else
    {
      Server.getDeviceManager().defineSynchronizationOptions(variable, so, false);
    }
  }

  private void initializeSynchronizationOptions(String variable, SettingSynchronizationOptions so, boolean check)
  {
    try
    {
      so.setSynchronizationHandler(createSynchronizationHandler(variable, so.getMode()));
      so.getSynchronizationHandler().initialize(this, variable, so, true);
    }
    catch (ContextException ex)
    {
      // This is wrapped as unchecked so that getSynchronizationOptions can stay free of a checked
      // throws clause.
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  public SynchronizationHandler createSynchronizationHandler(String variable, int syncMode)
  {
    switch (syncMode)
    {
    case 0:
      return new NormalSynchronizationHandler();
    case 3:
      return new MasterValueSynchronizationHandler();
    case 5:
      return new ReadOnlySynchronizationHandler();
    case 2:
      return new DirectSynchronizationHandler();
    case 4:
      return new IgnoreModtimeSynchronizationHandler();
    case 1:
      return new DisabledSynchronizationHandler();
    case 100:
      SynchronizationHandler sh = this.customSynchronizationHandlers.get(variable);

      // Mode 100 with no registered custom handler behaves as mode 0.
      return sh != null ? sh : new NormalSynchronizationHandler();
    case 6:
      return new DirectWriteSynchronizationHandler();
    }

    // Any mode not listed here is rejected rather than mapped to a default.
    throw new IllegalArgumentException("Unknown synchronization mode: " + syncMode);
  }

  @Override
  public DeviceSettingStatus getSettingStatus(String variable)
  {
    // A status is created on the first lookup and kept, so later lookups return the same instance.
    DeviceSettingStatus ss = this.settingStatuses.get(variable);
    if (ss == null)
    {
      ss = new DeviceSettingStatus();
      this.settingStatuses.put(variable, ss);
    }
    return ss;
  }

  private synchronized DataTable getSettingStatusesTable() throws ContextException, DataTableException
  {
    DataTable table = new SimpleDataTable(DeviceSettingStatus.FORMAT);
    for (Map.Entry<String, DeviceSettingStatus> entry : this.settingStatuses.entrySet())
    {
      DataRecord rec = table.addRecord();
      rec.addString(entry.getKey());
      rec.addDate(entry.getValue().getTime());
      rec.addLong(entry.getValue().getDuration());
      rec.addBoolean(entry.getValue().isUpdated());
      rec.addInt(entry.getValue().getDirection());
      rec.addString(entry.getValue().getError());
    }
    return table;
  }

  private void clearSettingStatuses()
    throws ContextException
  {
    this.settingStatuses.clear();

    persistSettingStatuses();
  }

  private void persistSettingStatuses() throws ContextException
  {
    // Setting statuses are written only when the cache setting is 0. Otherwise they stay in memory
    // only.
    if (getGenericProperties().getCache() == 0)
    {
      setVariable("settingStatuses", ((ServerContextManager)getContextManager()).getCallerController(), getSettingStatusesTable());
    }
  }

  @Override
  protected void persistVariableStatuses(DataTable statuses) throws ContextException
  {
    if (getGenericProperties().getCache() == 0)
      super.persistVariableStatuses(statuses);
  }

  public void setVsettingSyncOptions(VariableDefinition def, CallerController caller, RequestController request, DataTable value)
    throws ContextException
  {
    // The order matters. Options and handlers are built first, then the table is stored, then
    // periodic tasks are rescheduled with the new periods.
    updateSynchronizationOptions(value, true);

    executeDefaultSetter(def, caller, value);

    updateCustomSyncTasks();
  }

  public void setSynchronizationOptions(Map<String, SettingSynchronizationOptions> options)
    throws ContextException
  {
    // An empty map returns at once, without reading or rewriting the stored table.
    if (options.size() == 0)
    {
      return;
    }

    DataTable currentOptions = getVariable("settingSyncOptions", ((ServerContextManager)getContextManager()).getCallerController());
    DataTable newOptions = new SimpleDataTable(SettingSynchronizationOptionsFormat.FORMAT);

    for (Map.Entry<String, SettingSynchronizationOptions> entry : options.entrySet())
    {
      // The variable name also serves as the record's description.
      newOptions.addRecord(DeviceHelper.convertSyncOptionsToRecord(entry.getKey(), entry.getKey(), entry.getValue()));
    }

    // The new records are copied onto the current table, and that table is written back.
    DataTableReplication.copy(newOptions, currentOptions);

    setVariable("settingSyncOptions", ((ServerContextManager)getContextManager()).getCallerController(), currentOptions);
  }

  public DataTable callFsynchronize(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
    throws ContextException
  {
    // A named variable is synchronized only if it is defined, and unknown names are ignored. A
    // missing name synchronizes everything.
    String variable = parameters.rec().getString("variable");
    if (variable != null)
    {
      if (getVariableDefinition(variable) != null)
      {
        requestSynchronization(variable);
      }

    }
    else
      requestSynchronization(true);
    return null;
  }

  public DataTable callFreset(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
    throws ContextException
  {
    // Synchronization is stopped first so that no sync runs while values and statuses are cleared.
    // It is restarted at the end with zero delay.
    stopSynchronizationManager();

    disconnect();
    requestReconnection();
    requestAssetsUpdate();

    for (VariableDefinition vd : getRemoteVariables())
    {
      removeVariableValue(vd.getName());
    }

    clearVariableStatuses();
    clearSettingStatuses();

    updateGlobalSyncStatus(null);

    startSynchronizationManager(getGenericProperties().getSyncPeriod(), 0L);
    return null;
  }

  private void reinitializeGenericProperties() throws ContextException {
    this.genericProperties = fetchGeneralProperties();

    // The controller is replaced only when none exists or the device type changed. With no device
    // manager, it stays null.
    if ((this.controller == null) || (!Util.equals(this.genericProperties.getType(), this.controller.getType())))
    {
      if (this.controller != null)
      {
        this.controller.stop();
        this.controller.uninstall();
      }
      try
      {
        DeviceManager deviceManager = Server.getDeviceManager();
        if (deviceManager != null)
        {
          this.controller = deviceManager.createController(this.genericProperties.getType());
          this.controller.install(this);
          this.controller.start();
        }
      }
      catch (Exception ex)
      {
        // After a failed install no controller is left attached, and the change is reported as a
        // ContextException.
        this.controller = null;
        throw new ContextException(Lsres.get().getString("devErrChangingType") + ex.getMessage(), ex);
      }
    }

    // A suspended device is disconnected. A disconnect failure is only logged and does not stop
    // reinitialization.
    if (this.genericProperties.isSuspend())
    {
      try
      {
        getDriver().disconnect();
      }
      catch (DeviceException ex)
      {
        Log.DEVICE.error("Error while disconnecting from suspended device", ex);
      }
    }

    for (VariableDefinition vd : getRemoteVariables())
    {
      // Remote values are persisted only when the cache setting is 0.
      vd.setPersistent(this.genericProperties.getCache() == 0);
    }

    setSynchronizationPeriod(this.genericProperties.getSyncPeriod());
    getVariableDefinition("location").setChangeEventsExpirationPeriod(this.genericProperties.getLocationStoragePeriod());

    updateDescription();
    updateGlobalOnlineStatus();
  }

  private void updateSynchronizationOptions(DataTable data, boolean check) throws ContextException {
    if (data == null)
    {
      // With no table given, the stored options are read through the default getter.
      data = executeDefaultGetter("settingSyncOptions", ((ServerContextManager)getContextManager()).getCallerController());
    }

    Map<String, SettingSynchronizationOptions> newSyncOptions = new HashMap<>();

    for (DataRecord rec : data)
    {
      String variable = rec.getString("name");

      SettingSynchronizationOptions so = (SettingSynchronizationOptions)DataTableConversion.beanFromRecord(rec, 
        SettingSynchronizationOptions.class, SettingSynchronizationOptionsFormat.FORMAT, true);

      // Each handler is initialized before the map is swapped, so a failure leaves the current
      // options in place.
      initializeSynchronizationOptions(variable, so, check);

      newSyncOptions.put(variable, so);
    }

    // Switch the live map before deinitializing the old handlers, so lookups from this point see
    // only handlers that were already initialized above.
    Map<String, SettingSynchronizationOptions> oldSyncOptions = this.settingSynchronizationOptions;

    this.settingSynchronizationOptions = newSyncOptions;

    for (SettingSynchronizationOptions so : oldSyncOptions.values())
    {
      so.getSynchronizationHandler().deinitialize();
    }

    // Clear only after every old handler is deinitialized.
    oldSyncOptions.clear();

    for (VariableDefinition vd : getRemoteVariables())
    {
      // Update-event policy and sync status depend on the options, so both are re-evaluated for
      // every remote variable.
      setUpdateEventsGenerationPolicy(getVariableDefinition(vd.getName(), ((ServerContextManager)getContextManager()).getCallerController()));
      
      updateVariableSyncStatus(vd.getName(), false);
    }

    saveVariableStatuses();
  }

  private void loadSettingStatuses() throws ContextException
  {
    DataTable statuses = getVariable("settingStatuses", ((ServerContextManager)getContextManager()).getCallerController());
    for (DataRecord rec : statuses)
    {
      String name = rec.getString("name");

      DeviceSettingStatus status = new DeviceSettingStatus();
      status.setTime(rec.getDate("time"));
      status.setDuration(rec.getLong("duration"));
      status.setUpdated(rec.getBoolean("updated"));
      status.setDirection(rec.getInt("direction"));
      status.setError(rec.getString("error"));

      this.settingStatuses.put(name, status);
    }
  }

  private void updateCustomSyncTasks()
    throws ContextException
  {
    for (VariableDefinition vd : getRemoteVariables())
    {
      updateCustomSyncTask(vd);
    }
  }

  private void updateCustomSyncTask(VariableDefinition vd)
    throws ContextException
  {
    // This is a no-op while the context is not started or has no synchronization manager.
    if (!canUseSynchronizationManager())
    {
      return;
    }

    if (vd == null)
    {
      return;
    }

    SettingSynchronizationOptions syncOptions = getSynchronizationOptions(vd.getName());

    getSynchronizationManager().updatePeriodicSyncTask(vd.getName(), new SynchronizationParameters(vd.getName()), syncOptions.getSyncPeriod());

    // Statistics are saved only when the sync period recorded for the variable actually changed.
    if (getContextStatistics().updateSyncPeriodFor(vd.getName(), this))
    {
      saveStatistics();
    }
  }

  private boolean canUseSynchronizationManager()
  {
    if (!isStarted())
    {
      return false;
    }

    if (getSynchronizationManager() != null)
    {
      return true;
    }

    Log.DEVICE_SYNCHRONIZATION.debug("No synchronization manager in " + getPath() + ", context stopped?");
    return false;
  }

  public void setDeviceType(String type)
    throws ContextException
  {
    // The type is validated before it is written to the cache variable.
    if (!ContextUtils.isValidContextType(type))
    {
      throw new ContextException("Illegal context type: " + type);
    }

    setVariableField("cache", "type", type, ((ServerContextManager)getContextManager()).getCallerController());
  }

  protected String getStatusComment()
  {
    // If either code is missing from its map, the text contains "null" for that part.
    return CONNECTION_STATUS_COMMENTS.get(Integer.valueOf(this.connectionStatus)) + ", " + SYNC_STATUS_COMMENTS.get(Integer.valueOf(this.syncStatus));
  }

  public void updateDeviceSettingsCache(List<VariableDefinition> definitions, boolean partial) throws ContextException
  {
    DataTable defs = new SimpleDataTable(VARIABLE_DEFINITION_FORMAT);

    for (VariableDefinition vd : definitions)
    {
      // Null definitions are skipped.
      if (vd == null)
      {
        continue;
      }

      // A wrong group is only logged, and the setting is still cached.
      if (!"remote".equals(ContextUtils.getBaseGroup(vd.getGroup())))
      {
        Log.DEVICE.warn("Invalid device setting variable group of setting " + vd.toDetailedString() + ": " + vd.getGroup());
      }

      SettingSynchronizationOptions so = getSynchronizationOptions(vd.getName());

      // The cached definition is the handler's persistent form of the setting.
      VariableDefinition persistent = so.getSynchronizationHandler().getPersistentDefinition(vd);
      defs.addRecord(varDefToDataRecord(persistent));

      updateVariableSyncStatus(vd.getName(), false);
    }

    // A partial update leaves the stored variables cache untouched.
    if (!partial)
    {
      setVariable("variablesCache", ((ServerContextManager)getContextManager()).getCallerController(), defs);
    }

    // Global status is recomputed only when the definitions actually changed.
    if (updateVariableDefinitionsFromList(definitions, partial))
    {
      updateGlobalSyncStatus(null);
      updateStatus();
    }

    saveVariableStatuses();
  }
}
