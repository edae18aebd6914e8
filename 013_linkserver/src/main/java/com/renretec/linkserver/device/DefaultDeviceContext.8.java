package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.device.AccessSettingReinizializer;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.DeviceEntityDescriptor;
import com.renretec.aggregate.common.device.DeviceEntityDescriptorList;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.ServerDeviceController;
import com.renretec.aggregate.common.device.sync.AbstractValueReader;
import com.renretec.aggregate.common.device.sync.AbstractValueWriter;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.device.sync.SynchronizationResult;
import com.renretec.aggregate.common.device.sync.ValueReader;
import com.renretec.aggregate.common.device.sync.ValueWriter;
import com.renretec.aggregate.common.server.DeviceContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.device.sync.Synchronizable;
import com.renretec.linkserver.device.sync.SynchronizationManager;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.user.UserContext;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Context that represents one device and routes its variables, functions and events through a
 * single DeviceDriver. Device access is serialized by one reentrant lock, shared with the
 * synchronization code through getSynchronizationLock().
 */
public class DefaultDeviceContext<C extends ServerContext, M extends ServerContextManager> extends EditableChildContext<C, M> implements Synchronizable<SynchronizationParameters>, DeviceContext<C, M>, DeviceContextConstants
{
  private static final String DEVICE = Cres.get().getString("device");
  
  private final UserContext userContext;
  
  private ServerDeviceController controller;
  
  private Long defaultSynchronizationPeriod = null;
  
  private String defaultStatusExpression = null;
  
  private String defaultColorExpression = null;
  
  private String defaultLatitudeExpression = null;
  
  private String defaultLongitudeExpression = null;
  
  private int defaultActiveEntities = 0;
  
  private int defaultCacheMode = 0;
  
  /**
   * Default event storage period in milliseconds: 604800000 = 7 * 24 * 3600 * 1000, that is seven
   * days.
   */
  private Long defaultEventStoragePeriod = 604800000L;
  
  /** Flag that defines whether full synchronization is performed after (re)connection */
  private boolean fullSynchronizationOnConnect = false;
  
  protected int connectionStatus = 3;
  
  protected int syncStatus = 50;
  
  private GenericProperties genericProperties;
  
  private List<DeviceAssetDefinition> assets;
  
  private DeviceEntityDescriptorList managedVariables;
  
  private DeviceEntityDescriptorList managedFunctions;
  
  private DeviceEntityDescriptorList managedEvents;
  
  /**
   * Keyed by variable name; a second registration for the same name replaces the first. Hashtable
   * rejects null keys and values.
   */
  private final Map<String, AccessSettingReinizializer> accessSettingReinitializers = new Hashtable<String, AccessSettingReinizializer>();
  
  /** Reentrant lock held while accessing the device. */
  private final ReentrantLock synchronizationLock = new ReentrantLock();
  
  /** Manager of periodic synchronization tasks. */
  private SynchronizationManager synchronizationManager;
  
  /** Current device state flag. */
  private Boolean online;
  
  /** Device values stored in the internal device-handler cache. */
  private final Map<String, DataTable> deviceValuesCache = new ConcurrentHashMap<String, DataTable>();
  
  /** Reserved (technical) DataTable object that marks a cached value as not up to date. */
  public static final DataTable NO_TABLE;
  
  private DeviceDriver driver;
  
  /**
   * Created on first use by getCustomSyncTasks().
   */
  private volatile BlockingQueue<Callable<SynchronizationResult>> customSyncTasks = null;
  
  // Statistics
  
  private long statFunctionCalls = 0;
  
  /**
   * Shared by all device contexts, unlike statFunctionCalls, which counts calls on this device
   * only.
   */
  private static AtomicLong statTotalFunctionCalls;
  
  protected boolean usePredefinedQualityCodes = true;
  
  /**
   * Returns an already known definition without touching the device. Otherwise the driver is asked
   * under the synchronization lock, within timeoutMs. The result is null when the driver finds
   * nothing, and a found definition is added to the operations cache.
   */
  public FunctionDefinition discoverDeviceFunction(final String name, int timeoutMs, final Object helper) throws ContextException
  {
    FunctionDefinition existing = getFunctionDefinition(name);
    if (existing == null)
    {
      Callable<FunctionDefinition> task = new Callable<FunctionDefinition>()
      {
        @Override
        public FunctionDefinition call() throws Exception
        {
          FunctionDefinition fd = driver.discoverFunction(name, helper);
          if (fd == null)
          {
            return null;
          }
          updateDeviceOperationsCache(Collections.singletonList(fd), true);
          return fd;
        }
      };
      return executeInSyncLock(task, timeoutMs);
    }
    return existing;
  }
  
  /**
   * Same flow as discoverDeviceFunction, but for events, which go to the events cache.
   */
  public EventDefinition discoverDeviceEvent(final String name, int timeoutMs, final Object helper) throws ContextException
  {
    EventDefinition existing = getEventDefinition(name);
    if (existing == null)
    {
      Callable<EventDefinition> task = new Callable<EventDefinition>()
      {
        @Override
        public EventDefinition call() throws Exception
        {
          EventDefinition ed = driver.discoverEvent(name, helper);
          if (ed == null)
          {
            return null;
          }
          updateDeviceEventsCache(Collections.singletonList(ed), true);
          return ed;
        }
      };
      return executeInSyncLock(task, timeoutMs);
    }
    return existing;
  }
  
  public void setUsePredefinedQualityCodes(boolean value)
  {
    usePredefinedQualityCodes = value;
  }
  
  /**
   * Runs the task while holding the synchronization lock, waiting at most timeoutMs for it; a zero
   * or negative timeout does not wait at all. If the lock is not obtained in time, nothing runs
   * and a "device access not possible" ContextException is thrown. Every exception from the task,
   * including a ContextException, comes back wrapped in a new ContextException.
   */
  private <T> T executeInSyncLock(Callable<T> task, int timeoutMs) throws ContextException
  {
    try
    {
      if (getSynchronizationLock().tryLock(timeoutMs, TimeUnit.MILLISECONDS))
      {
        try
        {
          return task.call();
        }
        catch (Exception ex)
        {
          throw new ContextException(ex.getMessage(), ex);
        }
        finally
        {
          // Released in finally so a failing task never leaves the device locked for other
          // callers.
          getSynchronizationLock().unlock();
        }
      }
      else
      {
        throw new ContextException(Cres.get().getString("devAccessNotPossible"));
      }
    }
    catch (InterruptedException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  /**
   * After a successful write, the cached device value is replaced with NO_TABLE so the cache no
   * longer counts as current. If the driver throws, the cache entry is left as it was. The
   * previous cached value is passed to the driver only when the driver uses a device-side values
   * cache.
   */
  protected ValueWriter createDeviceWriter(final VariableDefinition vd)
  {
    return new AbstractValueWriter(DEVICE)
    {
      @Override
      public void write(DataTable value, CallerController callerController, RequestController requestController) throws ContextException, DeviceException, DisconnectionException
      {
        // A marker is stored rather than removing the entry, and the map is a ConcurrentHashMap,
        // which rejects null values.
        DataTable deviceValue = deviceValuesCache.get(vd.getName());
        // Write variable value through the driver
        getDriver().writeVariableValue(vd, callerController, value, driver.isUseDeviceSideValuesCache() ? deviceValue : null);
        // Mark this variable as not up to date in the device cache.
        deviceValuesCache.put(vd.getName(), NO_TABLE);
      }
    };
  }
  
  protected ValueReader createDeviceReader(final VariableDefinition vd)
  {
    return new AbstractValueReader(DEVICE)
    {
      @Override
      public DataTable read(CallerController callerController, RequestController requestController) throws ContextException, DeviceException, DisconnectionException
      {
        // Read variable value through the driver
        DataTable value = getDriver().readVariableValue(vd, callerController);
        // Immutable tables from the driver are cloned so the caller receives its own copy rather
        // than the driver's instance.
        if ((value != null) && value.isImmutable())
        {
          value = value.clone();
        }
        return value;
      }
    };
  }
  
  protected void startSynchronizationManager(long syncPeriod, long firstSyncDelay)
  {
    ensureSynchronizationManager();
    getSynchronizationManager().start(syncPeriod, firstSyncDelay);
  }
  
  protected void stopSynchronizationManager()
  {
    // The manager is discarded, so the next start builds a new one through
    // ensureSynchronizationManager().
    if (synchronizationManager != null)
    {
      synchronizationManager.stop();
      synchronizationManager = null;
    }
  }
  
  private void ensureSynchronizationManager()
  {
    if (getSynchronizationManager() == null)
    {
      synchronizationManager = new SynchronizationManager(getPath(), this);
    }
  }
  
  public int getConnectionStatus()
  {
    return connectionStatus;
  }
  
  public int getSyncStatus()
  {
    return syncStatus;
  }
  
  protected SynchronizationManager getSynchronizationManager()
  {
    return synchronizationManager;
  }
  
  public GenericProperties getGenericProperties()
  {
    return genericProperties;
  }
  
  @Override
  public UserContext getUserContext()
  {
    return userContext;
  }
  
  public CallerController getCallerController()
  {
    // Falls back to the context manager's caller controller when this device has no owning user
    // context.
    return getUserContext() != null ? getUserContext().getCallerController() : ((ServerContextManager) getContextManager()).getCallerController();
  }
  
  public ServerDeviceController getController()
  {
    return controller;
  }
  
  /**
   * The driver can be set only once. A second call throws even when it passes the same driver.
   */
  public void setDriver(DeviceDriver driver)
  {
    if (this.driver != null)
    {
      throw new IllegalStateException("Device driver already set");
    }
    this.driver = driver;
  }
  
  @Override
  public DeviceDriver getDriver()
  {
    return driver;
  }
  
  @Override
  public String getPluginId()
  {
    // Requires the driver to be set.
    return getDriver().getId();
  }
  
  protected String getDefaultStatusExpression()
  {
    return defaultStatusExpression;
  }
  
  public void setDefaultStatusExpression(String defaultStatusExpression)
  {
    this.defaultStatusExpression = defaultStatusExpression;
  }
  
  public String getDefaultColorExpression()
  {
    return defaultColorExpression;
  }
  
  public void setDefaultColorExpression(String defaultColorExpression)
  {
    this.defaultColorExpression = defaultColorExpression;
  }
  
  protected String getDefaultLatitudeExpression()
  {
    return defaultLatitudeExpression;
  }
  
  public void setDefaultLatitudeExpression(String defaultLatitudeExpression)
  {
    this.defaultLatitudeExpression = defaultLatitudeExpression;
  }
  
  protected String getDefaultLongitudeExpression()
  {
    return defaultLongitudeExpression;
  }
  
  public void setDefaultLongitudeExpression(String defaultLongitudeExpression)
  {
    this.defaultLongitudeExpression = defaultLongitudeExpression;
  }
  
  public int getDefaultActiveEntities()
  {
    return defaultActiveEntities;
  }
  
  public void setDefaultActiveEntities(int defaultActiveEntities)
  {
    this.defaultActiveEntities = defaultActiveEntities;
  }
  
  public int getDefaultCacheMode()
  {
    return defaultCacheMode;
  }
  
  public void setDefaultCacheMode(int defaultCacheMode)
  {
    this.defaultCacheMode = defaultCacheMode;
  }
  
  public long getDefaultEventStoragePeriod()
  {
    return defaultEventStoragePeriod;
  }
  
  public void setDefaultEventStoragePeriod(long defaultEventStoragePeriod)
  {
    this.defaultEventStoragePeriod = defaultEventStoragePeriod;
  }
  
  public String getDescription(boolean useFullNames)
  {
    return useFullNames ? getFullDescription() : getShortDescription();
  }
  
  public void setDefaultSynchronizationPeriod(long defaultSynchronizationPeriod)
  {
    this.defaultSynchronizationPeriod = defaultSynchronizationPeriod;
  }
  
  /**
   * Requires a started synchronization manager. Statistics are saved only when the update reports
   * a change.
   */
  protected void setSynchronizationPeriod(long syncPeriod) throws ContextException
  {
    getSynchronizationManager().setMainSynchronizationPeriod(syncPeriod);
    if (getContextStatistics().updateSyncPeriodFor(null, this))
    {
      saveStatistics();
    }
  }
  
  @Override
  public ReentrantLock getSynchronizationLock()
  {
    return synchronizationLock;
  }
  
  public void setAccessSettingReinitializer(String variable, AccessSettingReinizializer reinitializer)
  {
    accessSettingReinitializers.put(variable, reinitializer);
  }
  
  DataTable convertAssetsToDataTable(List<DeviceAssetDefinition> assets) throws DataTableException
  {
    return DataTableConversion.beansToTable(assets, DeviceAssetDefinition.FORMAT, true);
  }
  
  @Override
  public boolean isOnline()
  {
    // An online flag that was never set counts as offline.
    return online != null ? online.booleanValue() : false;
  }
  
  public void setOnline(boolean online)
  {
    Boolean previous = this.online;
    this.online = online;
    // Global online status is recomputed only on a change. The first call always counts as one,
    // because the previous value is null.
    if (!Util.equals(previous, online))
    {
      updateGlobalOnlineStatus();
    }
  }
  
  public void setFullSynchronizationOnConnect(boolean fullSynchronizationOnConnect)
  {
    this.fullSynchronizationOnConnect = fullSynchronizationOnConnect;
  }
  
  public boolean isFullSynchronizationOnConnect()
  {
    return fullSynchronizationOnConnect;
  }
  
  /**
   * Notifies the driver after moving.
   */

  @Override
  public void move(C newParent, String newName) throws ContextException
  {
    // The driver is notified only after the move succeeds; if super.move throws, the driver is not
    // told.
    super.move(newParent, newName);
    getDriver().deviceMoved(newParent, newName);
  }
  
  /**
   * Notifies the device manager of the path change.
   */

  @Override
  protected void moveInternal(String oldPath, String oldName, String newPath, String newName) throws ContextException
  {
    super.moveInternal(oldPath, oldName, newPath, newName);
    
    Server.getDeviceManager().contextRenamed(oldPath, newPath);
  }
  
  private String getNewDeviceName(VariableDefinition def, DataTable value)
  {
    String oldName = getName();
    // A new name is taken only from the genericProperties variable, and only when its first record
    // has a name field.
    String newName = def.getName().equals("genericProperties") && value.rec().getFormat().hasField("name") ? value.rec().getString("name") : null;
    
    // Counts as a rename only when both names are non-empty and differ.
    boolean renaming = oldName != null && oldName.length() > 0 && newName != null && newName.length() > 0 && !Util.equals(oldName, newName);
    
    return renaming ? newName : null;
  }
  
  @Override
  protected void finishMakeCopy(String newName, String newDescription) throws ContextException
  {
    setVariableField("genericProperties", "description", newDescription, getCallerController());
  }
  
  private void updateAddresses() throws ContextException
  {
    DeviceManager deviceManager = Server.getDeviceManager();
    if (deviceManager != null)
    {
      // Skipped when no device manager is available.
      deviceManager.updateAddresses(this, getDriver().getAddresses());
    }
  }
  
  @Override
  public void eventAcknowledged(Event ev, Date date, String author, String comment) throws ContextException
  {
    EventDefinition ed = getEventDefinition(ev.getName());
    if (ed != null)
    {
      // Only events whose base group is "remote" are acknowledged on the device. Other events, and
      // names with no definition, are ignored here.
      if (Util.equals(ContextUtils.getBaseGroup(ed.getGroup()), "remote"))
      {
        try
        {
          getDriver().acklowledgeEvent(ev, date, author, comment);
        }
        catch (DeviceException ex)
        {
          throw new ContextException(ex.getMessage(), ex);
        }
      }
    }
  }
  
  public BlockingQueue<Callable<SynchronizationResult>> getCustomSyncTasks()
  {
    if (customSyncTasks == null)
    {
      // The capacity is read from genericProperties once, when the queue is created, so later
      // changes to the queue length do not resize it. genericProperties must already be set.
      customSyncTasks = new LinkedBlockingQueue<Callable<SynchronizationResult>>(genericProperties.getSyncQueueLength());
    }
    return customSyncTasks;
  }
  
  @Override
  public Date getLastVariableUpdateDate(String variableName)
  {
    return getSettingStatus(variableName).getTime();
  }
  
  private final AccessSettingReinizializer genericPropertiesReinitializer = new AccessSettingReinizializer()
  {
    @Override
    public boolean reinitialize(VariableDefinition def, CallerController caller, DataTable value) throws ContextException
    {
      // Update device name after renaming
      String newName = getNewDeviceName(def, value);
      // The move runs first so that the description and sync status are refreshed under the new
      // name. The local fields are reinitialized whether or not a rename happened.
      if (newName != null)
      {
        // Perform actual move (rename)
        move((C) getParent(), newName);
        // Update device descriptor string
        updateDescription();
        // Update sync indicator after the name has changed
        updateGlobalSyncStatus(null);
      }
      // Update some local fields
      reinitializeGenericProperties();
      return true;
    }
  };
  
  private final AccessSettingReinizializer assetsReinitializer = new AccessSettingReinizializer()
  {
    @Override
    public boolean reinitialize(VariableDefinition def, CallerController caller, DataTable value) throws DataTableException
    {
      // Each of these reinitializers replaces the whole cached list with one freshly converted
      // from the new table.
      assets = DataTableConversion.beansFromTable(value, DeviceAssetDefinition.class, DeviceAssetDefinition.FORMAT, true);
      return true;
    }
  };
  
  private final AccessSettingReinizializer managedVariablesReinitializer = new AccessSettingReinizializer()
  {
    @Override
    public boolean reinitialize(VariableDefinition def, CallerController caller, DataTable value) throws DataTableException
    {
      managedVariables = new DeviceEntityDescriptorList(DataTableConversion.beansFromTable(value, DeviceEntityDescriptor.class, DeviceEntityDescriptor.FORMAT, true));
      return true;
    }
  };
  
  private final AccessSettingReinizializer managedFunctionsReinitializer = new AccessSettingReinizializer()
  {
    @Override
    public boolean reinitialize(VariableDefinition def, CallerController caller, DataTable value) throws DataTableException
    {
      managedFunctions = new DeviceEntityDescriptorList(DataTableConversion.beansFromTable(value, DeviceEntityDescriptor.class, DeviceEntityDescriptor.FORMAT, true));
      return true;
    }
  };
  
  private final AccessSettingReinizializer managedEventsReinitializer = new AccessSettingReinizializer()
  {
    @Override
    public boolean reinitialize(VariableDefinition def, CallerController caller, DataTable value) throws DataTableException
    {
      managedEvents = new DeviceEntityDescriptorList(DataTableConversion.beansFromTable(value, DeviceEntityDescriptor.class, DeviceEntityDescriptor.FORMAT, true));
      return true;
    }
  };
  
  private final FunctionImplementation deviceFunctionImplementation = new FunctionImplementation()
  {
    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
    {
      
      try
      {
        // The license counter is checked and incremented before the driver is called. A call that
        // then fails still counts, and a refused license stops the call before it reaches the
        // device.
        getLicenseContextStatisticsRegistry().checkAndIncrementCountableUnitToSet(getPath(), "function_calls_per_day");
        
        DataTable output;
        try
        {
          output = getDriver().executeFunction(def, caller, parameters);
        }
        catch (DisconnectionException ex)
        {
          // On disconnection the device is marked offline, the driver is disconnected,
          // reconnection and a synchronization are requested, and the exception is rethrown. The
          // outer catch then wraps it like any other failure.
          EventHelper.fireInfoEvent(DefaultDeviceContext.this, 3, Lsres.get().getString("devDisconnectedWhileFunc") + ": " + ex.getMessage());
          if (Log.DEVICE.isDebugEnabled())
          {
            Log.DEVICE.debug(Lsres.get().getString("devDisconnectedWhileFunc") + " (" + def.toDetailedString() + ")", ex);
          }
          setOnline(false);
          driver.disconnect();
          requestReconnection();
          requestSynchronization(new SynchronizationParameters(true));
          throw ex;
        }
        
        // Fired only after the driver returns; a failed call produces no functionCalled event. The
        // caller must be non-null because its user name is read here.
        fireEvent("functionCalled", new Object[] { def.getName(), parameters, output, caller.getUsername() });
        
        statFunctionCalls++;
        statTotalFunctionCalls.incrementAndGet();

        return output;
      }
      catch (Exception ex)
      {
        // Every failure, including a ContextException, reaches the caller wrapped in a new
        // ContextException.
        throw new ContextException(ex.getMessage(), ex);
      }
    }
  };
  
}
