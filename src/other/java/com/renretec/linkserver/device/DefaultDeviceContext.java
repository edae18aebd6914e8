/*
 * Models one device as a server context that keeps server-side copies of the device's settings,
 * functions and events and keeps them in step with the device through a DeviceDriver. setupMyself
 * registers the fixed variables, functions, events and actions, then rebuilds the device-defined
 * ("remote" group) definitions from three stored cache variables, so they exist before any
 * connection is made. start launches a SynchronizationManager that calls back into
 * executeSynchronization, which connects through the driver, rereads metadata when asked, and runs
 * syncVariable for each setting in a direction chosen from modification times or a handler
 * override. The per-setting SettingSynchronizationOptions and their handlers, the
 * DeviceSettingStatus map and the connection and sync status codes are state shared by reads,
 * writes and the sync pass; the two codes are added together to form the context status.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultRequestController;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DeviceSettingStatus;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.ServerDeviceController;
import com.renretec.aggregate.common.device.sync.AbstractValueReader;
import com.renretec.aggregate.common.device.sync.AbstractValueWriter;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.device.sync.ValueReader;
import com.renretec.aggregate.common.device.sync.ValueWriter;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.util.DateUtils;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.EditPropertiesAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.device.sync.DirectSynchronizationHandler;
import com.renretec.linkserver.device.sync.DisabledSynchronizationHandler;
import com.renretec.linkserver.device.sync.IgnoreModtimeSynchronizationHandler;
import com.renretec.linkserver.device.sync.MasterValueSynchronizatioHandler;
import com.renretec.linkserver.device.sync.NormalSynchronizationHandler;
import com.renretec.linkserver.device.sync.ReadOnlySynchronizationHandler;
import com.renretec.linkserver.device.sync.Synchronizable;
import com.renretec.linkserver.device.sync.SynchronizationManager;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.spc.ContextStatistics;
import com.renretec.linkserver.spc.StatisticsChannelProperties;
import com.renretec.linkserver.user.UserContext;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Default Device implementation.
 */

public final class DefaultDeviceContext extends EditableChildContext implements Synchronizable<SynchronizationParameters>, DeviceContext
{
  /**
   * Five minutes in milliseconds (1000 * 60 * 5 = 300000). fetchGeneralProperties uses it only
   * when the stored syncPeriod is null and no per-instance default was set through
   * setDefaultSynchronizationPeriod.
   */
  public static final long DEFAULT_SYNCHRONIZATION_PERIOD = 1000 * 60 * 5L;

  /**
   * 180000 ms. In syncVariable, a single variable sync that takes longer than this is logged to
   * the performance logger at INFO instead of DEBUG.
   */
  private static final int VERY_LOW_PERFORMANCE_THRESHOLD = 1000 * 60 * 3;

  /**
   * 30000 ms. syncVariable logs nothing to the performance logger for a sync at or below this
   * time; for example, a 12 s sync is silent and a 45 s sync is logged at DEBUG.
   */
  private static final int LOW_PERFORMANCE_THRESHOLD = 1000 * 30;

  //
  // Constants.
  //

  public static final String V_SETTING_STATUSES = "settingStatuses";
  public static final String V_GENERIC_PROPERTIES = "genericProperties";
  public static final String V_SETTING_SYNC_OPTIONS = "settingSyncOptions";
  public static final String V_ASSETS = "assets";
  public static final String V_STATISTICS_PROPERTIES = "statisticsProperties";
  public static final String V_STATISTICS = "statistics";
  /**
   * Package-visible; names the hidden variable whose record (format VFT_CACHE) holds the cached
   * device type, the last sync time and the statistics-approved flag. getType, getLastSyncTime and
   * isStatisticsApproved read it, and callFreset puts it back to its default.
   */
  static final String V_CACHE = "cache";
  public static final String V_SETTINGS_STATUS = "settingsStatus";
  /**
   * These three variables store the device-defined variable, function and event definitions as
   * data tables, so setupMyself and callFreset can rebuild the "remote" definitions without
   * contacting the device.
   */
  private static final String V_VARIABLES_CACHE = "variables_cache";
  private static final String V_FUNCTIONS_CACHE = "functions_cache";
  private static final String V_EVENTS_CACHE = "events_cache";

  private static final String F_RESET = "reset";
  private static final String F_SYNCHRONIZE = "synchronize";

  public static final String E_SYNCHRONIZED = "synchronized";

  public static final String A_MANAGE = "manage";
  /**
   * The reset action shares the reset function's name, so the action and the function it calls are
   * both "reset".
   */
  public static final String A_RESET = F_RESET;
  public static final String A_SYNCHRONIZE = "synchronize";
  public static final String A_SETUP = "setup";
  public static final String A_EDIT_VARIABLE_SYNC_OPTIONS = "editVariableSyncOptions";
  public static final String A_VIEW_STATISTICS = "viewStatistics";

  static final String VF_CACHE_TYPE = "type";
  static final String VF_CACHE_SYNC_TIME = "syncTime";
  static final String VF_CACHE_STATISTICS_APPROVED = "statisticsApproved";

  /**
   * Compared by identity in setDeviceVariableImpl: only a write that passes this exact instance as
   * its RequestController is treated as coming from the device side, which skips the filter
   * expression, stores the value as not updated and schedules no sync.
   */
  public static final RequestController DEVICE_CONTROLLER_REQUEST = new DefaultRequestController(DefaultDeviceContext.class);

  /**
   * Maps connection codes 0 to 3 to localized labels. The LinkedHashMap keeps insertion order, so
   * addStatusVariable offers the selection values in that order, and getStatusComment looks labels
   * up by the current code.
   */
  public static Map<Integer, String> CONNECTION_STATUS_COMMENTS = new LinkedHashMap<Integer, String>();

  static
  {
    CONNECTION_STATUS_COMMENTS.put(0, Cres.get().getString("offline"));
    CONNECTION_STATUS_COMMENTS.put(1, Cres.get().getString("online"));
    CONNECTION_STATUS_COMMENTS.put(2, Lsres.get().getString("devSuspended"));
    CONNECTION_STATUS_COMMENTS.put(3, Lsres.get().getString("devUnknown"));
  }

  /**
   * Maps sync status codes to localized labels; insertion order (20, 40, 50, 30, 70, 80, 90) sets
   * the order of the selection values in the status variable. updateGlobalSyncStatus chooses which
   * of these codes is current.
   */
  public static Map<Integer, String> SYNC_STATUS_COMMENTS = new LinkedHashMap<Integer, String>();

  static
  {
    SYNC_STATUS_COMMENTS.put(20, Lsres.get().getString("devSynchronized"));
    SYNC_STATUS_COMMENTS.put(40, Lsres.get().getString("devSyncErr"));
    SYNC_STATUS_COMMENTS.put(50, Lsres.get().getString("devNotSynchronized"));
    SYNC_STATUS_COMMENTS.put(30, Lsres.get().getString("devWaitingSync"));
    SYNC_STATUS_COMMENTS.put(70, Lsres.get().getString("devConnectingToDevice"));
    SYNC_STATUS_COMMENTS.put(80, Lsres.get().getString("devReadingMetadata"));
    SYNC_STATUS_COMMENTS.put(90, Lsres.get().getString("devSynchronizingSettings"));
  }

  /**
   * One string field per record; getVstatusExpressions adds one record per expression returned by
   * the driver.
   */
  private static final TableFormat VFT_STATUS_EXPRESSIONS;

  public static final String FIELD_NAME = "name";
  public static final String FIELD_DURATION = "duration";

  /**
   * The record layout of the settingsStatus variable. getVsettingsStatus adds values positionally,
   * so the field order here (name, setting, age, duration, updated, syncStatus) must match the
   * order of its add calls.
   */
  private static final TableFormat VFT_SETTINGS_STATUS;

  private static final TableFormat VFT_CACHE;

  static
  {
    VFT_STATUS_EXPRESSIONS = new TableFormat();
    VFT_STATUS_EXPRESSIONS.addField(FieldFormat.create("expression", 'S', Cres.get().getString("expression")));
  }

  static
  {
    VFT_SETTINGS_STATUS = new TableFormat();
    VFT_SETTINGS_STATUS.addField("<name><S><F=HR><D=" + Cres.get().getString("name") + ">");
    VFT_SETTINGS_STATUS.addField("<setting><S><F=R><D=" + Cres.get().getString("setting") + ">");
    VFT_SETTINGS_STATUS.addField("<age><L><F=N><D=" + Cres.get().getString("age") + "><E=period><O=" + LongFieldFormat.encodePeriodEditorOptions(1, 4) + ">");
    VFT_SETTINGS_STATUS.addField("<duration><L><F=N><D=" + Lsres.get().getString("devSyncDuration") + "><E=period>");
    VFT_SETTINGS_STATUS.addField("<updated><B><F=N><D=" + Lsres.get().getString("devUpdatedOnServer") + ">");
    VFT_SETTINGS_STATUS.addField("<syncStatus><S><D=" + Lsres.get().getString("devSyncStatus") + ">");
  }

  static
  {
    // The record of this table is read with rec() by getType, getLastSyncTime and
    // isStatisticsApproved, and single fields are written with setVariableField by
    // persistLastSyncTime and setDeviceType.
    VFT_CACHE = new TableFormat(1, 1);
    VFT_CACHE.addField("<" + VF_CACHE_TYPE + "><S><F=N>");
    VFT_CACHE.addField("<" + VF_CACHE_SYNC_TIME + "><D><F=N>");
    VFT_CACHE.addField("<" + VF_CACHE_STATISTICS_APPROVED + "><B>");
  }

  //
  // Events.
  //

  protected static final EventDefinition ED_SYNCHRONIZED;
  static
  {
    // Hidden event with an empty format, fired from the finally block of executeSynchronization
    // only when the parameters mark the run as full.
    ED_SYNCHRONIZED = new EventDefinition(E_SYNCHRONIZED, TableFormat.EMPTY_FORMAT);
    ED_SYNCHRONIZED.setHidden(true);
    ED_SYNCHRONIZED.setExpirationPeriod(0);
  }

  //
  // Instance initialization.
  //

  private final UserContext userContext;

  /**
   * Created in reinitializeGenericProperties for the type named in the generic properties and
   * replaced when that type changes. It stays null before the first reinitialization and after a
   * failed creation, so each use here checks it for null.
   */
  private ServerDeviceController controller;

  /**
   * Per-instance default sync period, consulted by fetchGeneralProperties only when the stored
   * syncPeriod is null. It must be set before setupMyself to affect the first fetch.
   */
  private Long defaultSynchronizationPeriod = null;

  /**
   * Both codes start in the "unknown" state: 3 is the key of the devUnknown label and 50 the key
   * of devNotSynchronized, until the first status update replaces them.
   */
  private int connectionStatus = 3;
  private int syncStatus = 50;

  /**
   * Cached view of the genericProperties variable; reinitializeGenericProperties reloads it after
   * each write, and getVgenericProperties fetches it lazily if still null.
   */
  private GenericProperties genericProperties;
  /**
   * Null or empty means the driver is asked for assets on the next metadata read;
   * requestAssetsUpdate sets it to null to force that.
   */
  private List<DeviceAssetDefinition> assets;

  /**
   * Local per-variable defaults, consulted by getSynchronizationOptions after the options stored
   * on this device and before the device manager's global defaults. Insertion order is kept but
   * not relied on here.
   */
  private final Map<String, SettingSynchronizationOptions> defaultSynchronizationOptions = new LinkedHashMap<String, SettingSynchronizationOptions>();
  /**
   * Status per setting name, created on demand by getSettingStatus, filled from storage by
   * loadSettingStatuses and written back by persistSettingStatuses.
   */
  private final Map<String, DeviceSettingStatus> settingStatuses = new Hashtable<String, DeviceSettingStatus>();
  /**
   * Not final because updateSynchronizationOptions builds a complete new map and swaps it in
   * before it deinitializes the handlers of the old map.
   */
  private Map<String, SettingSynchronizationOptions> settingSynchronizationOptions = new Hashtable<String, SettingSynchronizationOptions>();
  /**
   * Handlers registered through setCustomSynchronizationHandler. createSynchronizationHandler
   * returns one of them for a variable in mode 100, and getSynchronizationOptions switches
   * non-stored options to mode 100 when one is registered.
   */
  private final Map<String, SynchronizationHandler> customSynchronizationHandlers = new Hashtable<String, SynchronizationHandler>();
  /**
   * Created in setupMyself and shared by the dependency check in executeSynchronization and the
   * filter check in syncVariable; syncVariable holds its lock while it swaps the evaluator's
   * default table.
   */
  private Evaluator evaluator;
  private SynchronizationManager synchronizationManager;

  /**
   * Three states: null means not yet known and maps to connection code 3, true to 1 and false to 0
   * in updateGlobalOnlineStatus.
   */
  private Boolean online;

  /**
   * Presence of a key with a null value marks a setting whose current stored value may be captured
   * before the next non-controller write; the captured table is later passed to the driver by the
   * writer from createDeviceWriter, which puts null back after writing.
   */
  private final Map<String, DataTable> deviceValuesCache = new HashMap<String, DataTable>();

  /**
   * When true, the next executeSynchronization disconnects and reconnects even if the driver
   * reports a live connection; it is cleared once the connection step succeeds.
   */
  private boolean reconnectionRequired;

  /**
   * These three are non-null only while executeSynchronization runs; its final finally block
   * clears them and recomputes the global sync status.
   */
  private SynchronizationParameters currentSyncParameters;
  private Integer currentSyncStatus;
  private String currentSyncStatusMessage;

  /**
   * Set when an unexpected Throwable ends a sync pass and reset at the start of the next one;
   * while true, updateGlobalSyncStatus reports code 40 outside the extended phases.
   */
  private boolean lastSyncFailed;
  /**
   * Set when the dependency expression evaluates to false; updateGlobalOnlineStatus then reports
   * connection code 2, the same code used for a suspended device.
   */
  private boolean dependencyFailed;

  /**
   * In-memory last sync time; while null, getLastSyncTime falls back to the value stored in the
   * cache variable.
   */
  private Date lastSyncTime;

  /**
   * May be null after construction and filled once through setDriver, but setupMyself calls
   * getDriver().setupDeviceContext, so it must be set before setup.
   */
  private DeviceDriver driver;

  //
  // Constructors and initialization.
  //

  public DefaultDeviceContext(DeviceDriver driver, Context userContext, String name)
  {
    super(name, true);

    // The cast requires the caller to pass a UserContext or null; any other Context type fails
    // here with a ClassCastException.
    this.userContext = (UserContext) userContext;
    this.driver = driver;
  }

  @Override
  public void setupMyself() throws ContextException
  {
    addStatusVariable();

    super.setupMyself();

    // Defined before the driver and the replicate action run, because getType, used by
    // addReplicateAction below, reads this variable.
    VariableDefinition vd = new VariableDefinition(V_CACHE, VFT_CACHE, true, true);
    vd.setHidden(true);
    addVariableDefinition(vd);

    // Lets the driver add its own definitions to this context; getDriver() must be non-null here
    // or setup fails with a NullPointerException.
    getDriver().setupDeviceContext(this);

    updateDescription();

    // Paired with unregisterDevice in destroy, which happens only when the context is deleted and
    // not moved.
    LinkServer.getSecurityDirector().registerDevice(this);

    // Bound to this context and to the owner's caller controller (see getCallerController), with
    // no default table; syncVariable sets one temporarily.
    evaluator = new Evaluator(getContextManager(), this, null, getCallerController());

    vd = new VariableDefinition(V_GENERIC_PROPERTIES, GenericProperties.FORMAT, true, true, Lsres.get().getString("devGenericDeviceProps"), "access");
    vd.setIconId("var_properties");
    vd.setHelpId("ls_devices_generic_properties");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);

    // Must follow the definition above, because fetchGeneralProperties reads this variable through
    // executeDefaultGetter.
    genericProperties = fetchGeneralProperties();

    vd = new VariableDefinition(V_SETTINGS_STATUS, VFT_SETTINGS_STATUS, true, false, Lsres.get().getString("devSettingsSyncStatus"), "status");
    vd.setIconId("var_sync");
    addVariableDefinition(vd);

    vd = new VariableDefinition(V_ASSETS, DeviceAssetDefinition.FORMAT, true, true, Cres.get().getString("assets"), "access");
    vd.setIconId("st_groups");
    vd.setHelpId("ls_devices_assets");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    // Hidden when the driver does not use assets; in that case the assets field is not loaded and
    // stays null.
    vd.setHidden(!getDriver().isUsesAssets());
    addVariableDefinition(vd);

    if (getDriver().isUsesAssets())
      assets = fetchAssets();

    // Statistics are enabled before the two statistics variables, whose getters and setters from
    // DeviceHelper read the context statistics.
    enableContextStatistics();
    vd = new VariableDefinition(V_STATISTICS_PROPERTIES, ContextStatistics.VFT_CHANNEL_STATISTICS_PROPERTIES, true, true, Lsres.get().getString("spcStatisticsProperties"), "access");
    vd.setIconId("var_statistics");
    vd.setHelpId("ls_devices_statistics");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());

    // One accessor object serves as both getter and setter for the statistics properties variable.
    DeviceHelper.StatisticsPropertiesAccessors accessors = new DeviceHelper.StatisticsPropertiesAccessors();
    vd.setGetter(accessors);
    vd.setSetter(accessors);
    addVariableDefinition(vd);

    vd = new VariableDefinition(V_STATISTICS, ContextStatistics.VFT_STATISTICS_RESULT, true, false, Lsres.get().getString("spcStatistics"), "status");
    vd.setIconId("var_statistics");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setGetter(new DeviceHelper.StatisticsResultGetter());
    addVariableDefinition(vd);

    // Read through getVstatusExpressions, which lists the driver's status expressions as strings.
    addVariableDefinition(new VariableDefinition("statusExpressions", VFT_STATUS_EXPRESSIONS, true, false, Lsres.get().getString("devStatusExpressions")));

    vd = new VariableDefinition(V_SETTING_STATUSES, DeviceSettingStatus.FORMAT, true, true);
    vd.setHidden(true);
    vd.setValueCachingEnabled(false);
    addVariableDefinition(vd);

    vd = new VariableDefinition(V_SETTING_SYNC_OPTIONS, SettingSynchronizationOptionsFormat.FORMAT, true, true, Lsres.get().getString("devDeviceSettingsSyncOptions"), "access");
    vd.setIconId("var_sync");
    vd.setHelpId("ls_devices_settings_sync_options");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setValueCachingEnabled(false);
    addVariableDefinition(vd);

    // The three definition caches hold tables in the base context's definition formats and are
    // read back below to rebuild the remote definitions.
    vd = new VariableDefinition(V_VARIABLES_CACHE, VARIABLE_DEFINITION_FORMAT, true, true, null);
    vd.setValueCachingEnabled(false);
    addVariableDefinition(vd);

    vd = new VariableDefinition(V_FUNCTIONS_CACHE, FUNCTION_DEFINITION_FORMAT, true, true, null);
    vd.setValueCachingEnabled(false);
    addVariableDefinition(vd);

    vd = new VariableDefinition(V_EVENTS_CACHE, EVENT_DEFINITION_FORMAT, true, true, null);
    vd.setValueCachingEnabled(false);
    addVariableDefinition(vd);

    // Globals

    FunctionDefinition fd = new FunctionDefinition(F_SYNCHRONIZE, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("devSynchronize"), "system");
    fd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
    addFunctionDefinition(fd);

    fd = new FunctionDefinition(F_RESET, TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("devResetDeviceDriver"), "system");
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addFunctionDefinition(fd);

    addEventDefinition(ED_SYNCHRONIZED);

    ServerActionDefinition dashboards = new ServerActionDefinition(A_MANAGE, Lsres.get().getString("devManageDevice"), ManageDeviceAction.class);
    dashboards.setIcon("st_dashboard");
    dashboards.setDefault(true);
    addActionDefinition(dashboards);

    // Edits the "remote" group, which holds the device settings; it is dynamic, and shows the
    // not-synchronized message when there are no settings to edit.
    EditPropertiesAction confOp = new EditPropertiesAction("configure", Lsres.get().getString("devDeviceConfig"), Lsres.get().getString("devConfigureDevice"), this, "remote");
    confOp.setIcon("cm_properties");
    confOp.setSingleWindowMode(false);
    confOp.setDynamic(true);
    confOp.setUseDockableFrame(true);
    confOp.setNoPropertiesMessage(Lsres.get().getString("devNotSynchronized"));
    addActionDefinition(confOp);

    // Edits the "access" group; writes from it go through setAccessVariableImpl, which can rename
    // the context and forces reconnection and a new sync.
    EditPropertiesAction accessPropertiesAction = new EditPropertiesAction(A_SETUP, Lsres.get().getString("devDeviceProperties"), Lsres.get().getString("devEditDeviceProperties"), this, "access");
    accessPropertiesAction.setIcon("cm_device_properties");
    accessPropertiesAction.setIndex(100);
    accessPropertiesAction.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(accessPropertiesAction);

    CallFunctionAction sync = new CallFunctionAction(A_SYNCHRONIZE, Lsres.get().getString("devSynchronize"), this, F_SYNCHRONIZE);
    sync.setIcon("cm_sync");
    sync.setPermissions(ServerPermissionChecker.getOperatorPermissions());
    addActionDefinition(sync);

    CallFunctionAction reset = new CallFunctionAction(A_RESET, Lsres.get().getString("devResetDeviceDriver"), this, F_RESET);
    reset.setPermissions(ServerPermissionChecker.getManagerPermissions());
    reset.setIcon("cm_restart");
    addActionDefinition(reset);

    addDeleteAction();
    // Uses getType, which already reads the cache variable defined above.
    addReplicateAction(false, getType());

    ServerActionDefinition ac = new ServerActionDefinition(A_EDIT_VARIABLE_SYNC_OPTIONS, EditVariableSyncOptionsAction.class);
    ac.setHidden(true);
    ac.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(ac);

    ac = new ServerActionDefinition(A_VIEW_STATISTICS, ViewStatisticsAction.class);
    ac.setHidden(true);
    ac.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(ac);

    enableStatus();
    enableVariableStatuses(true);

    // Setting statuses are loaded before the options are rebuilt, because
    // updateSynchronizationOptions calls updateVariableSyncStatus, which reads each setting's
    // stored error and direction.
    loadSettingStatuses();
    // Creating the manager here means setSynchronizationPeriod, reached from generic property
    // writes through reinitializeGenericProperties, finds one even before start.
    ensureSynchronizationManager();
    updateSynchronizationOptions(null, false);
    // Remote definitions are restored from the caches before any device contact, so stored
    // settings, functions and events are visible while the device is offline; the global sync
    // status is computed last, from the statuses they produce.
    updateVariableDefinitionsFromDataTable(getVariable(V_VARIABLES_CACHE, getContextManager().getCallerController()));
    updateFunctionDefinitionsFromDataTable(getVariable(V_FUNCTIONS_CACHE, getContextManager().getCallerController()));
    updateEventDefinitionsFromDataTable(getVariable(V_EVENTS_CACHE, getContextManager().getCallerController()));
    updateGlobalSyncStatus();

    setIconId("st_device");
    addHelpAction("ls_conref_device");
  }

  /**
   * Builds the record format of the status variable. getVstatus fills its fields positionally, so
   * the field order (driver, syncTime, driverStatus, connectionStatus, syncStatus, syncDetails)
   * must match. The driver field lists every registered device plugin as a selection value.
   */
  private void addStatusVariable()
  {
    TableFormat tf = new TableFormat(1, 1);
    FieldFormat ff = FieldFormat.create("<driver><S><F=N><D=" + Lsres.get().getString("devDeviceDriver") + ">");
    for (DeviceDriver dp : LinkServer.getPluginDirector().getDevicePlugins())
    {
      ff.addSelectionValue(dp.getId(), dp.getDescription());
    }
    tf.addField(ff);
    tf.addField(FieldFormat.create("<syncTime><D><F=N><D=" + Lsres.get().getString("devLastSyncTime") + ">"));
    tf.addField(FieldFormat.create("<driverStatus><S><F=N><D=" + Lsres.get().getString("devDriverStatus") + ">"));
    ff = FieldFormat.create("<connectionStatus><I><D=" + Lsres.get().getString("devConnectionStatus") + ">");
    for (Map.Entry<Integer, String> e : DefaultDeviceContext.CONNECTION_STATUS_COMMENTS.entrySet())
    {
      ff.addSelectionValue(e.getKey(), e.getValue());
    }
    tf.addField(ff);
    ff = FieldFormat.create("<syncStatus><I><D=" + Lsres.get().getString("devSyncStatus") + ">");
    for (Map.Entry<Integer, String> e : DefaultDeviceContext.SYNC_STATUS_COMMENTS.entrySet())
    {
      ff.addSelectionValue(e.getKey(), e.getValue());
    }
    tf.addField(ff);
    tf.addField(FieldFormat.create("<syncDetails><S><D=" + Lsres.get().getString("devSyncDetails") + ">"));
    VariableDefinition vd = new VariableDefinition("status", tf, true, false, Lsres.get().getString("devDeviceStatus"), "status");
    vd.setIconId("cm_status");
    addVariableDefinition(vd);
  }

  //
  // Other public methods.
  //

  @Override
  public void start()
  {
    // Computes the first sync delay so a restart does not resync before the period has run out.
    // Example: last sync two minutes ago with a five-minute period gives 300000 - 120000 = 180000
    // ms; an overdue sync is clamped to 0 by Math.max, and a device never synced starts at 0.
    super.start();

    try
    {
      GenericProperties genericProperties = getGenericProperties();
      long syncPeriod = genericProperties.getSyncPeriod();

      Date lastSyncTime = getLastSyncTime();
      long firstSyncDelay = lastSyncTime != null ? Math.max(0, lastSyncTime.getTime() + syncPeriod - System.currentTimeMillis()) : 0;

      startSynchronizationManager(syncPeriod, firstSyncDelay);

      if (firstSyncDelay > 0)
      {
        Logger.getLogger("ag.device.sync").debug("Delaying first synchronization of '" + toString() + "' for " + (firstSyncDelay / 1000) + " seconds");
        // When the first full sync is delayed, a separate request built with
        // SynchronizationParameters(true) is queued at once.
        requestSynchronization(new SynchronizationParameters(true));
      }

      // Runs after the manager has started because it ends with setSynchronizationPeriod, which
      // calls the manager; it also installs or replaces the controller.
      reinitializeGenericProperties();
      updateCustomSyncTasks();
    }
    catch (Exception ex)
    {
      // Any failure is only logged, so start never throws and the context counts as started even
      // if synchronization could not be set up.
      Logger.getLogger("ag.device").error("Error starting device context for " + getPath(), ex);
    }
  }

  @SuppressWarnings("unchecked")
  private List<DeviceAssetDefinition> fetchAssets() throws DataTableException, ContextException
  {
    // Converts the stored assets table back into DeviceAssetDefinition beans using the asset
    // format.
    return DataTableConversion.beansFromTable(getVariable(V_ASSETS, getContextManager().getCallerController()), DeviceAssetDefinition.class, DeviceAssetDefinition.FORMAT, true);
  }

  /**
   * Reads the stored generic properties and always overwrites their name with the current context
   * name, so a moved context reports its new name. A null syncPeriod is replaced by the
   * per-instance default, else by DEFAULT_SYNCHRONIZATION_PERIOD.
   */
  private GenericProperties fetchGeneralProperties() throws ContextException
  {
    DataTable data = executeDefaultGetter(V_GENERIC_PROPERTIES, getContextManager().getCallerController(), true);

    data.rec().setValue("name", getName());

    if (data.rec().getValue("syncPeriod") == null)
    {
      data.rec().setValue("syncPeriod", defaultSynchronizationPeriod != null ? defaultSynchronizationPeriod : DEFAULT_SYNCHRONIZATION_PERIOD);
    }

    return new GenericProperties(data.rec());
  }

  @Override
  public void stop()
  {
    // The manager is stopped first so no sync pass runs while the driver is disconnected and
    // statuses are saved.
    stopSynchronizationManager();
    disconnect();

    if (controller != null)
    {
      controller.stop();
    }

    // Statuses and the last sync time are persisted on every stop; a ContextException here becomes
    // an IllegalStateException, which also skips super.stop().
    try
    {
      saveVariableStatuses();
      persistSettingStatuses();
      persistLastSyncTime();
    }
    catch (ContextException ex)
    {
      throw new IllegalStateException(ex);
    }

    super.stop();
  }

  @Override
  protected EventDefinition getChangeEventDefinition()
  {
    EventDefinition ed = super.getChangeEventDefinition();
    // Asks for device change events to be kept in a per-context table.
    ed.setPerContextTablePreferred(true);

    return ed;
  }

  public void updateDescription()
  {
    setDescription(getFullDescription());
  }

  /**
   * Joins the driver description, the controller type name (unless the controller type is
   * "generic") and the driver address with " / ", and appends them in parentheses. Example: simple
   * description "admin.dev1", driver "DriverX", controller type name "Pump", address "host1" gives
   * "admin.dev1 (DriverX / Pump / host1)". The address is left out when it equals the simple
   * description.
   */
  public String getFullDescription()
  {
    String description = getSimpleDescription();

    String address = getDriver() != null ? getDriver().getAddress() : null;
    String typeDescription = null;

    if (controller != null && !controller.getType().equals("generic"))
    {
      typeDescription = controller.getTypeName();
    }

    String addOn = getDriver() != null ? getDriver().getDescription() : "";
    addOn += typeDescription != null ? (addOn.length() > 0 ? " / " : "") + typeDescription : "";
    addOn += address != null && !Util.equals(address, description) ? (addOn.length() > 0 ? " / " : "") + address : "";

    description += addOn.length() > 0 ? " (" + addOn + ")" : "";

    return description;
  }

  /**
   * A non-empty custom description from the generic properties wins; otherwise the owner's user
   * name is joined to the context name with a dot, e.g. "admin.dev1", or only the context name
   * when there is no owner.
   */
  public String getSimpleDescription()
  {
    String customDesc = null;

    GenericProperties gp = getGenericProperties();

    if (gp != null)
    {
      customDesc = gp.getDescription();
    }

    String description;

    if ((customDesc != null) && (customDesc.length() > 0))
    {
      description = customDesc;
    }
    else
    {
      description = userContext != null ? userContext.getUser().getName() + "." + getName() : getName();
    }

    return description;
  }

  /**
   * Builds the type from the device type cached by setDeviceType; if reading the cache fails the
   * error is logged and, like a null cached type, the generic DeviceContext type is returned.
   */
  @Override
  public String getType()
  {
    String cachedType = null;

    try
    {
      cachedType = getVariable(V_CACHE, getContextManager().getCallerController()).rec().getString(VF_CACHE_TYPE);
    }
    catch (ContextException ex)
    {
      Logger.getLogger("ag.device").error("Error getting cached device type", ex);
    }

    if (cachedType != null)
    {
      return ContextUtils.constructType(DeviceContext.class, cachedType);
    }

    return ContextUtils.getTypeForClass(DeviceContext.class);
  }

  /**
   * Reads the driver field directly, with no null check, unlike getFullDescription.
   */
  public String getAddress()
  {
    return driver.getAddress();
  }

  @Override
  protected void moveInternal(String oldPath, String oldName, String newPath, String newName) throws ContextException
  {
    super.moveInternal(oldPath, oldName, newPath, newName);

    // Statistics are saved again after the base class has moved the context to its new path and
    // name.
    saveStatistics();
  }

  /**
   * A move keeps the controller, the security registration and the sync handlers; only a real
   * deletion uninstalls the controller, unregisters the device and deinitializes every stored
   * handler. Controller uninstall errors are logged so deletion continues.
   */
  @Override
  public void destroy(boolean moving)
  {
    if (!moving)
    {
      if (controller != null)
      {
        try
        {
          controller.uninstall();
        }
        catch (Exception ex)
        {
          Logger.getLogger("ag.device").warn("Error uninstalling device controller", ex);
        }
      }

      LinkServer.getSecurityDirector().unregisterDevice(this);
    }

    super.destroy(moving);

    if (!moving)
    {
      for (SettingSynchronizationOptions so : settingSynchronizationOptions.values())
      {
        SynchronizationHandler sh = so.getSynchronizationHandler();
        sh.deinitialize();
      }
    }
  }

  /**
   * Disconnects only drivers that use connections, and logs instead of throwing, so stop and reset
   * continue past a failing disconnect.
   */
  private void disconnect()
  {
    try
    {
      DeviceDriver driver = getDriver();

      if (driver != null && driver.isUsesConnections())
      {
        driver.disconnect();
      }
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.device").warn("Error disconnecting from device", ex);
    }
  }

  /**
   * Reads of "remote" group variables are first served from the setting's synchronization handler
   * cache; a null result there falls through to the base storage.
   */
  @Override
  protected DataTable getVariableImpl(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    if (def.getGroup() != null)
    {
      if (ContextUtils.getBaseGroup(def.getGroup()).equals("remote"))
      {
        DataTable res = getSynchronizationOptions(def.getName()).getSynchronizationHandler().readFromCache(caller);

        if (res != null)
        {
          return res;
        }
      }
    }

    DataTable res = super.getVariableImpl(def, caller, request);

    return res;
  }

  /**
   * Routes writes by base group: "access" settings go to setAccessVariableImpl, device settings
   * ("remote") to setDeviceVariableImpl, and everything else to the base class.
   */
  @Override
  protected boolean setVariableImpl(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    if (def.getGroup() != null)
    {
      if (ContextUtils.getBaseGroup(def.getGroup()).equals("access"))
      {
        return setAccessVariableImpl(def, caller, value);
      }
      else if (ContextUtils.getBaseGroup(def.getGroup()).equals("remote"))
      {
        return setDeviceVariableImpl(def, caller, request, value);
      }
    }

    return super.setVariableImpl(def, caller, request, value);
  }

  /**
   * A rename is detected only for the genericProperties variable when the written record has a
   * non-empty name that differs from the current one. Example: renaming "dev1" to "dev2" while a
   * sibling "dev2" exists throws before anything is stored.
   */
  private boolean setAccessVariableImpl(VariableDefinition def, CallerController caller, DataTable value) throws ContextException, DataTableException
  {
    String oldName = getName();
    String newName = def.getName().equals(V_GENERIC_PROPERTIES) && value.rec().getFormat().hasField("name") ? value.rec().getString("name") : null;
    boolean renaming = oldName != null && oldName.length() > 0 && newName != null && newName.length() > 0 && !Util.equals(oldName, newName);

    if (renaming && getParent().getChild(newName, getContextManager().getCallerController()) != null)
    {
      throw new ContextException(MessageFormat.format(Cres.get().getString("conChildExists"), new Object[]
      {
        newName,
        getPath()
      }));
    }

    // After storing, the driver is told which access setting changed; a rename then moves the
    // context before the properties are reloaded.
    executeDefaultSetter(def, caller, value);

    driver.accessSettingUpdated(def.getName());

    if (def.getName().equals("genericProperties"))
    {
      if (renaming)
      {
        move(getParent(), newName);
        updateDescription();
        updateGlobalSyncStatus();
      }

      reinitializeGenericProperties();
    }

    if (def.getName().equals(V_ASSETS))
    {
      // The in-memory asset list is replaced from the written table, so the next metadata pass
      // reads definitions for these assets.
      assets = (List<DeviceAssetDefinition>) DataTableConversion.beansFromTable(value, DeviceAssetDefinition.class, DeviceAssetDefinition.FORMAT, true);
    }

    // Every access write, not only renames, forces a reconnect and an extended-status sync.
    requestReconnection();
    requestSynchronization(true);

    return true;
  }

  /**
   * Stores a device setting either as a device-side report or as a user change to be pushed to the
   * device. The setting's device-side value is captured from storage only when the write does not
   * come from the device controller, the driver uses the device-side cache, and the setting's key
   * is present with a null value.
   */
  private boolean setDeviceVariableImpl(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    boolean setByDeviceController = DEVICE_CONTROLLER_REQUEST == request;

    boolean canBeCached = deviceValuesCache.containsKey(def.getName()) && deviceValuesCache.get(def.getName()) == null;
    boolean shouldBeCached = !setByDeviceController && driver.isUseDeviceSideValuesCache() && canBeCached;
    DataTable deviceSideValue = shouldBeCached ? executeDefaultGetter(def.getName(), getContextManager().getCallerController(), false, false) : null;

    Date updateTime = new Date();

    // A device-controller write is stored as is and marked not updated, so it is not pushed back
    // to the device; its key is reset to null so the next user write can capture this value.
    // Example: the controller stores A, a user then writes B, A is captured, and the device writer
    // later sends B along with A.
    if (setByDeviceController)
    {
      executeDefaultSetter(def, caller, value);

      getSettingStatus(def.getName()).setTime(updateTime);

      deviceValuesCache.put(def.getName(), null);
      getSettingStatus(def.getName()).setUpdated(false);
    }
    else
    {
      SettingSynchronizationOptions sso = getSynchronizationOptions(def.getName());

      // Any exception raised inside this block, including the filter-rejection one thrown below,
      // reaches the catch and is rethrown with the filter-evaluation error prefix.
      try
      {
        Expression filter = sso.getFilterExpression();

        if (filter != null)
        {
          Evaluator evaluator = new Evaluator(getContextManager(), this, value, getCallerController());
          if (!evaluator.evaluateToBoolean(filter))
          {
            throw new ContextException(Lsres.get().getString("devValueDoesnPassFilter"));
          }
        }
      }
      catch (Exception ex)
      {
        throw new ContextException(Lsres.get().getString("devErrEvaluatingFilterExpr") + ex.getMessage(), ex);
      }

      executeDefaultSetter(def, caller, value);

      getSettingStatus(def.getName()).setTime(updateTime);

      if (deviceSideValue != null)
        deviceValuesCache.put(def.getName(), deviceSideValue);

      // The new value also goes into the handler's cache, the setting is marked updated, and a
      // sync of only this setting is requested so it is pushed to the device.
      sso.getSynchronizationHandler().writeToCache(caller, value);
      Logger.getLogger("ag.device.sync").debug("Device variable updated: " + def);
      getSettingStatus(def.getName()).setUpdated(true);

      updateVariableSyncStatus(def.getName(), true);
      updateGlobalSyncStatus();
      requestSynchronization(def.getName());
    }

    // Statistics are updated for both kinds of write using the same timestamp given to the setting
    // status; they are saved only when the statistics storage format changed.
    boolean statsDbFormatChanged = getContextStatistics().update(def.getName(), value, getCallerController(), updateTime);
    if (statsDbFormatChanged)
    {
      saveStatistics();
    }

    return true;
  }

  public void requestReconnection()
  {
    // Consumed by the next executeSynchronization, which reconnects even if the driver still
    // reports a connection.
    reconnectionRequired = true;
  }

  public void requestAssetsUpdate()
  {
    // A null list makes the next metadata pass ask the driver for assets again.
    assets = null;
  }

  @SuppressWarnings("unused")
  public DataTable getVstatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    // Values are added in the field order of the status format built in addStatusVariable: driver
    // id, last sync time, driver status, connection code, sync code, and the current sync message
    // or a no-sync-in-progress label.
    DataRecord rec = new DataRecord(def.getFormat());

    rec.addString(getDriver() != null ? getDriver().getId() : null);
    rec.addDate(getLastSyncTime());
    rec.addString(getDriver() != null ? getDriver().getStatus() : null);
    rec.addInt(connectionStatus);
    rec.addInt(syncStatus);
    rec.addString(currentSyncStatusMessage != null ? currentSyncStatusMessage : Lsres.get().getString("devNoSyncInProgress"));

    return rec.wrap();
  }

  public DataTable getVstatusExpressions(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    DataTable dataTable = new DataTable(def.getFormat());
    for (Expression each : getDriver().getStatusExpressions(caller))
    {
      DataRecord record = dataTable.addRecord();
      record.addString(each.toString());
    }
    return dataTable;
  }

  private Date getLastSyncTime() throws ContextException
  {
    // Prefers the in-memory time; before the first sync in this run it falls back to the time
    // stored in the cache variable.
    return lastSyncTime != null ? lastSyncTime : getVariable(V_CACHE, getContextManager().getCallerController()).rec().getDate(VF_CACHE_SYNC_TIME);
  }

  private boolean isStatisticsApproved() throws ContextException
  {
    return getVariable(V_CACHE, getContextManager().getCallerController()).rec().getBoolean(VF_CACHE_STATISTICS_APPROVED);
  }

  private void updateLastSyncTime(Date time, boolean persist) throws ContextException
  {
    lastSyncTime = time;

    if (persist)
      persistLastSyncTime();
  }

  private void createDefaultStatisticsChannels(VariableDefinition vd)
  {
    // Copies the device manager's template channels for this variable name into the context
    // statistics; called during sync only while the statistics are not yet approved.
    Map<String, StatisticsChannelProperties> statisticsChannels = LinkServer.getDeviceManager().getStatisticsChannels(vd.getName());

    if (statisticsChannels != null)
    {
      for (Map.Entry<String, StatisticsChannelProperties> entry : statisticsChannels.entrySet())
      {
        getContextStatistics().addStatisticsChannel(entry.getKey(), vd.getName(), entry.getValue());
      }
    }
  }

  private void persistLastSyncTime() throws ContextException
  {
    setVariableField(V_CACHE, VF_CACHE_SYNC_TIME, lastSyncTime, getContextManager().getCallerController());
  }

  public DataTable getVgenericProperties(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    // Fetches lazily if setup has not loaded the properties yet.
    if (genericProperties == null)
    {
      genericProperties = fetchGeneralProperties();
    }

    return genericProperties.toDataTable();
  }

  @SuppressWarnings("unused")
  public DataTable getVsettingsStatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    DataTable res = new DataTable(def.getFormat());

    // One row per remote variable. The age is now minus the handler's server modification time,
    // e.g. a value changed 90 s ago gives 90000 ms, and null when the server never changed it.
    for (VariableDefinition vd : getVariableDefinitions(caller, "remote"))
    {
      VariableStatus vs = getVariableStatus(vd.getName());
      DeviceSettingStatus ss = getSettingStatus(vd.getName());
      SynchronizationHandler sh = getSynchronizationOptions(vd.getName()).getSynchronizationHandler();

      DataRecord rec = res.addRecord();

      rec.addString(vd.getName());
      rec.addString(vd.toString());

      Date serverTime = sh.getServerModificationTime();
      rec.addLong(serverTime != null ? new Date().getTime() - serverTime.getTime() : null);
      rec.addLong(ss.getDuration());
      rec.addBoolean(sh.isUpdatedOnTheServer());
      rec.addString(vs != null ? vs.getComment() : "");
    }

    return res;
  }

  public DataTable getVsettingSyncOptions(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    // The format is cloned before rows are added; each row holds the effective options, so
    // variables without stored options show the defaults that getSynchronizationOptions resolves.
    DataTable res = new DataTable(def.getFormat().clone());

    for (VariableDefinition vd : getVariableDefinitions(caller, "remote"))
    {
      res.addRecord(DeviceHelper.convertSyncOptionsToRecord(vd.getName(), vd.toString(), getSynchronizationOptions(vd.getName())));
    }

    res.fixRecords();

    return res;
  }

  /**
   * Resolves options in order: stored for this device, local default, the device manager's global
   * default, then a new instance. Defaults are cloned so the shared templates are not changed.
   * Options not found in the stored map are not saved, so each call builds a new object with a
   * new, freshly initialized handler.
   */
  public SettingSynchronizationOptions getSynchronizationOptions(String variable)
  {
    SettingSynchronizationOptions so = settingSynchronizationOptions.get(variable);

    if (so != null)
    {
      return so;
    }

    so = defaultSynchronizationOptions.get(variable);

    if (so == null)
    {
      so = LinkServer.getDeviceManager().getSynchronizationOptions(variable);
    }

    if (so == null)
    {
      so = new SettingSynchronizationOptions();
    }
    else
    {
      so = so.clone();
    }

    // If the device context has already installed custom synchronization handlers, then new settings should use them:

    if (customSynchronizationHandlers.get(variable) != null)
    {
      // Mode 100 makes createSynchronizationHandler return the registered custom handler.
      so.setMode(100);
    }

    initializeSynchronizationOptions(variable, so, true);

    return so;
  }

  public void setDefaultSynchronizationOptions(String variable, SettingSynchronizationOptions so)
  {
    // The two-argument form stores the options with the server-wide device manager, not in this
    // device's local defaults.
    setDefaultSynchronizationOptions(variable, false, so);
  }

  public void setDefaultSynchronizationOptions(String variable, boolean local, SettingSynchronizationOptions so)
  {
    if (local)
    {
      defaultSynchronizationOptions.put(variable, so);
    }
    else
    {
      LinkServer.getDeviceManager().setSynchronizationOptions(variable, so, false);
    }
  }

  /**
   * Creates a handler for the options' current mode and initializes it for this context and
   * variable; a ContextException becomes an IllegalStateException, so getSynchronizationOptions
   * and the methods that call it throw unchecked.
   */
  private void initializeSynchronizationOptions(String variable, SettingSynchronizationOptions so, boolean check)
  {
    try
    {
      so.setSynchronizationHandler(createSynchronizationHandler(variable, so.getMode()));
      so.getSynchronizationHandler().initialize(this, variable, so, true);
    }
    catch (ContextException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }

  /**
   * Modes 0 to 5 select the built-in handlers; mode 100 returns the registered custom handler for
   * the variable, or a normal handler when none is registered; any other mode throws
   * IllegalArgumentException.
   */
  public SynchronizationHandler createSynchronizationHandler(String variable, int syncMode)
  {
    switch (syncMode)
    {
      case 0:
        return new NormalSynchronizationHandler();
      case 1:
        return new DisabledSynchronizationHandler();
      case 2:
        return new DirectSynchronizationHandler();
      case 3:
        return new MasterValueSynchronizatioHandler();
      case 4:
        return new IgnoreModtimeSynchronizationHandler();
      case 5:
        return new ReadOnlySynchronizationHandler();
      case 100:
        SynchronizationHandler sh = customSynchronizationHandlers.get(variable);
        return sh != null ? sh : new NormalSynchronizationHandler();
      default:
        throw new IllegalArgumentException("Unknown synchronization mode: " + syncMode);
    }
  }

  @Override
  public DeviceSettingStatus getSettingStatus(String variable)
  {
    // Creates and stores an empty status on first use, so callers never receive null for any name.
    DeviceSettingStatus ss = settingStatuses.get(variable);

    if (ss == null)
    {
      ss = new DeviceSettingStatus();
      settingStatuses.put(variable, ss);
    }

    return ss;
  }

  private synchronized DataTable getSettingStatusesTable() throws ContextException, DataTableException
  {
    // One row per setting in the Hashtable's iteration order; the values are added in the field
    // order of DeviceSettingStatus.FORMAT.
    DataTable table = new DataTable(DeviceSettingStatus.FORMAT);

    for (Map.Entry<String, DeviceSettingStatus> entry : settingStatuses.entrySet())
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

  private void clearSettingStatuses() throws ContextException
  {
    // Clearing the map and then persisting stores an empty table, so statuses do not come back on
    // the next setup.
    settingStatuses.clear();
    persistSettingStatuses();
  }

  private void persistSettingStatuses() throws ContextException
  {
    setVariable(V_SETTING_STATUSES, getContextManager().getCallerController(), getSettingStatusesTable());
  }

  @SuppressWarnings("unused")
  public void setVsettingSyncOptions(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    // Options are rebuilt from the new table before it is stored, so a record that fails
    // conversion or handler initialization aborts the write; periodic tasks are then updated to
    // the new sync periods.
    updateSynchronizationOptions(value, true);
    executeDefaultSetter(def, caller, value);
    updateCustomSyncTasks();
  }

  public void setSynchronizationOptions(Map<String, SettingSynchronizationOptions> options) throws ContextException
  {
    // An empty map is a no-op. Otherwise the given options are converted to rows, each using the
    // setting name as both name and description, merged into the current table by
    // DataTableReplication.copy, and written back.
    if (options.size() == 0)
    {
      return;
    }

    DataTable currentOptions = getVariable(V_SETTING_SYNC_OPTIONS, getContextManager().getCallerController());
    DataTable newOptions = new DataTable(SettingSynchronizationOptionsFormat.FORMAT);

    for (Map.Entry<String, SettingSynchronizationOptions> entry : options.entrySet())
    {
      newOptions.addRecord(DeviceHelper.convertSyncOptionsToRecord(entry.getKey(), entry.getKey(), entry.getValue()));
    }

    DataTableReplication.copy(newOptions, currentOptions);
    setVariable(V_SETTING_SYNC_OPTIONS, getContextManager().getCallerController(), currentOptions);
  }

  @SuppressWarnings("unused")
  public DataTable callFsynchronize(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // Requests an extended-status sync and returns null; the function's output format is empty.
    requestSynchronization(true);
    return null;
  }

  @SuppressWarnings("unused")
  public DataTable callFreset(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // The manager is stopped and removed first, so any synchronization request made before the
    // restart at the end is dropped by canUseSynchronizationManager.
    stopSynchronizationManager();
    disconnect();

    requestReconnection();
    requestAssetsUpdate();

    // Removes every device-defined variable with its stored value, every device function with its
    // matching action, and every device event, then clears variable and setting statuses.
    for (VariableDefinition vd : getVariableDefinitions(getContextManager().getCallerController(), "remote"))
    {
      removeVariableValue(vd);
      removeVariableDefinition(vd.getName());
    }

    clearVariableStatuses();
    clearSettingStatuses();

    for (FunctionDefinition fd : getFunctionDefinitions(getContextManager().getCallerController(), "remote"))
    {
      removeFunctionDefinition(fd.getName());
      removeActionDefinition(fd.getName());
    }

    for (EventDefinition ed : getEventDefinitions(getContextManager().getCallerController(), "remote"))
    {
      removeEventDefinition(ed.getName());
    }

    // Resetting the cache variable drops the cached type, the last sync time and the
    // statistics-approved flag.
    setVariable(V_CACHE, getContextManager().getCallerController(), getDefaultValue(getVariableDefinition(V_CACHE)));

    // The three definition caches are reset to their defaults and the definitions are rebuilt from
    // those defaults; the restart with zero delay then triggers a sync at once.
    updateVariableDefinitionsFromDataTable(resetVariableValue(V_VARIABLES_CACHE));
    updateFunctionDefinitionsFromDataTable(resetVariableValue(V_FUNCTIONS_CACHE));
    updateEventDefinitionsFromDataTable(resetVariableValue(V_EVENTS_CACHE));
    updateGlobalSyncStatus();

    startSynchronizationManager(getGenericProperties().getSyncPeriod(), 0);

    return null;
  }

  //
  // Private methods.
  //

  private void reinitializeGenericProperties() throws ContextException
  {
    // Reloads the properties, then replaces the controller only when the configured type differs
    // from the installed one. If creating, installing or starting the new controller fails, the
    // field is set to null and a ContextException is thrown, which skips the suspend, period and
    // status steps below.
    genericProperties = fetchGeneralProperties();

    if (controller == null || !Util.equals(genericProperties.getType(), controller.getType()))
    {
      if (controller != null)
      {
        controller.stop();
        controller.uninstall();
      }

      try
      {
        controller = LinkServer.getDeviceManager().createController(genericProperties.getType());
        controller.install(this);
        controller.start();
      }
      catch (Exception ex)
      {
        controller = null;
        throw new ContextException(Lsres.get().getString("devErrChangingType") + ex.getMessage(), ex);
      }
    }

    // A suspended device is disconnected here without the isUsesConnections check made by
    // disconnect(); driver errors are logged.
    if (genericProperties.isSuspend())
    {
      try
      {
        getDriver().disconnect();
      }
      catch (DeviceException ex)
      {
        Logger.getLogger("ag.device").error("Error while disconnecting from suspended device", ex);
      }
    }

    // Requires a synchronization manager, which setupMyself or start creates.
    setSynchronizationPeriod(genericProperties.getSyncPeriod());
    updateDescription();
    updateGlobalOnlineStatus();
  }

  private void updateSynchronizationOptions(DataTable data, boolean check) throws ContextException
  {
    // With no table given, the stored options are read; setupMyself uses this path.
    if (data == null)
    {
      data = executeDefaultGetter(V_SETTING_SYNC_OPTIONS, getContextManager().getCallerController());
    }

    Map<String, SettingSynchronizationOptions> newSyncOptions = new HashMap<String, SettingSynchronizationOptions>();
    SettingSynchronizationOptions so;
    String variable;

    // The new map is built completely before the swap, so a failing record leaves the previous
    // options in place; the old handlers are deinitialized only after the new ones are installed.
    for (DataRecord rec : data)
    {
      variable = rec.getString("name");
      so = (SettingSynchronizationOptions) DataTableConversion.beanFromRecord(rec, SettingSynchronizationOptions.class, SettingSynchronizationOptionsFormat.FORMAT, true);

      initializeSynchronizationOptions(variable, so, check);
      newSyncOptions.put(variable, so);
    }

    Map<String, SettingSynchronizationOptions> oldSyncOptions = settingSynchronizationOptions;
    settingSynchronizationOptions = newSyncOptions;

    for (SettingSynchronizationOptions oldOp : oldSyncOptions.values())
    {
      oldOp.getSynchronizationHandler().deinitialize();
    }

    oldSyncOptions.clear();

    // Every remote variable then gets its update-event policy and sync status refreshed from the
    // new options, and the statuses are saved.
    for (VariableDefinition vd : getVariableDefinitions(getContextManager().getCallerController(), "remote"))
    {
      setUpdateEventsGenerationPolicy(vd.getName());
      updateVariableSyncStatus(vd.getName(), false);
    }

    saveVariableStatuses();
  }

  private void loadSettingStatuses() throws ContextException
  {
    // Restores statuses stored by persistSettingStatuses, reading fields by name.
    DataTable statuses = getVariable(V_SETTING_STATUSES, getContextManager().getCallerController());

    for (DataRecord rec : statuses)
    {
      String name = rec.getString("name");
      DeviceSettingStatus status = new DeviceSettingStatus();

      status.setTime(rec.getDate("time"));
      status.setDuration(rec.getLong("duration"));
      status.setUpdated(rec.getBoolean("updated"));
      status.setDirection(rec.getInt("direction"));
      status.setError(rec.getString("error"));

      settingStatuses.put(name, status);
    }
  }

  private void updateCustomSyncTasks() throws ContextException
  {
    for (VariableDefinition vd : getVariableDefinitions(getContextManager().getCallerController(), "remote"))
    {
      updateCustomSyncTask(vd);
    }
  }

  private void updateCustomSyncTask(VariableDefinition vd) throws ContextException
  {
    // Skipped when the context is not started or has no manager; otherwise the variable's periodic
    // task is set to its own sync period, and statistics are saved if their sync periods changed.
    if (!canUseSynchronizationManager())
      return;

    SettingSynchronizationOptions syncOptions = getSynchronizationOptions(vd.getName());
    getSynchronizationManager().updatePeriodicSyncTask(vd.getName(), new SynchronizationParameters(vd.getName()), syncOptions.getSyncPeriod());

    if (getContextStatistics().updateSyncPeriodFor(vd.getName(), this))
    {
      saveStatistics();
    }
  }

  /**
   * False when the context is not started, or is started but its manager has been removed, as
   * callFreset does for a while.
   */
  private boolean canUseSynchronizationManager()
  {
    if (!isStarted())
      return false;

    if (getSynchronizationManager() != null)
      return true;

    Logger.getLogger("ag.device.sync").debug("No synchronization manager in " + getPath() + ", context stopped?");

    return false;
  }

  @SuppressWarnings("unchecked")
  private DataTable resetVariableValue(String variableName) throws ContextException
  {
    // Stores the definition's default value and returns it, so callFreset can rebuild definitions
    // from the same table.
    VariableDefinition vd = getVariableDefinition(variableName);
    DataTable defaultValue = (DataTable) getDefaultValue(vd);
    setVariable(vd.getName(), getContextManager().getCallerController(), defaultValue);

    return defaultValue;
  }

  public void setDeviceType(String type) throws ContextException
  {
    // The type is validated before caching; getType later builds the context type from this value.
    if (!ContextUtils.isValidContextType(type))
    {
      throw new IllegalArgumentException("Illegal context type: " + type);
    }

    setVariableField(V_CACHE, VF_CACHE_TYPE, type, getContextManager().getCallerController());
  }

  private String getStatusComment()
  {
    // Joins the labels of the two current codes with a comma, e.g. connection 1 and sync 20 give
    // the "online" label, a comma, then the devSynchronized label.
    return CONNECTION_STATUS_COMMENTS.get(connectionStatus) + ", " + SYNC_STATUS_COMMENTS.get(syncStatus);
  }

  @SuppressWarnings("unchecked")
  public void updateDeviceSettingsCache(List<VariableDefinition> definitions) throws ContextException
  {
    // A definition outside the "remote" group is only logged and is still cached. Each entry is
    // stored in the form returned by its handler's getPersistentDefinition, and its sync status is
    // refreshed before the cache is written and the live definitions are reconciled.
    DataTable defs = new DataTable(VARIABLE_DEFINITION_FORMAT);

    for (VariableDefinition vd : definitions)
    {
      if (!"remote".equals(ContextUtils.getBaseGroup(vd.getGroup())))
      {
        Logger.getLogger("ag.device").warn("Invalid device setting variable group: " + vd.getGroup());
      }

      SettingSynchronizationOptions so = getSynchronizationOptions(vd.getName());
      VariableDefinition persistent = so.getSynchronizationHandler().getPersistentDefinition(vd);
      defs.addRecord(varDefToDataRecord(persistent));
      updateVariableSyncStatus(vd.getName(), false);
    }

    saveVariableStatuses();
    setVariable(V_VARIABLES_CACHE, getContextManager().getCallerController(), defs);
    updateVariableDefinitionsFromDataTable(defs);
  }

  @SuppressWarnings("unchecked")
  public void updateDeviceOperationsCache(List<FunctionDefinition> definitions) throws ContextException
  {
    // Clones of the definitions go into the cache table while the originals become the live
    // function definitions.
    DataTable defs = new DataTable(FUNCTION_DEFINITION_FORMAT);
    for (FunctionDefinition fd : definitions)
    {
      FunctionDefinition clone = fd.clone();
      defs.addRecord(funcDefToDataRecord(clone));
    }
    setVariable(V_FUNCTIONS_CACHE, getContextManager().getCallerController(), defs);
    updateFunctionDefinitions(definitions);
  }

  @SuppressWarnings("unchecked")
  public void updateDeviceEventsCache(List<EventDefinition> definitions) throws ContextException
  {
    // Clones are stored in the cache; the original list is passed on to become the live event
    // definitions.
    DataTable defs = new DataTable(EVENT_DEFINITION_FORMAT);
    for (EventDefinition fd : definitions)
    {
      EventDefinition clone = fd.clone();
      defs.addRecord(evtDefToDataRecord(clone));
    }
    setVariable(V_EVENTS_CACHE, getContextManager().getCallerController(), defs);
    updateEventDefinitions(definitions);
  }

  @Override
  public void setCustomSynchronizationHandler(String variable, SynchronizationHandler handler, boolean forceCustomSyncMode)
  {
    // The handler is registered first so createSynchronizationHandler can find it. With
    // forceCustomSyncMode, or when the options already use mode 100, the options get a handler set
    // up for this variable again.
    customSynchronizationHandlers.put(variable, handler);

    SettingSynchronizationOptions so = getSynchronizationOptions(variable);

    if (forceCustomSyncMode)
    {
      so.setMode(100);
    }

    if (so.getMode() == 100)
    {
      so.setSynchronizationHandler(handler);
      initializeSynchronizationOptions(variable, so, true);
    }
  }

  public void removeCustomSynchronizationHandler(String variable)
  {
    // After removal, options in mode 100 fall back to mode 0 and get a newly initialized normal
    // handler.
    customSynchronizationHandlers.remove(variable);

    SettingSynchronizationOptions so = getSynchronizationOptions(variable);

    if (so.getMode() == 100)
    {
      so.setMode(0);
      initializeSynchronizationOptions(variable, so, true);
    }
  }

  private void setUpdateEventsGenerationPolicy(String variable)
  {
    // Allows update events for the setting and keeps its change history for the update history
    // storage time from its options.
    SettingSynchronizationOptions options = getSynchronizationOptions(variable);
    VariableDefinition vd = getVariableDefinition(variable);

    vd.setAllowUpdateEvents(true);
    vd.setChangeEventsExpirationPeriod(options.getUpdateHistoryStorageTime());
  }

  private void unhideSettingsCache(List<VariableDefinition> variables) throws ContextException
  {
    // A setting stays hidden until its handler reports a server modification time; the definition
    // is then removed and added again with hidden cleared.
    for (VariableDefinition vd : variables)
    {
      SynchronizationHandler sh = getSynchronizationOptions(vd.getName()).getSynchronizationHandler();
      if (sh.getServerModificationTime() != null && vd.isHidden())
      {
        removeVariableDefinition(vd.getName());
        vd.setHidden(false);
        addVariableDefinition(vd);
      }
    }
  }

  //
  // Private helper methods.
  //

  private void updateFunctionDefinitionsFromDataTable(DataTable funcs) throws ContextException
  {
    // Rebuilds function definitions from cache rows and reconciles them through
    // updateFunctionDefinitions.
    List<FunctionDefinition> defs = new LinkedList<FunctionDefinition>();

    for (DataRecord rec : funcs)
    {
      defs.add(funcDefFromDataRecord(rec));
    }

    updateFunctionDefinitions(defs);
  }

  private void updateEventDefinitionsFromDataTable(DataTable events) throws ContextException
  {
    // Rebuilds event definitions from cache rows and reconciles them through
    // updateEventDefinitions.
    List<EventDefinition> defs = new LinkedList<EventDefinition>();

    for (DataRecord rec : events)
    {
      EventDefinition ed = evtDefFromDataRecord(rec);
      defs.add(ed);
    }

    updateEventDefinitions(defs);
  }

  private void updateVariableDefinitionsFromDataTable(DataTable vars) throws ContextException
  {
    // Each cached definition gets operator write permissions. A name already used by a different
    // definition outside the "remote" group is reported with an info event and skipped; a
    // different remote definition is removed so the new one can replace it.
    List<VariableDefinition> defs = new LinkedList<VariableDefinition>();

    for (DataRecord rec : vars)
    {
      VariableDefinition vd = varDefFromDataRecord(rec);
      vd.setWritePermissions(ServerPermissionChecker.getOperatorPermissions());

      VariableDefinition existing = getVariableDefinition(vd.getName());

      if (existing != null && !Util.equals(vd, existing))
      {
        if (!Util.equals(ContextUtils.getBaseGroup(existing.getGroup()), "remote"))
        {
          EventHelper.fireInfoEvent(this, 4, "Illegal device setting variable name: " + vd.getName());
          continue;
        }

        Logger.getLogger("ag.device.sync").debug("Removing device setting variable because format was changed: " + vd);
        removeVariableDefinition(vd.getName());
      }

      defs.add(vd);
    }

    // Removing CACHE_VARIABLE_DEFINITIONS that are not existing anymore

    for (VariableDefinition vd : getVariableDefinitions(getContextManager().getCallerController(), "remote"))
    {
      boolean found = false;

      for (VariableDefinition def : defs)
      {
        if (def.getName().equals(vd.getName()))
        {
          found = true;
          break;
        }
      }

      if (!found)
      {
        Logger.getLogger("ag.device.sync").debug("Removing device setting variable as not existing in device anymore: " + vd);
        removeVariableDefinition(vd.getName());
      }
    }

    // New definitions stay hidden until a server modification time exists, and each one not yet
    // present is added with its update-event policy.
    for (VariableDefinition vd : defs)
    {
      SynchronizationHandler sh = getSynchronizationOptions(vd.getName()).getSynchronizationHandler();
      if (sh.getServerModificationTime() == null)
      {
        vd.setHidden(true);
      }
      if (getVariableDefinition(vd.getName()) == null)
      {
        Logger.getLogger("ag.device.sync").debug("Adding device setting variable " + vd);
        addVariableDefinition(vd);
        setUpdateEventsGenerationPolicy(vd.getName());
      }
    }
  }

  private void updateFunctionDefinitions(List<FunctionDefinition> definitions) throws ContextException
  {
    // Existing remote functions that match a new name are kept, and those whose name is shared
    // with a non-remote action are reported with an info event and left in place; remote functions
    // missing from the new list are removed together with their actions.
    nextExisting:
    for (FunctionDefinition existing : getFunctionDefinitions(getContextManager().getCallerController(), "remote"))
    {
      boolean found = false;

      for (FunctionDefinition def : definitions)
      {
        if (def.getName().equals(existing.getName()))
        {
          // Illegal names are reported and left in place
          if (!Util.equals(ContextUtils.getBaseGroup(existing.getGroup()), "remote"))
          {
            EventHelper.fireInfoEvent(this, 4, "Illegal device function name: " + def.getName());
            continue nextExisting;
          }

          ActionDefinition ad = getActionDefinition(def.getName());
          if (ad != null && !Util.equals(ContextUtils.getBaseGroup(ad.getGroup()), "remote"))
          {
            EventHelper.fireInfoEvent(this, 4, "Illegal device action name: " + def.getName());
            continue nextExisting;
          }

          found = true;
          break;
        }
      }

      if (!found)
      {
        // Removing CACHE_FUNCTION_DEFINITIONS that are not existing anymore

        removeActionDefinition(existing.getName());
        removeFunctionDefinition(existing.getName());
      }
    }

    // A new function is added only when neither a function nor an action with that name exists.
    for (FunctionDefinition fd : definitions)
    {
      if (getFunctionDefinition(fd.getName()) == null && getActionDefinition(fd.getName()) == null)
      {
        addDeviceFunctionAndAction(fd);
      }
    }
  }

  private void addDeviceFunctionAndAction(FunctionDefinition fd)
  {
    // An equal existing definition is kept; a different one is removed along with any action of
    // the same name before the new one is added.
    FunctionDefinition existing = getFunctionDefinition(fd.getName());

    if (existing != null)
    {
      if (Util.equals(fd, existing))
      {
        return;
      }

      removeFunctionDefinition(fd.getName());
      ActionDefinition existingAction = getActionDefinition(fd.getName());

      if (existingAction != null)
      {
        removeActionDefinition(fd.getName());
      }
    }

    fd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
    // Calls to device functions are forwarded to the driver through deviceFunctionImplementation.
    fd.setImplementation(deviceFunctionImplementation);

    addFunctionDefinition(fd);

    // DeviceHelper may return no action for a function, in which case only the function is added.
    ServerActionDefinition ad = DeviceHelper.createDeviceAction(this, fd);

    if (ad != null)
    {
      ad.setPermissions(ServerPermissionChecker.getOperatorPermissions());
      addActionDefinition(ad);
    }
  }

  private void updateEventDefinitions(List<EventDefinition> definitions) throws ContextException
  {
    // Remote events that match a new name are kept, and those missing from the new list are
    // removed; new events are added only when no event with that name exists.
    nextExisting:
    for (EventDefinition existing : getEventDefinitions(getContextManager().getCallerController(), "remote"))
    {
      boolean found = false;

      for (EventDefinition def : definitions)
      {
        if (def.getName().equals(existing.getName()))
        {
          // Illegal names are reported and left in place
          if (!Util.equals(ContextUtils.getBaseGroup(existing.getGroup()), "remote"))
          {
            EventHelper.fireInfoEvent(this, 4, "Illegal device event name: " + def.getName());
            continue nextExisting;
          }

          found = true;
          break;
        }
      }

      if (!found)
      {
        // Removing CACHE_EVENT_DEFINITIONS that are not existing anymore

        removeEventDefinition(existing.getName());
      }
    }

    for (EventDefinition ed : definitions)
    {
      if (getEventDefinition(ed.getName()) == null)
      {
        addDeviceEvent(ed);
      }
    }
  }

  private void addDeviceEvent(EventDefinition ed)
  {
    // An existing definition that differs is left in place and an equal one is removed and added
    // again; updateEventDefinitions calls this only when no event with the name exists, so there
    // it always adds.
    EventDefinition existing = getEventDefinition(ed.getName());

    if (existing != null)
    {
      if (!Util.equals(ed, existing))
      {
        return;
      }

      removeEventDefinition(ed.getName());
    }

    addEventDefinition(ed);
  }

  /**
   * Picks the first status that applies: a stored sync error, the handler's custom status, waiting
   * for server-to-device when the value was updated on the server and is writable, the driver's
   * status, the last direction (1 device-to-server, 2 server-to-device), or an empty status.
   * Example: a setting with a stored error shows the error even if its handler has a status. Any
   * failure is logged.
   */
  public void updateVariableSyncStatus(String variable, boolean persistent)
  {
    try
    {
      VariableDefinition vd = getVariableDefinition(variable);
      SettingSynchronizationOptions syncOptions = getSynchronizationOptions(variable);
      SynchronizationHandler syncHandler = syncOptions.getSynchronizationHandler();
      DeviceSettingStatus status = getSettingStatus(variable);
      VariableStatus handlerProvidedStatus = syncHandler.getCustomStatus();
      VariableStatus driverProvidedStatus = null;

      try
      {
        driverProvidedStatus = getDriver().getCustomVariableStatus(variable);
      }
      catch (Exception ex)
      {
        Logger.getLogger("ag.device").warn("Error getting driver-provided setting status for variable: " + variable, ex);
      }

      VariableStatus variableStatus;

      if (status.getError() != null)
      {
        variableStatus = new VariableStatus("vs_sync_error", status.getError());
      }
      else if (handlerProvidedStatus != null)
      {
        variableStatus = handlerProvidedStatus;
      }
      else if (syncHandler.isUpdatedOnTheServer() && vd != null && vd.isWritable())
      {
        variableStatus = new VariableStatus("vs_sync_waiting", Lsres.get().getString("devWaitingSyncServerToDev"));
      }
      else if (driverProvidedStatus != null)
      {
        variableStatus = driverProvidedStatus;
      }
      else if (status.getDirection() == 1)
      {
        variableStatus = new VariableStatus("vs_sync_device_to_server", Lsres.get().getString("devSyncedDevToServer"));
      }
      else if (status.getDirection() == 2)
      {
        variableStatus = new VariableStatus("vs_sync_server_to_device", Lsres.get().getString("devSyncedServerToDev"));
      }
      else
      {
        variableStatus = new VariableStatus(null, null);
      }

      updateVariableStatus(variable, variableStatus, persistent);
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.device").warn("Error updating variable sync status for: " + variable, ex);
    }
  }

  private void updateGlobalOnlineStatus()
  {
    // Suspension or a failed dependency gives code 2; otherwise the tri-state online flag gives 3
    // for unknown, 1 for online and 0 for offline.
    if (getGenericProperties().isSuspend() || dependencyFailed)
    {
      setConnectionStatus(2);
    }
    else
    {
      if (online == null)
      {
        setConnectionStatus(3);
      }
      else
      {
        if (online)
        {
          setConnectionStatus(1);
        }
        else
        {
          setConnectionStatus(0);
        }
      }
    }
  }

  private void updateCurrentSyncStatus(Integer status, String message)
  {
    // Stores the current phase and message, then recomputes the global code from them at once.
    currentSyncStatus = status;
    currentSyncStatusMessage = message;

    updateGlobalSyncStatus();
  }

  public void updateGlobalSyncStatus()
  {
    try
    {
      // While a sync runs with extended status, enabled globally or by the run's parameters,
      // phases 0, 1 and 2 map to codes 70, 80 and 90.
      boolean globallyEnabled = getGenericProperties().isExtendedStatus();
      boolean currentlyEnabled = currentSyncParameters != null && currentSyncParameters.isShouldUseExtendedStatus();

      if ((globallyEnabled || currentlyEnabled) && currentSyncStatus != null)
      {
        switch (currentSyncStatus)
        {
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
            // The exception is caught by the outer catch below and only logged, so the sync status
            // stays unchanged.
            throw new ContextRuntimeException("Unknown current synchronization status: " + currentSyncStatus);
        }
      }
      else
      {
        //*******
        // Last sync failed?
        //*******

        if (lastSyncFailed)
        {
          setSyncStatus(40);
          return;
        }

        //*******
        // Q: Is there any setting variable with "waiting" status?
        //*******

        boolean waiting = false;
        boolean errors = false;
        // Outside the extended phases: a failed last run gives 40, no visible remote variable
        // gives 50, any variable with an error status gives 40, any waiting one gives 30, and
        // otherwise 20. Errors win over waiting, e.g. one error and two waiting variables give 40.
        List<VariableDefinition> vars = getVariableDefinitions(getContextManager().getCallerController(), "remote");

        //*******
        // Q: Is there any setting variable operating?
        //*******

        boolean found = false;
        for (VariableDefinition vd : vars)
        {
          if (!vd.isHidden())
          {
            found = true;
            break;
          }
        }

        //*******
        // A: No, it doesn't -> Not synchronized
        //*******

        if (!found)
        {
          setSyncStatus(50);
          return;
        }

        for (VariableDefinition vd : vars)
        {
          VariableStatus vs = getVariableStatus(vd.getName());

          if (vs != null)
          {
            String status = vs.getStatus();

            if (status != null)
            {
              if (status.equals("vs_sync_waiting"))
              {
                waiting = true;
              }

              if (status.equals("vs_sync_error"))
              {
                errors = true;
              }
            }
          }
        }

        if (errors)
        {
          setSyncStatus(40);
        }
        else if (waiting)
        {
          setSyncStatus(30);
        }
        else
        {
          setSyncStatus(20);
        }
      }
    }
    catch (Exception ex)
    {
      Logger.getLogger("ag.device").warn("Error updating global sync status", ex);
    }
  }

  private void setConnectionStatus(int connectionStatus)
  {
    // The combined status is recomputed on every call, but events fire only on a real change; any
    // change to a code other than 1, including 2 and 3, fires the offline message.
    int old = this.connectionStatus;
    this.connectionStatus = connectionStatus;
    updateStatus();

    if (old != this.connectionStatus)
    {
      EventHelper.fireUpdatedEvent(this, "status", getContextManager().getCallerController());

      if (connectionStatus == 1)
      {
        EventHelper.fireInfoEvent(this, 1, Lsres.get().getString("devDevIsOnline"));
      }
      else
      {
        EventHelper.fireInfoEvent(this, 1, Lsres.get().getString("devDevIsOffline"));
      }
    }
  }

  private void setSyncStatus(int syncStatus)
  {
    // The combined status is always recomputed; the update event fires only when the code changed.
    int old = this.syncStatus;
    this.syncStatus = syncStatus;
    updateStatus();

    if (syncStatus != old)
    {
      EventHelper.fireUpdatedEvent(this, "status", getContextManager().getCallerController());
    }
  }

  private void updateStatus()
  {
    // The two codes are added into a single status value, e.g. online (1) plus synchronized (20)
    // gives 21 and offline (0) plus error (40) gives 40; connection codes stay below 10 and sync
    // codes are multiples of 10, so each sum is distinct.
    setStatus(connectionStatus + syncStatus, getStatusComment());
  }

  private void processSyncError(String name, Exception ex)
  {
    String msg = MessageFormat.format(Lsres.get().getString("devErrSynchingValueOfItem"), new Object[]
    {
      name
    });
    // Uses the exception's toString when it has no message. The error stays on the setting until a
    // later successful syncVariable clears it, so the variable shows the error status meanwhile.
    String error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
    Logger.getLogger("ag.device").info(msg, ex);
    EventHelper.fireInfoEvent(this, 4, msg + ": " + error);
    DeviceSettingStatus ss = getSettingStatus(name);
    ss.setTime(new Date());
    ss.setError(Lsres.get().getString("devSyncErr") + ": " + error);
    updateVariableSyncStatus(name, false);
  }

  // ///////// Synchronizable interface

  public void requestSynchronization()
  {
    // Every public overload ends in the private requestSynchronization, which drops the request
    // when the context is not started or has no manager.
    requestSynchronization(new SynchronizationParameters());
  }

  public void requestSynchronization(boolean useExtendedStatus)
  {
    SynchronizationParameters sp = new SynchronizationParameters();
    sp.setShouldUseExtendedStatus(useExtendedStatus);

    requestSynchronization(sp);
  }

  public void requestSynchronization(String setting)
  {
    requestSynchronization(new SynchronizationParameters(setting));
  }

  private void requestSynchronization(SynchronizationParameters parameters)
  {
    if (!canUseSynchronizationManager())
      return;

    getSynchronizationManager().requestSynchronization(parameters);
  }

  @Override
  public void executeSynchronization(SynchronizationParameters parameters)
  {
    Logger log = Logger.getLogger("ag.device.sync");

    try
    {
      // Flags are reset at the start of every pass, so one failed run or dependency failure
      // affects only the status until the next pass.
      currentSyncParameters = parameters;
      lastSyncFailed = false;
      dependencyFailed = false;

      DeviceDriver driver = getDriver();

      // A suspended device returns early; the outer finally still clears the current parameters
      // and recomputes both statuses.
      if (getGenericProperties().isSuspend())
      {
        log.debug(getPath() + " is suspended, skipping synchronization");

        return;
      }

      String dependencyExpression = getGenericProperties().getDependency();

      // A non-empty dependency expression that evaluates to false marks the dependency as failed,
      // which shows as connection code 2, and the pass ends.
      if (dependencyExpression.length() > 0 && !evaluator.evaluateToBoolean(new Expression(dependencyExpression)))
      {
        EventHelper.fireInfoEvent(this, 1, Lsres.get().getString("devDeviceDependencyFailed"));
        dependencyFailed = true;
        updateGlobalOnlineStatus();
        return;
      }

      try
      {
        // The driver may veto the pass; a ContextException from the check is reported as an info
        // event and the pass is skipped.
        if (!driver.shouldSynchronize(parameters))
        {
          log.debug(getPath() + " tells that synchronization should not be performed");
          return;
        }
      }
      catch (ContextException ex)
      {
        EventHelper.fireInfoEvent(this, 1, Lsres.get().getString("devSkippingSync") + ex.getMessage());

        return;
      }

      // Paired with finishSynchronization in the inner finally, which runs on every return and
      // exception after this point.
      driver.startSynchronization();

      List<VariableDefinition> variables = new LinkedList<VariableDefinition>();

      try
      {
        updateCurrentSyncStatus(0, Lsres.get().getString("devConnectingToDevice"));

        // A live connection is reused unless reconnection was requested; otherwise any open
        // connection is closed and a new one opened. A failed connect marks the device offline,
        // logs at level 4 for a full pass and 1 otherwise, and ends the pass.
        if (driver.isUsesConnections())
        {
          if (driver.isConnected() && !reconnectionRequired)
          {
            setOnline(true);
          }
          else
          {
            if (driver.isConnected())
            {
              try
              {
                driver.disconnect();
              }
              catch (Exception ex)
              {
                log.warn("Disconnection failure", ex);
              }
            }

            try
            {
              driver.connect();
              setOnline(true);
            }
            catch (DeviceException ex)
            {
              logConnectionError(parameters.isFull() ? 4 : 1, ex);
              setOnline(false);

              return;
            }
          }
        }

        // Cleared only after the connection step succeeded, or for drivers without connections.
        reconnectionRequired = false;

        if (parameters.isConnectOnly())
        {
          return;
        }

        List<VariableDefinition> vars;
        List<FunctionDefinition> funcs;
        List<EventDefinition> evts;

        updateCurrentSyncStatus(1, Lsres.get().getString("devReadingMetadata"));

        // Assets are read from the driver only when none are known, merged with the stored server
        // assets and stored, so server-side edits survive; an empty driver answer leaves the list
        // empty, and the driver is asked again on the next pass.
        if (parameters.isShouldReadMetadata())
        {
          try
          {
            if (getDriver().isUsesAssets() && (assets == null || assets.size() == 0))
            {
              List<DeviceAssetDefinition> deviceAssets = getDriver().readAssets();

              if (deviceAssets.size() == 0)
              {
                Logger.getLogger("ag.device").debug("Driver has returned no asset definitions, it will be re-asked for definitions upon next sync");
              }

              List<DeviceAssetDefinition> serverAssets = fetchAssets();

              DeviceHelper.mergeAssetsDefinitions(deviceAssets, serverAssets);
              assets = deviceAssets;

              executeDefaultSetter(V_ASSETS, getContextManager().getCallerController(), convertAssetsToDataTable(assets));
            }

            if (driver.isUsesAssets())
            {
              vars = driver.readVariableDefinitions(assets);
            }
            else
            {
              vars = driver.readVariableDefinitions();
            }

            // Each driver read is followed by an interrupt check so a stopped manager can abort
            // the pass; the finally blocks still run.
            if (Thread.currentThread().isInterrupted())
            {
              return;
            }

            if (vars != null)
            {
              List<VariableDefinition> curVars = getVariableDefinitions(getContextManager().getCallerController(), "remote");

              // Settings are recached only when the driver's list differs from the current remote
              // definitions; each new definition then gets its periodic task and, while statistics
              // are not approved, default statistics channels.
              if (vars.size() != curVars.size() || !vars.equals(curVars))
              {
                updateDeviceSettingsCache(vars);
                boolean statisticsApproved = isStatisticsApproved();

                for (VariableDefinition vd : vars)
                {
                  updateCustomSyncTask(vd);

                  if (!statisticsApproved)
                  {
                    createDefaultStatisticsChannels(vd);
                  }
                }
              }
            }

            if (driver.isUsesAssets())
            {
              funcs = driver.readFunctionDefinitions(assets);
            }
            else
            {
              funcs = driver.readFunctionDefinitions();
            }

            if (Thread.currentThread().isInterrupted())
            {
              return;
            }

            // Function and event caches are rewritten only when the driver returned a list that
            // differs from the current remote definitions; a null list leaves them unchanged.
            List<FunctionDefinition> curFuncs = getFunctionDefinitions(getContextManager().getCallerController(), "remote");

            if (funcs != null && (funcs.size() != curFuncs.size() || !funcs.equals(curFuncs)))
            {
              updateDeviceOperationsCache(funcs);
            }

            if (driver.isUsesAssets())
            {
              evts = driver.readEventDefinitions(assets);
            }
            else
            {
              evts = driver.readEventDefinitions();
            }

            if (Thread.currentThread().isInterrupted())
            {
              return;
            }

            List<EventDefinition> curEvts = getEventDefinitions(getContextManager().getCallerController(), "remote");

            if (evts != null && (evts.size() != curEvts.size() || !evts.equals(curEvts)))
            {
              updateDeviceEventsCache(evts);
            }
          }
          catch (DisconnectionException ex)
          {
            // Losing the connection while reading metadata marks reconnection as required, reports
            // the device offline, disconnects and ends the pass.
            reconnectionRequired = true;
            EventHelper.fireInfoEvent(this, 3, Lsres.get().getString("devDisconnectedWhileReadingMetadata") + ": " + ex.getMessage());
            log.info(Lsres.get().getString("devDisconnectedWhileReadingMetadata"), ex);
            setOnline(false);
            driver.disconnect();

            return;
          }
        }

        updateCurrentSyncStatus(2, Lsres.get().getString("devSynchronizingSettings"));

        // A request naming settings is limited to the names that exist and belong to the "remote"
        // group; unknown names are ignored. Without names, every remote setting is synchronized.
        if (parameters.getSettings() != null)
        {
          for (String setting : parameters.getSettings())
          {
            VariableDefinition vd = getVariableDefinition(setting);
            if (vd != null && Util.equals(ContextUtils.getBaseGroup(vd.getGroup()), "remote"))
            {
              variables.add(vd);
            }
          }
        }
        else
        {
          variables.addAll(getVariableDefinitions(getContextManager().getCallerController(), "remote"));
        }

        for (VariableDefinition vd : variables)
        {
          try
          {
            if (Thread.currentThread().isInterrupted())
            {
              return;
            }

            SettingSynchronizationOptions sso = getSynchronizationOptions(vd.getName());
            SynchronizationHandler sh = sso.getSynchronizationHandler();

            sh.startSynchronization();

            Date serverTime = sh.getServerModificationTime();
            Date deviceTime = sh.getDeviceModificationTime();

            // The handler may disable synchronization for its setting, which then is skipped in
            // this pass.
            if (!sh.isSynchronizationEnabled())
            {
              if (log.isDebugEnabled())
                log.debug("Synchronization of variable '" + vd.getName() + "' is disabled by synchronization handler (" + sh + "), skipping");

              continue;
            }

            ValueReader deviceReader = createDeviceReader(vd);
            ValueWriter deviceWriter = createDeviceWriter(vd);

            // A non-null result is the time the value was synchronized, which is passed to the
            // driver as the new modification time of the setting.
            Date newTime = syncVariable(vd, sso, sh.getDirectionOverride(), serverTime, deviceTime, sh.isUpdatedOnTheServer(), sh.createServerReader(), sh.createServerWriter(), deviceReader, deviceWriter);

            if (newTime != null)
            {
              driver.updateVariableModificationTime(vd.getName(), newTime);
            }
          }
          catch (DisconnectionException ex)
          {
            // A lost connection during one setting ends the whole pass and requests reconnection
            // for the next one.
            EventHelper.fireInfoEvent(this, 3, Lsres.get().getString("devDisconnectedDuringSync") + ": " + ex.getMessage());
            log.info(Lsres.get().getString("devDisconnectedDuringSync") + " (" + vd.toDetailedString() + ")", ex);
            setOnline(false);
            driver.disconnect();

            requestReconnection();

            return;
          }
          catch (Exception ex)
          {
            // Other failures are recorded on the setting and the loop continues with the next one,
            // unless the generic properties ask to interrupt on error, which also requests
            // reconnection.
            processSyncError(vd.getName(), ex);

            if (getGenericProperties().isInterruptOnError())
            {
              requestReconnection();
              log.info("Interrupting synchronization on error");

              return;
            }
          }
        }
      }
      finally
      {
        driver.finishSynchronization();

        // Statuses are saved only when the parameters ask for it, while the in-memory last sync
        // time is always updated; settings synced in this pass are then shown.
        if (parameters.isShouldPersistStatus())
        {
          persistSettingStatuses();
          saveVariableStatuses();
        }

        updateLastSyncTime(new Date(), parameters.isShouldPersistStatus());
        unhideSettingsCache(variables);

        if (parameters.isFull())
        {
          fireEvent(E_SYNCHRONIZED);
        }
      }
    }
    catch (Throwable ex)
    {
      // Any Throwable that escapes, including one from the inner finally, marks the pass as failed
      // and requires reconnection before the next one.
      log.warn(Lsres.get().getString("devUnexpectedSyncError"), ex);
      EventHelper.fireInfoEvent(this, 4, Lsres.get().getString("devUnexpectedSyncError") + ": " + ex.getMessage());

      lastSyncFailed = true;
      reconnectionRequired = true;
      updateGlobalSyncStatus();
    }
    finally
    {
      // Runs on every exit, including early returns: clears the pass state, recomputes the online
      // code and the sync code.
      currentSyncParameters = null;
      updateGlobalOnlineStatus();
      updateCurrentSyncStatus(null, null);
    }
  }

  private void logConnectionError(int level, Exception ex)
  {
    // The level chosen by the caller sets the severity of the info event; the stack trace goes to
    // the debug log.
    EventHelper.fireInfoEvent(this, level, Lsres.get().getString("devFailedToConnect") + ": " + ex.getMessage());

    Logger.getLogger("ag.device.sync").debug(Lsres.get().getString("devFailedToConnect"), ex);
  }

  public Date syncVariable(VariableDefinition vd, SettingSynchronizationOptions sso, int directionOverride, Date serverTime, Date deviceTime, boolean updatedInServerCache, ValueReader serverReader, ValueWriter serverWriter, ValueReader deviceReader, ValueWriter deviceWriter) throws DisconnectionException, ContextException, DeviceException
  {
    Logger log = Logger.getLogger("ag.device.sync");
    long syncStartTime = System.currentTimeMillis();

    boolean synched = false;
    Date thisTime = new Date();

    // With both times known, an older server time means device-to-server (1), a newer one
    // server-to-device (2), and equal times mean no sync. Without both, a value updated in the
    // server cache goes to the device and any other goes to the server. A non-zero override wins.
    // Example: server 10:00 and device 10:05 give direction 1.
    boolean haveBothTimes = deviceTime != null && serverTime != null;

    boolean canToServer = serverWriter != null;
    boolean shouldToServer = haveBothTimes ? serverTime.compareTo(deviceTime) < 0 : !updatedInServerCache;

    boolean canToDevice = deviceWriter != null;
    boolean shouldToDevice = haveBothTimes ? serverTime.compareTo(deviceTime) > 0 : updatedInServerCache;

    int direction = -1;

    if (directionOverride != 0)
    {
      direction = directionOverride;
    }
    else if (shouldToDevice)
    {
      direction = 2;
    }
    else if (shouldToServer)
    {
      direction = 1;
    }

    DeviceSettingStatus settingStatus = getSettingStatus(vd.getName());

    if (direction == 2)
    {
      if (canToDevice)
      {
        if (log.isDebugEnabled())
        {
          DateFormat formatter = DateUtils.createDateFormatter();

          log.debug("Synchronizing variable '" + vd.getName() + "' from " + serverReader + " to " + deviceWriter + " (updated: " + updatedInServerCache + ", server time: " + (serverTime != null ? formatter.format(serverTime) : serverTime) + ", device time: " + (deviceTime != null ? formatter.format(deviceTime) : deviceTime) + ", changing to: " + formatter.format(thisTime) + ")");
        }

        long writeStartTime = System.currentTimeMillis();
        // The server value is written to the device; the setting's time, duration and updated flag
        // change only when this sync is later than the stored time, but the direction and cleared
        // error are always recorded.
        deviceWriter.write(serverReader.read());
        long writeTime = System.currentTimeMillis() - writeStartTime;

        if (thisTime.getTime() > settingStatus.getTime().getTime())
        {
          settingStatus.setUpdated(false);
          settingStatus.setTime(thisTime);
          settingStatus.setDuration(writeTime);
        }

        settingStatus.setDirection(2);
        settingStatus.setError(null);
        synched = true;
      }
      else
      {
        log.info("Need to sync variable '" + vd.getName() + "' from server to device but operation is not allowed");
      }
    }

    if (direction == 1)
    {
      if (canToServer)
      {
        if (log.isDebugEnabled())
        {
          DateFormat formatter = DateUtils.createDateFormatter();

          log.debug("Synchronizing variable '" + vd.getName() + "' from " + deviceReader + " to " + serverWriter + " (updated: " + updatedInServerCache + ", server time: " + (serverTime != null ? formatter.format(serverTime) : serverTime) + ", device time: " + (deviceTime != null ? formatter.format(deviceTime) : deviceTime) + ", changing to: " + formatter.format(thisTime) + ")");
        }

        long readStartTime = System.currentTimeMillis();
        DataTable newValue = deviceReader.read();
        long readTime = System.currentTimeMillis() - readStartTime;

        // When equal historical values are not to be saved, the device value is compared with the
        // server value; a setting already cached on the server (server time set) with an equal
        // value is skipped without writing.
        boolean shouldSaveOnServer = true;

        if (!sso.isSaveEqualHistoricalValues())
        {
          shouldSaveOnServer = serverReader != null && !Util.equals(serverReader.read(), newValue);
        }

        if (serverTime != null && !shouldSaveOnServer)
        {
          if (log.isDebugEnabled())
          {
            log.debug("Skipping cache update for '" + vd.getName() + "' as it was already cached and new value is equal to the old one: " + newValue);
          }
        }
        else
        {
          Boolean passedFilter = true;
          Expression filter = sso.getFilterExpression();

          // The shared evaluator is locked while its default table holds the new value, so
          // concurrent passes do not see each other's tables; the table is cleared in finally. An
          // evaluation error is logged and the value is still written, since passedFilter stays
          // true.
          if (filter != null)
          synchronized (evaluator)
          {
            try
            {
              evaluator.getDefaultResolver().setDefaultTable(newValue);
              passedFilter = evaluator.evaluateToBoolean(filter);
            }
            catch (Exception ex)
            {
              log.warn("Error evaluating filter expression for '" + vd.getName() + "'", ex);
            }
            finally
            {
              evaluator.getDefaultResolver().setDefaultTable(null);
            }
          }

          if (passedFilter)
          {
            serverWriter.write(newValue);
          }
          else
          {
            if (log.isDebugEnabled())
            {
              log.debug("Device value for variable '" + vd.getName() + "' doesn't pass the filter: " + newValue.dataAsString());
            }
          }
        }

        // The status is updated even when the cache write was skipped or the filter rejected the
        // value, so the setting still counts as synchronized.
        settingStatus.setDirection(1);
        settingStatus.setTime(thisTime);
        settingStatus.setDuration(readTime);
        settingStatus.setError(null);
        synched = true;
      }
      else
      {
        log.info("Need to sync variable '" + vd.getName() + "' from device to server but server operation is not allowed");
      }
    }

    // Refreshes the variable status only after a successful direction; otherwise the reason is
    // logged at debug level.
    if (synched)
    {
      updateVariableSyncStatus(vd.getName(), false);
    }
    else if (log.isDebugEnabled())
    {
      DateFormat formatter = DateUtils.createDateFormatter();

      log.debug("Skipping synchronization of variable '" + vd.getName() + "' in context '" + getPath() + "': server time '" + (serverTime != null ? formatter.format(serverTime) : serverTime) + "', device time '" + (deviceTime != null ? formatter.format(deviceTime) : deviceTime) + "', updated in cache: '" + updatedInServerCache + "'");
    }

    Long syncEndTime = System.currentTimeMillis();
    // Example: a 45 s sync logs at DEBUG and a 200 s sync at INFO; anything up to 30 s is not
    // logged here.
    if (syncEndTime - syncStartTime > LOW_PERFORMANCE_THRESHOLD)
    {
      Level level = (syncEndTime - syncStartTime > VERY_LOW_PERFORMANCE_THRESHOLD) ? Level.INFO : Level.DEBUG;
      Logger.getLogger("ag.performance").log(level, "Synchronization of variable '" + vd.getName() + "' of '" + toString() + "' took " + (syncEndTime - syncStartTime) + " milliseconds");
    }

    // Returns the time taken at the start of this call, which the caller passes to the driver as
    // the new modification time, or null when nothing was synchronized.
    return synched ? thisTime : null;
  }

  /**
   * DeviceController can provide the value of the variable as first approach in case when the value should be updated
   * in real time without wait for the next sync iteration.
   */
  public void asyncVariableUpdate(String variable, final DataTable value) throws DisconnectionException, ContextException, DeviceException
  {
    // The reader returns the pushed value as the device value. The device time is set to now and
    // no device writer is given, so with an earlier server time the value flows to the server, and
    // a server-to-device direction is only logged as not allowed.
    ValueReader deviceReader = new AbstractValueReader(Cres.get().getString("device"))
    {
      @Override
      public DataTable read() throws ContextException, DeviceException
      {
        return value;
      }
    };

    SettingSynchronizationOptions sso = getSynchronizationOptions(variable);
    SynchronizationHandler sh = sso.getSynchronizationHandler();

    ValueReader serverReader = sh.createServerReader();
    ValueWriter serverWriter = sh.createServerWriter();

    VariableDefinition vd = getVariableDefinition(variable);
    syncVariable(vd, sso, 0, sh.getServerModificationTime(), new Date(), sh.isUpdatedOnTheServer(), serverReader, serverWriter, deviceReader, null);
  }

  protected ValueWriter createDeviceWriter(final VariableDefinition vd)
  {
    return new AbstractValueWriter(Cres.get().getString("device"))
    {
      @Override
      public void write(DataTable value) throws ContextException, DeviceException, DisconnectionException
      {
        // Passes the captured device-side value only when the driver uses that cache, then puts
        // null back under the key so the next user write captures a fresh value.
        DataTable deviceValue = deviceValuesCache.get(vd.getName());

        getDriver().writeVariableValue(vd, value, driver.isUseDeviceSideValuesCache() ? deviceValue : null);

        deviceValuesCache.put(vd.getName(), null);
      }
    };
  }

  protected ValueReader createDeviceReader(final VariableDefinition vd)
  {
    return new AbstractValueReader(Cres.get().getString("device"))
    {
      @Override
      public DataTable read() throws ContextException, DeviceException, DisconnectionException
      {
        // Each read goes to the driver at the time it is made, not to the cached server value.
        return getDriver().readVariableValue(vd);
      }
    };
  }

  protected void startSynchronizationManager(long syncPeriod, long firstSyncDelay)
  {
    // Creates a manager if stop or reset removed it, then starts it with the given period and
    // first delay.
    ensureSynchronizationManager();
    getSynchronizationManager().start(syncPeriod, firstSyncDelay);
  }

  protected void stopSynchronizationManager()
  {
    // Clears the field after stopping, so later requests are dropped and setSynchronizationPeriod
    // has no manager until a new one is created.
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

  // ////////// Other public methods and properties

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

  public UserContext getUserContext()
  {
    return userContext;
  }

  @Override
  public CallerController getCallerController()
  {
    // Uses the owner's caller controller when there is an owner, else the context manager's.
    return getUserContext() != null ? getUserContext().getCallerController() : getContextManager().getCallerController();
  }

  public ServerDeviceController getController()
  {
    return controller;
  }

  public void setDriver(DeviceDriver driver)
  {
    // The driver can be set only once; a second call throws IllegalStateException.
    if (this.driver != null)
      throw new IllegalStateException("Device driver already set");

    this.driver = driver;
  }

  @Override
  public DeviceDriver getDriver()
  {
    return driver;
  }

  public String getDescription(boolean useFullNames)
  {
    return useFullNames ? getFullDescription() : getSimpleDescription();
  }

  public void setDefaultSynchronizationPeriod(long defaultSynchronizationPeriod)
  {
    this.defaultSynchronizationPeriod = defaultSynchronizationPeriod;
  }

  protected void setSynchronizationPeriod(long syncPeriod) throws ContextException
  {
    // Requires a manager; the statistics are saved when their sync periods changed.
    getSynchronizationManager().setMainSynchronizationPeriod(syncPeriod);

    if (getContextStatistics().updateSyncPeriodFor(null, this))
    {
      saveStatistics();
    }
  }

  DataTable convertAssetsToDataTable(List<DeviceAssetDefinition> assets) throws DataTableException
  {
    // Turns the asset beans into a table in the asset format; used to store the merged assets
    // during sync.
    return DataTableConversion.beansToTable(assets, DeviceAssetDefinition.FORMAT, true);
  }

  @Override
  public boolean isOnline()
  {
    // The unknown state (null) reads as offline.
    return online != null ? online : false;
  }

  public void setOnline(boolean online)
  {
    Boolean previous = this.online;

    this.online = online;

    // Statuses are recomputed only on a change, e.g. the first false after null switches code 3 to
    // 0, while repeated falses do nothing.
    if (!Util.equals(previous, online))
    {
      updateGlobalOnlineStatus();
    }
  }


  /**
   * Installed on every device function by addDeviceFunctionAndAction; it forwards the call to the
   * driver and wraps any failure in a ContextException with the same message.
   */
  private final FunctionImplementation deviceFunctionImplementation = new FunctionImplementation()
  {
    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
    {
      try
      {
        return getDriver().executeFunction(def, parameters);
      }
      catch (Exception ex)
      {
        throw new ContextException(ex.getMessage(), ex);
      }
    }
  };

}
