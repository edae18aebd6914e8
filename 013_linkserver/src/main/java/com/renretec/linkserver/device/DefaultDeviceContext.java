package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.KeyStroke;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.UncheckedCallerController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.device.AccessSettingReinizializer;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.DeviceEntityDescriptor;
import com.renretec.aggregate.common.device.DeviceEntityDescriptorList;
import com.renretec.aggregate.common.device.DeviceSettingStatus;
import com.renretec.aggregate.common.device.ServerDeviceController;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.device.sync.SynchronizationResult;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.DeviceContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.GisUtils;
import com.renretec.aggregate.common.util.Quality;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.device.sync.Synchronizable;
import com.renretec.linkserver.device.sync.SynchronizationManager;
import com.renretec.linkserver.security.SecurityDirector;
import com.renretec.linkserver.statistics.ContextStatistics;
import com.renretec.linkserver.user.UserContext;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class DefaultDeviceContext<C extends ServerContext, M extends ServerContextManager> extends EditableChildContext<C, M> implements Synchronizable<SynchronizationParameters>, DeviceContext<C, M>, DeviceContextConstants
{
  private static final String DEVICE = Cres.get().getString("device");
  private static final String DEV_READING_METADATA = Lsres.get().getString("devReadingMetadata");
  private static final String DEV_SYNCHRONIZING_SETTINGS = Lsres.get().getString("devSynchronizingSettings");
  
  private static final VariableStatus VARIABLE_STATUS_SYNCHRONIZED_SERVER_TO_DEVICE = new VariableStatus("vs_sync_server_to_device", Lsres.get().getString("devSyncedServerToDev"));
  private static final VariableStatus VARIABLE_STATUS_SYNCHRONIZED_DEVICE_TO_SERVER = new VariableStatus("vs_sync_device_to_server", Lsres.get().getString("devSyncedDevToServer"));
  private static final VariableStatus VARIABLE_STATUS_WAITING = new VariableStatus("vs_sync_waiting", Lsres.get().getString("devWaitingSyncServerToDev"));
  
  public static final int CUSTOM_SYNC_TASKS_DEFAULT_SIZE = 500000;
  
  public static final int DEFAULT_SETTINGS_DEFAULT_QUALITY = Quality.GOOD_NON_SPECIFIC;
  
  /**
   * 5 * 60 * 1000 = 300000 ms, i.e. five minutes.
   */
  public static final long DEFAULT_SYNCHRONIZATION_PERIOD = 5 * 60 * 1000;
  
  private static final int VERY_LOW_PERFORMANCE_THRESHOLD = 180000;
  private static final int LOW_PERFORMANCE_THRESHOLD = 30000;
  
  /**
   * Both controllers are unchecked and built the same way. They are separate objects, so anything
   * that tells them apart can only compare references.
   */
  public static final CallerController NORMAL_CALLER_CONTROLLER = new UncheckedCallerController();
  
  public static final CallerController SUPPRESSING_CALLER_CONTROLLER = new UncheckedCallerController();
  
  public static final RequestController DEVICE_CONTROLLER_REQUEST;
  
  public static Map<Integer, String> CONNECTION_STATUS_COMMENTS;
  public static Map<Integer, String> SYNC_STATUS_COMMENTS;
  
  private static final TableFormat VFT_STATUS_EXPRESSIONS;
  
  public static final String E_BACKDATED_CHANGE = "backdatedChange";
  public static final TableFormat EF_BACKDATED_CHANGE;
  public static final EventDefinition ED_BACKDATED_CHANGE;
  
  public static final String FIELD_NAME = "name";
  public static final String FIELD_DURATION = "duration";
  
  private static final TableFormat VFT_SETTINGS_STATUS;
  
  private static final TableFormat VFT_CACHE;
  
  private static TableFormat FIFT_SYNCHRONIZE;
  
  private static TableFormat EFT_FUNCTION_CALLED;
  
  protected static final EventDefinition ED_FUNCTION_CALLED;
  
  protected static final EventDefinition ED_SYNCHRONIZED;
  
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
   * 604800000 ms = 7 * 24 * 3600 * 1000, i.e. seven days.
   */
  private Long defaultEventStoragePeriod = 604800000L;
  private boolean fullSynchronizationOnConnect = false;
  
  /**
   * The colour expression set in setupMyself shows this starting value as grey, because it is
   * neither 1 (online) nor 0 (offline).
   */
  protected int connectionStatus = 3;
  protected int syncStatus = 50;
  
  private GenericProperties genericProperties;
  
  private List<DeviceAssetDefinition> assets;
  
  private DeviceEntityDescriptorList managedVariables;
  private DeviceEntityDescriptorList managedFunctions;
  private DeviceEntityDescriptorList managedEvents;
  
  /**
   * A LinkedHashMap keeps options in insertion order. Unlike the concurrent maps below, it is not
   * thread-safe.
   */
  private final Map<String, SettingSynchronizationOptions> defaultSynchronizationOptions = new LinkedHashMap<String, SettingSynchronizationOptions>();
  
  private final Map<String, DeviceSettingStatus> settingStatuses = new ConcurrentHashMap<String, DeviceSettingStatus>();
  
  private Map<String, SettingSynchronizationOptions> settingSynchronizationOptions = new ConcurrentHashMap<String, SettingSynchronizationOptions>();
  
  /**
   * Hashtable synchronizes each call. Compound check-then-put sequences still need outside
   * locking.
   */
  private final Map<String, SynchronizationHandler> customSynchronizationHandlers = new Hashtable<String, SynchronizationHandler>();
  
  private final Map<String, AccessSettingReinizializer> accessSettingReinitializers = new Hashtable<String, AccessSettingReinizializer>();
  
  private Evaluator evaluator;
  
  private final ReentrantLock synchronizationLock = new ReentrantLock();
  
  private SynchronizationManager synchronizationManager;
  
  private Boolean online;
  
  private final Map<String, DataTable> deviceValuesCache = new ConcurrentHashMap<String, DataTable>();
  
  public static final DataTable NO_TABLE;
  
  private boolean reconnectionRequired;
  
  private SynchronizationParameters currentSyncParameters;
  private Integer currentSyncStatus;
  private String currentSyncStatusMessage;
  private String currentStatus;
  private Color currentColor;
  private boolean lastSyncFailed;
  private boolean dependencyFailed;
  
  private Date lastSyncTime;
  
  private DeviceDriver driver;
  
  private PluginGroupVariableRegistry variablesRegistry;
  
  /**
   * Volatile, so a queue assigned by one thread is visible to others without holding a lock.
   */
  private volatile BlockingQueue<Callable<SynchronizationResult>> customSyncTasks = null;
  
  /**
   * These per-context counters are plain longs. The static totals below are AtomicLong because
   * every device context shares them.
   */
  private long statVariableReads = 0;
  private long statVariableWrites = 0;
  private long statFunctionCalls = 0;
  private long statEvents = 0;
  
  private static AtomicLong statTotalVariableReads;
  private static AtomicLong statTotalVariableWrites;
  private static AtomicLong statTotalFunctionCalls;
  private static AtomicLong statTotalEvents;
  
  private SyncStatusProcessor syncStatusProcessor = new SyncStatusProcessor();
  
  protected boolean usePredefinedQualityCodes = true;
  
  /**
   * The user context must be a UserContext, otherwise the cast throws ClassCastException.
   */
  public DefaultDeviceContext(DeviceDriver driver, Context userContext, String name)
  {
    super(name, true);
    this.userContext = (UserContext) userContext;
    this.driver = driver;
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    // The status variable is added before the parent's setup runs. The expressions below read
    // {status$connectionStatus} from it.
    addStatusVariable();
    
    super.setupMyself();
    
    SecurityDirector securityDirector = getPluginDirector().getSecurityDirector();
    
    // Fetched or created for this driver, using this context's security director.
    variablesRegistry = PluginGroupVariableRegistry.getOrCreate(driver, securityDirector);
    
    VariableDefinition vd = new VariableDefinition("cache", VFT_CACHE, true, true);
    vd.setHidden(true);
    addVariableDefinition(vd);
    
    // The driver runs after the hidden cache variable is defined, but before the generic device
    // variables, functions and actions are added.
    getDriver().setupDeviceContext(this);
    
    updateDescription();
    
    // In these status expressions 1 means online and 0 means offline.
    String isOnline = "{status$connectionStatus} == 1";
    String isOffline = "{status$connectionStatus} == 0";
    
    // Status 1 paints green and 0 paints red. Any other value paints grey, including the initial
    // connectionStatus of 3.
    String colorExpression = "{status$connectionStatus} == 1 ? color(0, 255, 0) : ({status$connectionStatus} == 0 ? color(255, 0, 0) : color(150, 150, 150))";
    
    setDefaultColorExpression(colorExpression);
    
    // Created after the default colour expression is set and bound to this context's caller
    // controller.
    evaluator = new Evaluator(getContextManager(), this, null, getCallerController());
    
    // Each access setting registers its reinitializer before its variable definition is added.
    setAccessSettingReinitializer("genericProperties", genericPropertiesReinitializer);
    vd = new VariableDefinition("genericProperties", GenericProperties.FORMAT, true, true, Lsres.get().getString("devGenericDeviceProps"), "access");
    vd.setIconId("var_properties");
    vd.setHelpId("ls_devices_generic_properties");
    vd.setHelp(Lsres.get().getString("devHelpGenericDeviceProps"));
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    // Read only after the variable definition exists, since the value is fetched through it.
    genericProperties = fetchGeneralProperties();
    
    vd = new VariableDefinition("settingsStatus", VFT_SETTINGS_STATUS, true, false, Lsres.get().getString("devSettingsSyncStatus"), "status");
    vd.setIconId("var_sync");
    addVariableDefinition(vd);
    
    String groupMetadata = ContextUtils.createGroup("access", Cres.get().getString("metadata"));
    
    setAccessSettingReinitializer("assets", assetsReinitializer);
    vd = new VariableDefinition("assets", DeviceAssetDefinition.FORMAT, true, true, Cres.get().getString("assets"), groupMetadata);
    vd.setIconId("st_groups");
    vd.setHelpId("ls_devices_assets");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    // Hidden unless the driver uses assets. This matches the conditional fetch further down.
    vd.setHidden(!getDriver().isUsesAssets());
    vd.setLocalCachingMode(0);
    addVariableDefinition(vd);
    
    setAccessSettingReinitializer("managedVariables", managedVariablesReinitializer);
    vd = new VariableDefinition("managedVariables", DeviceEntityDescriptor.FORMAT, true, true, Cres.get().getString("variables"), groupMetadata);
    vd.setIconId("es_variable");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setLocalCachingMode(0);
    addVariableDefinition(vd);
    
    setAccessSettingReinitializer("managedFunctions", managedFunctionsReinitializer);
    vd = new VariableDefinition("managedFunctions", DeviceEntityDescriptor.FORMAT, true, true, Cres.get().getString("functions"), groupMetadata);
    vd.setIconId("es_function");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setLocalCachingMode(0);
    addVariableDefinition(vd);
    
    setAccessSettingReinitializer("managedEvents", managedEventsReinitializer);
    vd = new VariableDefinition("managedEvents", DeviceEntityDescriptor.FORMAT, true, true, Cres.get().getString("events"), groupMetadata);
    vd.setIconId("es_event");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setLocalCachingMode(0);
    addVariableDefinition(vd);
    
    // When the driver does not use assets the variable stays hidden and this field stays null.
    if (getDriver().isUsesAssets())
      assets = fetchAssets();
    
    enableContextStatistics("access", ContextStatistics.VFT_CHANNEL_STATISTICS_PROPERTIES);
    
    enableGranulation(getCallerController(), "access");
    
    addVariableDefinition(new VariableDefinition("statusExpressions", VFT_STATUS_EXPRESSIONS, true, false, Lsres.get().getString("devStatusExpressions")));
    
    vd = new VariableDefinition("settingStatuses", DeviceSettingStatus.FORMAT, true, true);
    vd.setHidden(true);
    vd.setLocalCachingMode(0);
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("location", GisUtils.VFT_LOCATION, true, true, Cres.get().getString("location"), "status");
    vd.setIconId("var_location");
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("settingSyncOptions", SettingSynchronizationOptionsFormat.FORMAT, true, true, Lsres.get().getString("devDeviceSettingsSyncOptions"), "access");
    vd.setIconId("var_sync");
    vd.setHelp(Lsres.get().getString("devHelpDeviceSettingsSyncOptions"));
    vd.setHelpId("ls_devices_settings_sync_options");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setLocalCachingMode(0);
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("variablesCache", VARIABLE_DEFINITION_FORMAT, true, true, null);
    vd.setLocalCachingMode(0);
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("functionsCache", FUNCTION_DEFINITION_FORMAT, true, true, null);
    vd.setLocalCachingMode(0);
    addVariableDefinition(vd);
    
    vd = new VariableDefinition("eventsCache", EVENT_DEFINITION_FORMAT, true, true, null);
    vd.setLocalCachingMode(0);
    addVariableDefinition(vd);
    
    FunctionDefinition fd = new FunctionDefinition("synchronize", FIFT_SYNCHRONIZE, TableFormat.EMPTY_FORMAT, Lsres.get().getString("devSynchronize"), "system");
    fd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
    addFunctionDefinition(fd);
    
    fd = new FunctionDefinition("reset", TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("devResetDeviceDriver"), "system");
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addFunctionDefinition(fd);
    
    addEventDefinition(ED_SYNCHRONIZED);
    addEventDefinition(ED_FUNCTION_CALLED);
    
    ServerActionDefinition dashboards = new ServerActionDefinition("manage", Lsres.get().getString("devManageDevice"), ManageDeviceAction.class);
    dashboards.setIconId("st_dashboard");
    dashboards.setDefault(true);
    addActionDefinition(dashboards);
    
    EditPropertiesAction confOp = new EditPropertiesAction("configure", Lsres.get().getString("devDeviceConfig"), Lsres.get().getString("devConfigureDevice"), this, "remote");
    confOp.setIconId("cm_properties");
    confOp.setSingleWindowMode(false);
    confOp.setDynamic(true);
    confOp.setUseDockableFrame(true);
    confOp.setNoPropertiesMessage(Lsres.get().getString("devNotSynchronized"));
    // F2 with no modifier keys opens the configuration editor.
    confOp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
    addActionDefinition(confOp);
    
    EditPropertiesAction accessPropertiesAction = new EditPropertiesAction("setup", Lsres.get().getString("devDeviceProperties"), Lsres.get().getString("devEditDeviceProperties"), this, "access");
    accessPropertiesAction.setIconId("cm_device_properties");
    accessPropertiesAction.setIndex(100);
    accessPropertiesAction.setPermissions(ServerPermissionChecker.getManagerPermissions());
    
    addActionDefinition(accessPropertiesAction);
    
    // The last argument must match the name of the "synchronize" function defined above.
    CallFunctionAction sync = new CallFunctionAction("synchronize", Lsres.get().getString("devSynchronize"), this, "synchronize");
    sync.setIconId("cm_sync");
    sync.setPermissions(ServerPermissionChecker.getOperatorPermissions());
    addActionDefinition(sync);
    
    // Calls the "reset" function defined above. Both require manager permissions.
    CallFunctionAction reset = new CallFunctionAction("reset", Lsres.get().getString("devResetDeviceDriver"), this, "reset");
    reset.setPermissions(ServerPermissionChecker.getManagerPermissions());
    reset.setIconId("cm_restart");
    addActionDefinition(reset);
    
    addDeleteAction();
    
    addReplicateAction(false, getType());
    
    // Hidden, so it does not appear in menus but can still be invoked with manager permissions.
    ServerActionDefinition ac = new ServerActionDefinition("editVariableSyncOptions", EditVariableSyncOptionsAction.class);
    ac.setHidden(true);
    ac.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(ac);
    
    enableStatus();
    enableVariableStatuses(true);
    
    // Order matters here. Setting statuses and the synchronization manager must exist before the
    // sync options are updated, and all three come before managed entities and cached definitions
    // are read back.
    loadSettingStatuses();
    
    ensureSynchronizationManager();
    
    updateSynchronizationOptions(null, false);
    
    managedVariables = getManagedEntities("managedVariables");
    managedFunctions = getManagedEntities("managedFunctions");
    managedEvents = getManagedEntities("managedEvents");
    
    // Definitions cached in a previous run are restored from the stored tables, so the device
    // exposes its variables, functions and events before any new synchronization.
    updateVariableDefinitionsFromDataTable(getVariable("variablesCache", getContextManager().getCallerController()), false);
    updateFunctionDefinitionsFromDataTable(getVariable("functionsCache", getContextManager().getCallerController()), false);
    updateEventDefinitionsFromDataTable(getVariable("eventsCache", getContextManager().getCallerController()), false);
    
    // The global sync status is computed only after the cached definitions are restored, so it
    // sees the full set of settings.
    updateGlobalSyncStatus(null);
    
    initializeStatistics();
    updateAddresses();
    
    setIconId("st_device");
    addHelpAction("ls_devices");
    
    // The backdated change event is registered last, after all other definitions.
    addEventDefinition(ED_BACKDATED_CHANGE);
  }
  
  /**
   * Reads the stored table through the default getter and converts each row into a
   * DeviceEntityDescriptor. An empty table yields an empty list.
   */
  private DeviceEntityDescriptorList getManagedEntities(String storageVariable) throws ContextException, DataTableException
  {
    DataTable mdefs = executeDefaultGetter(storageVariable, getContextManager().getCallerController());
    List<DeviceEntityDescriptor> mdescrs = DataTableConversion.beansFromTable(mdefs, DeviceEntityDescriptor.class, DeviceEntityDescriptor.FORMAT, true);
    return new DeviceEntityDescriptorList(mdescrs);
  }
}
