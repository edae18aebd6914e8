package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.AccessSettingReinizializer;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.ServerDeviceController;
import com.renretec.aggregate.common.device.SynchronousRequestController;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.device.sync.SynchronizationResult;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.server.DeviceContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.device.sync.ServerSynchronizationHelper;
import com.renretec.linkserver.device.sync.Synchronizable;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultDeviceContext<C extends ServerContext, M extends ServerContextManager> extends EditableChildContext<C, M> implements Synchronizable<SynchronizationParameters>, DeviceContext<C, M>, DeviceContextConstants {

  public static final RequestController DEVICE_CONTROLLER_REQUEST;

  public static Map<Integer, String> CONNECTION_STATUS_COMMENTS;
  public static Map<Integer, String> SYNC_STATUS_COMMENTS;

//------------------------------------- Fields section -----------------------------------------------------------------

  private ServerDeviceController controller;
  private Long defaultSynchronizationPeriod = null;
  private String defaultStatusExpression = null;
  private String defaultColorExpression = null;
  private String defaultLatitudeExpression = null;
  private String defaultLongitudeExpression = null;
  private int defaultActiveEntities = 0;
  private int defaultCacheMode = 0;
  /**
   * 604800000 ms = 7 * 24 * 3600 * 1000, which is seven days.
   */
  private Long defaultEventStoragePeriod = 604800000L;
  protected int syncStatus = 50;
  private GenericProperties genericProperties;
  private List<DeviceAssetDefinition> assets;

  /**
   * Both maps reject null keys and values and can be accessed from several threads.
   */
  private Map<String, SettingSynchronizationOptions> settingSynchronizationOptions = new ConcurrentHashMap<String, SettingSynchronizationOptions>();
  private final Map<String, AccessSettingReinizializer> accessSettingReinitializers = new Hashtable<String, AccessSettingReinizializer>();
  private Evaluator evaluator;
  /**
   * ConcurrentHashMap rejects null values, so NO_TABLE stands in as the marker for a value that
   * came from the device controller.
   */
  private final Map<String, DataTable> deviceValuesCache = new ConcurrentHashMap<String, DataTable>();
  public static final DataTable NO_TABLE;
  private boolean reconnectionRequired;
  private String currentSyncStatusMessage;
  private Date lastSyncTime;
  private DeviceDriver driver;
  private PluginGroupVariableRegistry variablesRegistry;
  /**
   * This is volatile because disconnect() sets it to null while other threads may read it.
   */
  private volatile BlockingQueue<Callable<SynchronizationResult>> customSyncTasks = null;
  private long statVariableReads = 0;
  private long statVariableWrites = 0;
  private long statFunctionCalls = 0;
  private long statEvents = 0;

  private void addStatusVariable() {
    TableFormat statusFormat = new TableFormat(1, 1);
    statusFormat.addField(FieldFormat.create("<status><S><F=N><D=" + Cres.get().getString("status") + ">"));
    statusFormat.addField(FieldFormat.create("<color><C><F=N><D=" + Cres.get().getString("color") + ">"));
    FieldFormat ff = FieldFormat.create("<driver><S><F=N><D=" + Lsres.get().getString("devDeviceDriver") + ">");
    // The driver field offers every installed device plugin as a selection value.
    for (DeviceDriver dp : getPluginDirector().getDevicePlugins()) {
      ff.addSelectionValue(dp.getId(), dp.getDescription());
    }
    statusFormat.addField(ff);
    statusFormat.addField(FieldFormat.create("<syncTime><D><F=N><D=" + Lsres.get().getString("devLastSyncTime") + ">"));
    statusFormat.addField(FieldFormat.create("<driverStatus><S><F=N><D=" + Lsres.get().getString("devDriverStatus") + ">"));

    ff = FieldFormat.create("<connectionStatus><I><D=" + Lsres.get().getString("devConnectionStatus") + ">");
    for (Map.Entry<Integer, String> e : CONNECTION_STATUS_COMMENTS.entrySet()) {
      ff.addSelectionValue(e.getKey(), e.getValue());
    }
    statusFormat.addField(ff);

    ff = FieldFormat.create("<syncStatus><I><D=" + Lsres.get().getString("devSyncStatus") + ">");
    for (Map.Entry<Integer, String> e : SYNC_STATUS_COMMENTS.entrySet()) {
      ff.addSelectionValue(e.getKey(), e.getValue());
    }
    statusFormat.addField(ff);
    statusFormat.addField(FieldFormat.create("<syncDetails><S><D=" + Lsres.get().getString("devSyncDetails") + ">"));
    statusFormat.addField(FieldFormat.create("syncFillRate", 'F', Lsres.get().getString("devSyncFillRate")).setNullable(true));

    statusFormat.addField(FieldFormat.create("statVariableReads", 'L', Lsres.get().getString("devStatsVariableReads")).setGroup(Cres.get().getString("statistics")));
    statusFormat.addField(FieldFormat.create("statVariableWrites", 'L', Lsres.get().getString("devStatsVariableWrites")).setGroup(Cres.get().getString("statistics")));
    statusFormat.addField(FieldFormat.create("statFunctionCalls", 'L', Lsres.get().getString("devStatsFunctionCalls")).setGroup(Cres.get().getString("statistics")));
    statusFormat.addField(FieldFormat.create("statEvents", 'L', Lsres.get().getString("devStatsEvents")).setGroup(Cres.get().getString("statistics")));

    // The field names in this format must match those set in getVstatus.
    VariableDefinition vd = new VariableDefinition("status", statusFormat, true, false, Lsres.get().getString("devDeviceStatus"), "status");
    vd.setIconId("cm_status");
    addVariableDefinition(vd);
  }

  @Override
  public void start() {
    super.start();

    try {
      final GenericProperties genericProperties = getGenericProperties();
      long syncPeriod = genericProperties.getSyncPeriod();
      long firstSyncDelay = 0;

      if (!driver.runFullSynchronizationOnStartup()) {
        final Date lastSyncTime = getLastSyncTime();
        // When the driver skips a full sync on startup, the first run waits out the rest of the
        // period. For example, with a 300000 ms period and the last sync 100000 ms ago, the delay
        // is 200000 ms. An overdue sync clamps to 0, and no recorded sync time also gives 0.
        firstSyncDelay = (lastSyncTime != null ? Math.max(0, lastSyncTime.getTime() + syncPeriod - System.currentTimeMillis()) : 0);
      }

      startSynchronizationManager(syncPeriod, firstSyncDelay);

      // A synchronization request is issued only when the first scheduled run is deferred.
      if (firstSyncDelay > 0) {
        // Integer division, so a 1500 ms delay logs as 1 second.
        Log.DEVICE_SYNCHRONIZATION.debug("Delaying first synchronization of '" + this.toString() + "' for " + (firstSyncDelay / 1000) + " seconds");
        requestSynchronization(new SynchronizationParameters(true));
      }

      reinitializeGenericProperties();
      updateCustomSyncTasks();
    } catch (Exception ex) {
      Log.DEVICE.error("Error starting device context for " + getPath(), ex);
    }
  }

  public List<DeviceAssetDefinition> getAssets() {
    return assets;
  }

  private List<DeviceAssetDefinition> fetchAssets() throws DataTableException, ContextException {
    return DataTableConversion.beansFromTable(getVariable("assets", ((ServerContextManager)getContextManager()).getCallerController()), DeviceAssetDefinition.class, DeviceAssetDefinition.FORMAT, true);
  }

  private GenericProperties fetchGeneralProperties() throws ContextException {
    DataTable data = executeDefaultGetter("genericProperties", ((ServerContextManager)getContextManager()).getCallerController(), true, false);

    GenericProperties gp;

    if (data == null) {
      gp = new GenericProperties();
      // With no stored properties and no default, the period is 5 * 60 * 1000 = 300000 ms, which
      // is five minutes.
      gp.setSyncPeriod(defaultSynchronizationPeriod != null ? defaultSynchronizationPeriod : 5 * 60 * 1000);
      gp.setStatus(defaultStatusExpression);
      gp.setColor(defaultColorExpression);
      gp.setLatitude(defaultLatitudeExpression);
      gp.setLongitude(defaultLongitudeExpression);
      gp.setActiveEntities(defaultActiveEntities);
      gp.setCache(defaultCacheMode);
      gp.setEventStoragePeriod(defaultEventStoragePeriod);
    } else {
      gp = new GenericProperties(data.rec());
    }

    // The name is always taken from the context, overriding any stored value.
    gp.setName(getName());

    return gp;
  }

  @Override
  public void stop() {
    // Synchronization stops before the driver disconnects and the controller stops. State is
    // persisted after both.
    stopSynchronizationManager();

    disconnect();

    if (controller != null) {
      controller.stop();
    }

    try {
      saveVariableStatuses();
      persistSettingStatuses();
      persistLastSyncTime();
    } catch (ContextException ex) {
      // A persistence failure is rethrown unchecked, which skips super.stop().
      throw new IllegalStateException(ex);
    }

    super.stop();
  }

  @Override
  protected EventDefinition getChangeEventDefinition() {
    EventDefinition ed = super.getChangeEventDefinition();
    // Change events of device contexts prefer a per-context persistence table.
    ed.getPersistenceOptions().setPerContextTablePreferred(true);
    return ed;
  }

  public void updateDescription() {
    // The full description is used when generic properties are not loaded.
    setDescription(getGenericProperties() != null ? (getGenericProperties().isShowFullDeviceDescription() ? getFullDescription() : getShortDescription()) : getFullDescription());
  }

  public String getFullDescription() {
    String description = getShortDescription();
    String address = (getDriver() != null ? getDriver().getPrimaryAddress() : null);
    String typeDescription = null;

    // The controller's type name is shown only for controllers whose type is not "generic".
    if (controller != null && !controller.getType().equals("generic")) {
      typeDescription = controller.getTypeName();
    }

    String addOn = getDriver() != null ? getDriver().getDescription() : "";
    // Parts are joined by " / " only between non-empty pieces. The address is dropped when it
    // equals the short description. For example, "Pump", driver "Drv" and type "T" give "Pump (Drv
    // / T)".
    addOn = addOn + (typeDescription != null ? (addOn.length() > 0 ? " / " : "") + typeDescription : "");
    addOn = addOn + ((address != null && !Util.equals(address, description)) ? (addOn.length() > 0 ? " / " : "") + address : "");
    return description + ((addOn.length() > 0) ? " (" + addOn + ")" : "");
  }

  @Override
  public String getShortDescription() {
    GenericProperties gp = getGenericProperties();
    // An empty or missing description falls back to the context name.
    return (gp != null && gp.getDescription() != null && gp.getDescription().length() > 0 ? gp.getDescription() : getName());
  }

  @Override
  public String getType() {
    // The type comes from the cache variable's "type" field when that variable exists. A read
    // error is logged and the class-based type is used instead.
    String cachedType = null;
    if (getVariableDefinition("cache") != null) {
      try {
        cachedType = getVariable("cache", ((ServerContextManager)getContextManager()).getCallerController()).rec().getString("type");
      } catch (ContextException ex) {
        Log.DEVICE.error("Error getting cached device type", ex);
      }
    }
    if (cachedType != null) {
      return ContextUtils.createType(DeviceContext.class, cachedType);
    }
    return ContextUtils.getTypeForClass(DeviceContext.class);
  }

  public String getAddress() {
    return driver.getPrimaryAddress();
  }

  @Override
  public void destroy(boolean moving) {
    // The variable registry is cleaned even when the context is only being moved.
    if (variablesRegistry != null) {
      variablesRegistry.clean(getPath(), getRemoteVariables());
    }

    // Addresses are cleared and the controller uninstalled only on a real deletion. Uninstall
    // errors are logged so that destruction continues.
    if (!moving) {
      Server.getDeviceManager().updateAddresses(this, Collections.emptySet());

      if (controller != null) {
        try {
          controller.uninstall();
        } catch (Exception ex) {
          Log.DEVICE.warn("Error uninstalling device controller", ex);
        }
      }
    }

    super.destroy(moving);

    // Sync handlers are deinitialized after super.destroy, and only on a real deletion.
    if (!moving) {
      for (SettingSynchronizationOptions so : settingSynchronizationOptions.values()) {
        so.getSynchronizationHandler().deinitialize();
      }
    }

    getDriver().deviceDestroyed(moving);
  }

  private void disconnect() {
    try {
      DeviceDriver driver = getDriver();
      if (driver != null && driver.isUsesConnections()) {
        driver.disconnect();
      }
      // The queue is cleared before being dropped, so anyone still holding a reference to it sees
      // it empty.
      if (customSyncTasks != null) {
        customSyncTasks.clear();
      }
    } catch (Exception ex) {
      Log.DEVICE.warn("Error disconnecting from device: " + toDetailedString(), ex);
    } finally {
      // This runs in finally, so the queue is dropped even if the driver's disconnect throws.
      customSyncTasks = null;
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  protected DataTable getVariableImpl(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    // For a remote variable, a synchronous request first reads from the device and throws if that
    // read fails. The cached value is then returned, and only a null cache result falls through to
    // the stored value.
    if (def.getGroup() != null && ContextUtils.getBaseGroup(def.getGroup()).equals("remote")) {
      if (request != null && request instanceof SynchronousRequestController) {
        final SynchronizationResult res = ServerSynchronizationHelper.readSynchronously(this, def.getName(), caller, request);
        if (res != null && !res.isSuccessful()) {
          throw new ContextException(res.toString());
        }
      }

      final DataTable res = getSynchronizationOptions(def.getName()).getSynchronizationHandler().readFromCache(caller, request);

      if (res != null) {
        return res;
      }
    }

    final DataTable res = super.getVariableImpl(def, caller, request);

    return res;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected boolean setVariableImpl(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    // Access settings and remote variables get their own write paths. Every other group uses the
    // default setter.
    if (def.getGroup() != null) {
      if (ContextUtils.getBaseGroup(def.getGroup()).equals("access")) {
        return setAccessVariableImpl(def, caller, value);
      } else if (ContextUtils.getBaseGroup(def.getGroup()).equals("remote")) {
        return setDeviceVariableImpl(def, caller, request, value);
      }
    }
    return super.setVariableImpl(def, caller, request, value);
  }

  private boolean setAccessVariableImpl(VariableDefinition def, CallerController caller, DataTable value) throws ContextException, DataTableException {
    String newName = getNewDeviceName(def, value);
    // getNewDeviceName returns null when no rename is involved. A rename to an existing sibling
    // name is rejected before anything is written.
    if (newName != null && ((ServerContext) getParent()).getChild(newName, ((ServerContextManager)getContextManager()).getCallerController()) != null) {
      throw new ContextException(MessageFormat.format(Cres.get().getString("conChildExists"), newName, getPath()));
    }

    executeDefaultSetter(def, caller, value);

    // The driver is told about the change only after the new value is stored.
    driver.accessSettingUpdated(def.getName());

    boolean resynchronize = true;

    AccessSettingReinizializer reinitializer = accessSettingReinitializers.get(def.getName());

    // A registered reinitializer decides whether the change should trigger a resynchronization.
    // Without one, a resynchronization is always requested.
    if (reinitializer != null) {
      resynchronize = reinitializer.reinitialize(def, caller, value);
    }

    if (resynchronize) {
      // With no generic properties loaded, a setting change always reconnects and resynchronizes.
      if (getGenericProperties() == null || getGenericProperties().isStartSyncOnSettingChange()) {
        requestReconnection();
        requestSynchronization(true);
      }
    }

    return true;
  }

  private boolean setDeviceVariableImpl(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    // Compared by identity, so only the shared DEVICE_CONTROLLER_REQUEST instance counts as a
    // device-originated write.
    final boolean setByDeviceController = DEVICE_CONTROLLER_REQUEST == request;
    // True only when the stored entry is the NO_TABLE marker itself, compared by identity. That
    // marker is stored only when the device controller wrote the value.
    final boolean canBeCached = deviceValuesCache.containsKey(def.getName()) && deviceValuesCache.get(def.getName()) == NO_TABLE ? true : false;
    final boolean shouldBeCached = !setByDeviceController && driver.isUseDeviceSideValuesCache() && canBeCached;
    // The device-side value must be read before executeDefaultSetter below overwrites the stored
    // value.
    final DataTable deviceSideValue = shouldBeCached ? executeDefaultGetter(def.getName(), ((ServerContextManager)getContextManager()).getCallerController(), false, false) : null;

    final Date updateTime = new Date();

    // A caller-supplied timestamp is kept. The same updateTime is also recorded as the setting's
    // status time below.
    if (value.getTimestamp() == null) {
      value.setTimestamp(updateTime);
    }

    executeDefaultSetter(def, caller, value);

    getSettingStatus(def.getName()).setTime(updateTime);

    // A value that came from the device is marked with NO_TABLE and flagged as not updated, so no
    // write back to the device is pending.
    if (setByDeviceController) {
      deviceValuesCache.put(def.getName(), NO_TABLE);
      getSettingStatus(def.getName()).setUpdated(false);
    } else {
      final SettingSynchronizationOptions sso = getSynchronizationOptions(def.getName());

      // The filter runs after the value is already stored. Any exception here, including the
      // filter rejection, is rethrown with the evaluation-error message prefixed.
      try {
        Expression filter = sso.getFilterExpression();
        if (filter != null) {
          Evaluator evaluator = new Evaluator(getContextManager(), this, value, getCallerController());
          if (!evaluator.evaluateToBoolean(filter)) {
            throw new ContextException(Lsres.get().getString("devValueDoesnPassFilter"));
          }
        }
      } catch (Exception ex) {
        throw new ContextException(Lsres.get().getString("devErrEvaluatingFilterExpr") + ex.getMessage(), ex);
      }

      // The device-side value is cached only after the filter has accepted the new value.
      if (deviceSideValue != null) {
        deviceValuesCache.put(def.getName(), deviceSideValue);
      }

      // A synchronous write reports failure by throwing. Otherwise the value goes to the cache, is
      // flagged as updated and is synced later.
      if (request != null && request instanceof SynchronousRequestController) {
        final SynchronizationResult res = ServerSynchronizationHelper.writeSynchronously(this, def.getName(), caller, request, value);
        if (!res.isSuccessful()) {
          throw new ContextException(res.toString());
        }
      } else {
        sso.getSynchronizationHandler().writeToCache(caller, request, value);
        getSettingStatus(def.getName()).setUpdated(true);

        // Cache mode 0 means the variable's sync status is stored persistently.
        final boolean persistent = getGenericProperties().getCache() == 0 ? true : false;
        updateVariableSyncStatus(def.getName(), persistent);
        updateGlobalSyncStatus(def);
        requestSynchronization(def.getName());
      }
    }
    return true;
  }

  public void requestReconnection() {
    reconnectionRequired = true;
  }

  public void requestAssetsUpdate() {
    assets = null;
  }

  public DataTable getVstatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    DataRecord rec = new DataRecord(def.getFormat());
    rec.setValue("status", getCurrentStatus());
    rec.setValue("color", getCurrentColor());
    rec.setValue("driver", getDriver() != null ? getDriver().getId() : null);
    rec.setValue("syncTime", getLastSyncTime());
    rec.setValue("driverStatus", getDriver() != null ? getDriver().getStatus() : null);
    rec.setValue("connectionStatus", getConnectionStatus());
    rec.setValue("syncStatus", syncStatus);
    // When no message is set, a "no sync in progress" text is shown.
    rec.setValue("syncDetails", currentSyncStatusMessage != null ? currentSyncStatusMessage : Lsres.get().getString("devNoSyncInProgress"));
    rec.setValue("syncFillRate", getSyncFillRate());
    rec.setValue("statVariableReads", statVariableReads);
    rec.setValue("statVariableWrites", statVariableWrites);
    rec.setValue("statFunctionCalls", statFunctionCalls);
    rec.setValue("statEvents", statEvents);

    return rec.wrap();
  }

  public DataTable getVstatusExpressions(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    DataTable dataTable = new SimpleDataTable(def.getFormat());
    for (Expression each : getDriver().getStatusExpressions(caller)) {
      DataRecord record = dataTable.addRecord();
      record.addString(each.toString());
    }
    return dataTable;
  }

//--------------------------------------- Private methods --------------------------------------------------------------


  private Date getLastSyncTime() throws ContextException {
    // The in-memory time wins. Before any update, the time comes from the cache variable's
    // syncTime field.
    return lastSyncTime != null ? lastSyncTime : getVariable("cache", ((ServerContextManager)getContextManager()).getCallerController()).rec().getDate("syncTime");
  }


  private void updateLastSyncTime(Date time, boolean persist) throws ContextException {
    lastSyncTime = time;

    if (persist) {
      persistLastSyncTime();
    }
  }
}
