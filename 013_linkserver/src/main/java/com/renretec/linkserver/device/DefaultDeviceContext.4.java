package com.renretec.linkserver.device;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceSettingStatus;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.device.sync.SynchronizationResult;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.DeviceContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.Pair;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.device.sync.Synchronizable;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.statistics.ChannelDefinition;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

public class DefaultDeviceContext<C extends ServerContext, M extends ServerContextManager> extends EditableChildContext<C, M> implements Synchronizable<SynchronizationParameters>,
      DeviceContext<C, M>, DeviceContextConstants
{
  private static final VariableStatus VARIABLE_STATUS_SYNCHRONIZED_SERVER_TO_DEVICE = new VariableStatus("vs_sync_server_to_device", Lsres.get().getString("devSyncedServerToDev"));
  private static final VariableStatus VARIABLE_STATUS_SYNCHRONIZED_DEVICE_TO_SERVER = new VariableStatus("vs_sync_device_to_server", Lsres.get().getString("devSyncedDevToServer"));
  private static final VariableStatus VARIABLE_STATUS_WAITING = new VariableStatus("vs_sync_waiting", Lsres.get().getString("devWaitingSyncServerToDev"));
  
  /**
   * Device status is published as the sum connectionStatus + syncStatus. Connection values stay in
   * 0..3 and sync values are multiples of 10, so both can be read back from one number. For
   * example, online (1) with sync 80 gives 81. The initial 3 + 50 is the state before any
   * connection or sync result.
   */
  protected int connectionStatus = 3;
  protected int syncStatus = 50;

  /**
   * Hashtable rejects null keys and values, so a null handler or variable name throws here.
   */
  private final Map<String, SynchronizationHandler> customSynchronizationHandlers = new Hashtable<>();
  
  private Boolean online;
  private boolean reconnectionRequired;
  private SynchronizationParameters currentSyncParameters;
  private Integer currentSyncStatus;
  private String currentSyncStatusMessage, currentStatus;
  private boolean lastSyncFailed, dependencyFailed;
  
  /**
   * Null means no custom sync queue exists. The fill rate is then reported as null.
   */
  private volatile BlockingQueue<Callable<SynchronizationResult>> customSyncTasks = null;
  
  private SyncStatusProcessor syncStatusProcessor = new SyncStatusProcessor();

  public void updateDeviceOperationsCache(List<FunctionDefinition> definitions, boolean partial) throws ContextException {
    DataTable defs = new SimpleDataTable(FUNCTION_DEFINITION_FORMAT);
    
    for (FunctionDefinition def : definitions) {
      def.setPermissions(ServerPermissionChecker.getOperatorPermissions());
      def.setImplementation(deviceFunctionImplementation);
      def.setIconId("cm_remote");
      
      FunctionDefinition clone = def.clone();
      defs.addRecord(funcDefToDataRecord(clone));
    }
    
    // Partial updates leave the stored cache table untouched. Only a full update replaces it.
    if (!partial) {
      setVariable("functionsCache", getContextManager().getCallerController(), defs);
    }
    
    Map<String, Pair<FunctionDefinition, Boolean>> functions = new LinkedHashMap<>();
    
    for (FunctionDefinition def : definitions) {
      // For duplicate names the later definition replaces the earlier one in the map. The warning
      // names the group of the earlier one.
      if (functions.containsKey(def.getName())) {
        Log.DEVICE_SYNCHRONIZATION.warn("Function '" + def.getName() + "' of group '" + def.getGroup() + "' duplicates the same function of group '" + functions.get(def.getName()).getFirst().getGroup() + "'");
      }
      
      functions.put(def.getName(), new Pair<>(def, true));
    }
    
    ServerContextUtils.updateFunctionDefinitions(this, functions, "remote", partial);
  }
  
  public void updateDeviceEventsCache(List<EventDefinition> definitions, boolean partial) throws ContextException {
    DataTable defs = new SimpleDataTable(EVENT_DEFINITION_FORMAT);
    
    for (EventDefinition fd : definitions) {
      EventDefinition clone = fd.clone();
      defs.addRecord(evtDefToDataRecord(clone));
    }
    
    if (!partial) {
      setVariable("eventsCache", getContextManager().getCallerController(), defs);
    }
    
    processEvents(definitions);
    
    Map<String, EventDefinition> edefs = new LinkedHashMap<>();
    
    for (EventDefinition def : definitions) {
      edefs.put(def.getName(), def);
    }
    
    ServerContextUtils.updateEventDefinitions(this, edefs, "remote", partial);
  }

  @Override
  public void setCustomSynchronizationHandler(String variable, SynchronizationHandler handler, boolean forceCustomSyncMode) {
    // The handler is always remembered, but it is installed into the options only when the
    // variable is in custom mode (100).
    customSynchronizationHandlers.put(variable, handler);
    SettingSynchronizationOptions so = getSynchronizationOptions(variable);
    
    if (forceCustomSyncMode) {
      so.setMode(100);
    }
    
    if (so.getMode() == 100) {
      so.setSynchronizationHandler(handler);
      initializeSynchronizationOptions(variable, so, true);
    }
  }
  
  public void removeCustomSynchronizationHandler(String variable) {
    customSynchronizationHandlers.remove(variable);
    
    SettingSynchronizationOptions so = getSynchronizationOptions(variable);
    
    // Only a variable still in custom mode is reset to mode 0. Any other mode chosen since is left
    // alone.
    if (so.getMode() == 100) {
      so.setMode(0);
      initializeSynchronizationOptions(variable, so, true);
    }
  }
  
  private void setUpdateEventsGenerationPolicy(VariableDefinition vd) {
    SettingSynchronizationOptions options = getSynchronizationOptions(vd.getName());
    vd.setAllowUpdateEvents(true);
    vd.setChangeEventsExpirationPeriod(options.getUpdateHistoryStorageTime());
  }
  
  private void unhideSettingsCache(List<VariableDefinition> variables) throws ContextException {
    if (variables == null) {
      return;
    }
    
    for (VariableDefinition vd : variables) {
      SynchronizationHandler sh = getSynchronizationOptions(vd.getName()).getSynchronizationHandler();
      
      // Only variables already changed on the server are unhidden. The definition is removed and
      // re-added to apply the flag, with its status captured first and restored after.
      if (sh.getServerModificationTime() != null && vd.isHidden()) {
        VariableStatus ss = getVariableStatus(vd.getName());
        removeVariableDefinition(vd.getName());
        vd.setHidden(false);
        addVariableDefinition(vd);
        updateVariableStatus(vd.getName(), ss, false);
      }
    }
  }
  
  private boolean updateVariableDefinitionsFromDataTable(DataTable vars, boolean partial) throws ContextException {
    Map<String, VariableDefinition> definitionsMap = new LinkedHashMap<>();
    
    for (DataRecord rec : vars) {
      VariableDefinition vd = varDefFromDataRecord(rec);
      vd.setWritePermissions(ServerPermissionChecker.getOperatorPermissions());
      
      definitionsMap.put(vd.getName(), vd);
    }
    
    return updateVariableDefinitionsFromMap(definitionsMap, partial);
  }
  
  private boolean updateVariableDefinitionsFromMap(Map<String, VariableDefinition> definitionsMap, boolean partial) throws ContextException {
    for (VariableDefinition vd : definitionsMap.values()) {
      SynchronizationHandler sh = getSynchronizationOptions(vd.getName()).getSynchronizationHandler();
      
      // On a full update, variables never modified on the server start hidden until
      // unhideSettingsCache reveals them.
      if (sh.getServerModificationTime() == null && !partial) {
        vd.setHidden(true);
      }
    }
    
    for (VariableDefinition vd : definitionsMap.values()) {
      // Definitions are persistent only when the cache property equals 0.
      vd.setPersistent(getGenericProperties().getCache() == 0);
      setUpdateEventsGenerationPolicy(vd);
    }
    
    List<VariableDefinition> added = ServerContextUtils.updateVariableDefinitions(this, definitionsMap, "remote", partial);
    
    // True only when at least one new definition was added. A null result counts as none.
    return added != null && added.size() > 0;
  }

  private boolean updateVariableDefinitionsFromList(List<VariableDefinition> definitions, boolean partial) throws ContextException {
    Map<String, VariableDefinition> definitionsMap = new LinkedHashMap<>();
    
    for (VariableDefinition vd : definitions) {
      // Clones keep the hidden and persistent flags set later from touching the caller's
      // definitions.
      definitionsMap.put(vd.getName(), vd.clone());
    }
    
    return updateVariableDefinitionsFromMap(definitionsMap, partial);
  }

  private void updateFunctionDefinitionsFromDataTable(DataTable funcs, boolean partial) throws ContextException {
    Map<String, Pair<FunctionDefinition, Boolean>> defs = new LinkedHashMap<>();
    
    for (DataRecord rec : funcs) {
      FunctionDefinition def = funcDefFromDataRecord(rec);
      def.setPermissions(ServerPermissionChecker.getOperatorPermissions());
      def.setImplementation(deviceFunctionImplementation);
      def.setIconId("cm_remote");
      
      defs.put(def.getName(), new Pair<>(def, true));
    }
    
    ServerContextUtils.updateFunctionDefinitions(this, defs, "remote", partial);
  }

  private void updateEventDefinitionsFromDataTable(DataTable events, boolean partial) throws ContextException {
    List<EventDefinition> defs = new LinkedList<>();
    
    for (DataRecord rec : events) {
      EventDefinition ed = evtDefFromDataRecord(rec);
      
      defs.add(ed);
    }
    
    processEvents(defs);
    
    Map<String, EventDefinition> edefs = new LinkedHashMap<>();
    
    for (EventDefinition def : defs) {
      edefs.put(def.getName(), def);
    }
    
    ServerContextUtils.updateEventDefinitions(this, edefs, "remote", partial);
  }
  
  private void processEvents(List<EventDefinition> defs) {
    for (EventDefinition ed : defs) {
      ed.setExpirationPeriod(getGenericProperties().getEventStoragePeriod());
    }
  }
  
  public void updateVariableSyncStatus(String variable, boolean persistent) {
    try {
      VariableDefinition vd = getVariableDefinition(variable);
      SettingSynchronizationOptions syncOptions = getSynchronizationOptions(variable);
      
      SynchronizationHandler syncHandler = syncOptions.getSynchronizationHandler();
      
      DeviceSettingStatus status = getSettingStatus(variable);
      
      VariableStatus handlerProvidedStatus = syncHandler.getCustomStatus();
      
      VariableStatus driverProvidedStatus = null;
      
      try {
        driverProvidedStatus = getDriver().getCustomVariableStatus(variable);
      } catch (Exception ex) {
        Log.DEVICE.warn("Error getting driver-provided setting status for variable: " + variable, ex);
      }
      
      VariableStatus variableStatus;
      
      // Order sets precedence: a stored sync error beats a handler status, which beats a pending
      // server change on a writable variable. That beats a driver status, then the last sync
      // direction.
      if (status.getError() != null) {
        variableStatus = new VariableStatus("vs_sync_error", status.getError());
      } else if (handlerProvidedStatus != null) {
        variableStatus = handlerProvidedStatus;
      } else if (syncHandler.isUpdatedOnTheServer(null) && vd != null && vd.isWritable()) {
        variableStatus = VARIABLE_STATUS_WAITING;
      } else if (driverProvidedStatus != null) {
        variableStatus = driverProvidedStatus;
      } else if (status.getDirection() == 1) {
        variableStatus = VARIABLE_STATUS_SYNCHRONIZED_DEVICE_TO_SERVER;
      } else if (status.getDirection() == 2) {
        variableStatus = VARIABLE_STATUS_SYNCHRONIZED_SERVER_TO_DEVICE;
      } else {
        // A status with a null id clears the display. checkVariableStatus ignores it, so the
        // variable counts as neither ok, waiting nor error.
        variableStatus = new VariableStatus(null, null);
      }
      
      updateVariableStatus(variable, variableStatus, persistent);
    } catch (Exception ex) {
      Log.DEVICE.warn("Error updating variable sync status for: " + variable, ex);
    }
  }

  private void updateGlobalOnlineStatus() {
    // Suspension or a failed dependency overrides the real link state. While either holds, online
    // is ignored.
    if (getGenericProperties().isSuspend() || dependencyFailed) {
      setConnectionStatus(2);
    } else {
      if (online == null) {
        setConnectionStatus(3);
      } else {
        if (online) {
          setConnectionStatus(1);
        } else {
          setConnectionStatus(0);
        }
      }
    }
  }

  private void updateCurrentSyncStatus(Integer status, String message, SynchronizationParameters parameters) {
    currentSyncStatus = status;
    currentSyncStatusMessage = message;
    
    VariableDefinition vd = null;
    
    if (parameters != null) {
      Set<String> varName = parameters.getVariables();
      
      // Incremental recomputation is used only when exactly one variable is synced and it belongs
      // to the "remote" group. Every other case rescans all remote variables.
      if (varName != null && varName.size() == 1) {
        vd = getVariableDefinition((String) varName.toArray()[0]);
        
        if (vd != null && !Util.equals(ContextUtils.getBaseGroup(vd.getGroup()), "remote")) {
          vd = null;
        }
      }
    }
    
    updateGlobalSyncStatus(vd);
  }
  
  /**
   * Updates synchronization status of the device. Exceptions are logged and
   * not thrown.
   */
  public void updateGlobalSyncStatus(VariableDefinition vd) {
    try {
      // Checking whether extended status is enabled on the device or for the
      // current synchronization. If yes, reporting current synchronization status
      boolean globallyEnabled = getGenericProperties().isExtendedStatus();
      boolean currentlyEnabled = currentSyncParameters != null && currentSyncParameters.isShouldUseExtendedStatus();
      
      // Extended status reports the phase of the running sync: 0 maps to 70, 1 to 80 and 2 to 90.
      // This takes precedence over the failure flag and the per-variable scan.
      if ((globallyEnabled || currentlyEnabled) && currentSyncStatus != null) {
        switch (currentSyncStatus) {
          case 0:
            setSyncStatus(70);
            break;
          case 1:
            setSyncStatus(80);
            break;
          case 2:
            setSyncStatus(90);
            break;
          default:
            // This exception is caught below and only logged. Control then falls through to the
            // full or incremental recomputation.
            throw new ContextRuntimeException("Unknown current synchronization status: " + currentSyncStatus);
        }
        
        return;
      }
      
      // After a failed sync the device shows 40 and the per-variable scan is skipped.
      if (lastSyncFailed) {
        setSyncStatus(40);
        return;
      }
    } catch (Exception ex) {
      Log.DEVICE.warn("Error updating global sync status", ex);
    }
    
    if (vd == null) {
      updateGlobalSyncStatusFull();
    } else {
      updateGlobalSyncStatusIncremental(vd);
    }
  }
  
  public void updateGlobalSyncStatusFull() {
    SyncStatusProcessor ssp = new SyncStatusProcessor();
    
    try {
      List<VariableDefinition> vars = getRemoteVariables();
      
      // If every remote variable is hidden, the processor's initial status is published without
      // scanning.
      for (VariableDefinition vd : vars) {
        if (!vd.isHidden()) {
          ssp.setFound();
          break;
        }
      }
      
      if (!ssp.isFound()) {
        setSyncStatus(ssp.getStatus());
        return;
      }
      
      for (VariableDefinition vd : vars) {
        ssp = checkVariableStatus(vd, ssp);
      }
      
      setSyncStatus(ssp.getStatus());
    } catch (Exception ex) {
      Log.DEVICE.warn("Error updating global sync status", ex);
    } finally {
      // The processor is kept even if the scan failed. Later incremental updates build on whatever
      // state it reached.
      syncStatusProcessor = ssp;
    }
  }
  
  private SyncStatusProcessor checkVariableStatus(VariableDefinition vd, SyncStatusProcessor ssp) throws ContextException {
    String name = vd.getName();
    VariableStatus vs = getVariableStatus(name);
    
    if (vs != null) {
      String status = vs.getStatus();
      
      if (status != null) {
        // These literals must match the ids of VARIABLE_STATUS_WAITING and the error status built
        // in updateVariableSyncStatus.
        if (status.equals("vs_sync_waiting")) {
          ssp.setWaiting(name);
        } else if (status.equals("vs_sync_error")) {
          ssp.setError(name);
        } else {
          ssp.setOk(name);
        }
      }
    }
    
    return ssp;
  }
  
  private void updateGlobalSyncStatusIncremental(VariableDefinition vd) {
    // This reuses the processor left by the last full scan, so its result is only as complete as
    // that scan.
    SyncStatusProcessor ssp = syncStatusProcessor;
    
    try {
      int currentStatus = getSyncStatus();
      
      ssp = checkVariableStatus(vd, ssp);
      
      int newStatus = ssp.getStatus();
      
      if (newStatus != currentStatus) {
        setSyncStatus(newStatus);
      }
    } catch (Exception ex) {
      Log.DEVICE.warn("Error updating global sync status", ex);
    } finally {
      syncStatusProcessor = ssp;
    }
  }
  
  private void initializeStatistics() throws ContextException {
    // Statistics are not initialised for a suspended device. A failing channel is logged and the
    // rest continue.
    if (getGenericProperties().isSuspend()) {
      return;
    }
    
    for (ChannelDefinition cd : getContextStatistics().getChannels()) {
      try {
        DeviceSettingStatus dss = getSettingStatus(cd.getVariable());
        
        if (dss != null && getVariableDefinition(cd.getVariable()) != null) {
          updateStatistics(cd.getVariable(), getCallerController(), dss.getTime(), getVariable(cd.getVariable(), getCallerController()));
        }
        
      } catch (Exception ex) {
        Log.DEVICE.error("Error initializing statistics channel " + cd, ex);
      }
    }
  }
  
  private void setConnectionStatus(int connectionStatus) {
    int old = this.connectionStatus;
    this.connectionStatus = connectionStatus;
    
    // The combined status is re-published on every call. The update and info events fire only when
    // the value actually changed.
    updateStatus();
    
    if (old != this.connectionStatus) {
      EventHelper.fireUpdatedEvent(this, "status", getContextManager().getCallerController());
      // Any connection value other than 1 is reported as offline, including 2 (suspended) and 3
      // (unknown).
      if (connectionStatus == 1) {
        EventHelper.fireInfoEvent(this, 1, Lsres.get().getString("devDevIsOnline"));
      } else {
        EventHelper.fireInfoEvent(this, 1, Lsres.get().getString("devDevIsOffline"));
      }
    }
  }
  
  private void setSyncStatus(int syncStatus) {
    int old = this.syncStatus;
    this.syncStatus = syncStatus;
    
    updateStatus();
    
    if (syncStatus != old) {
      EventHelper.fireUpdatedEvent(this, "status", getContextManager().getCallerController());
    }
  }

  private Float getSyncFillRate() {
    if (customSyncTasks == null) {
      return null;
    } else {
      // Queue occupancy in percent: 25 tasks with a queue length of 100 gives 25.0. A queue length
      // of 0 yields Infinity, or NaN when the queue is empty, rather than an exception.
      return 100f * ((float) getCustomSyncTasks().size() / getGenericProperties().getSyncQueueLength());
    }
  }

  private void updateStatus() {
    // This sum only decodes if connectionStatus stays below 10 and every syncStatus is a multiple
    // of 10. Keep that in mind when adding new codes.
    setStatus(connectionStatus + syncStatus, getStatusComment());
  }

  private void processVariableSynchronizationError(String name, Exception ex) {
    String msg = MessageFormat.format(Lsres.get().getString("devErrSynchingValueOfItem"), name);
    // Falls back to toString() for exceptions without a message, so the event text is never
    // "null".
    String error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
    
    Log.DEVICE_SYNCHRONIZATION.info(msg, ex);
    EventHelper.fireInfoEvent(this, 4, msg + ": " + error);
    
    // Storing the error in the setting status makes updateVariableSyncStatus choose the
    // "vs_sync_error" branch, which outranks every other source.
    final DeviceSettingStatus ss = getSettingStatus(name);
    ss.setError(Lsres.get().getString("devSyncErr") + ": " + error);
    
    updateVariableSyncStatus(name, false);
  }

  private SynchronizationResult processSynchronizationError(Logger log, Throwable ex) {
    // Both flags are set before checking for interruption, so an interrupted run also counts as a
    // failed sync and forces a reconnect.
    lastSyncFailed = true;
    reconnectionRequired = true;
    
    // Checking whether synchronization has been interrupted
    if (ExceptionUtils.getRootCause(ex) instanceof InterruptedException) {
      log.debug("Interrupted during synchronization", ex);
      
      // An interruption is only logged at debug level. It fires no info event and leaves the
      // global sync status as it is.
      return new SynchronizationResult(50);
    } else {
      log.warn(Lsres.get().getString("devUnexpectedSyncError"), ex);
      EventHelper.fireInfoEvent(this, 4, Lsres.get().getString("devUnexpectedSyncError") + ": " + ex.getMessage());
      
      updateGlobalSyncStatus(null);
      return new SynchronizationResult(70, ex.getMessage() != null ? ex.getMessage() : ex.toString());
    }
  }
  
  public void requestSynchronization() {
    requestSynchronization(new SynchronizationParameters());
  }
  
  public void requestSynchronization(boolean useExtendedStatus) {
    SynchronizationParameters sp = new SynchronizationParameters(false, true, true, true);
    requestSynchronization(sp);
  }
  
  public void requestSynchronization(String setting) {
    requestSynchronization(new SynchronizationParameters(setting));
  }
  
  public void requestSynchronization(SynchronizationParameters parameters) {
    // Requests are silently dropped when the synchronization manager cannot be used.
    if (!canUseSynchronizationManager()) {
      return;
    }
    
    getSynchronizationManager().requestSynchronization(parameters);
  }
}
