/*
 * Represents one device as a server context and keeps the server-side copy in step with a
 * DeviceDriver. setupMyself declares the status, access, cache and synchronization variables,
 * functions and actions, then restores remote definitions from the cached tables. start launches a
 * SynchronizationManager for executeSynchronization, which connects, refreshes assets and
 * definitions, and moves each remote variable one way through syncVariable. Writes to remote
 * variables are filtered, stored in a per-variable SynchronizationHandler and queued for sync,
 * while writes to access variables run an AccessSettingReinizializer. Connection and sync codes
 * are summed into the context status, and per-setting DeviceSettingStatus records are persisted
 * only when the cache mode is 0.
 */
package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.KeyStroke;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultRequestController;
import com.renretec.aggregate.common.context.EntityDefinition;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.FunctionImplementation;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.UncheckedCallerController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.VariableStatus;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.device.AccessSettingReinizializer;
import com.renretec.aggregate.common.device.DeviceAssetDefinition;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.DeviceDriver;
import com.renretec.aggregate.common.device.DeviceEntityDescriptor;
import com.renretec.aggregate.common.device.DeviceEntityDescriptorList;
import com.renretec.aggregate.common.device.DeviceException;
import com.renretec.aggregate.common.device.DeviceSettingStatus;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.device.ServerDeviceController;
import com.renretec.aggregate.common.device.SynchronousRequestController;
import com.renretec.aggregate.common.device.sync.AbstractValueReader;
import com.renretec.aggregate.common.device.sync.AbstractValueWriter;
import com.renretec.aggregate.common.device.sync.SettingSynchronizationOptions;
import com.renretec.aggregate.common.device.sync.SynchronizationHandler;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.device.sync.SynchronizationResult;
import com.renretec.aggregate.common.device.sync.ValueReader;
import com.renretec.aggregate.common.device.sync.ValueWriter;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.FireEventRequestController;
import com.renretec.aggregate.common.expression.EvaluationException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.DeviceContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.DateUtils;
import com.renretec.aggregate.common.util.GisUtils;
import com.renretec.aggregate.common.util.Pair;
import com.renretec.aggregate.common.util.Quality;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.SyntaxErrorException;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.ServerContextUtils;
import com.renretec.linkserver.device.sync.DirectSynchronizationHandler;
import com.renretec.linkserver.device.sync.DirectWriteSynchronizationHandler;
import com.renretec.linkserver.device.sync.DisabledSynchronizationHandler;
import com.renretec.linkserver.device.sync.IgnoreModtimeSynchronizationHandler;
import com.renretec.linkserver.device.sync.MasterValueSynchronizationHandler;
import com.renretec.linkserver.device.sync.NormalSynchronizationHandler;
import com.renretec.linkserver.device.sync.ReadOnlySynchronizationHandler;
import com.renretec.linkserver.device.sync.ServerSynchronizationHelper;
import com.renretec.linkserver.device.sync.Synchronizable;
import com.renretec.linkserver.device.sync.SynchronizationManager;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.security.SecurityDirector;
import com.renretec.linkserver.statistics.ChannelDefinition;
import com.renretec.linkserver.statistics.ContextStatistics;
import com.renretec.linkserver.user.UserContext;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base device context that defines the shared formats and event definitions for devices, keeps
 * process-wide operation counters, and holds the per-instance status, sync status and color.
 *
 * Context that represents one device and routes its variables, functions and events through a
 * single DeviceDriver. Device access is serialized by one reentrant lock, shared with the
 * synchronization code through getSynchronizationLock().
 */
public class DefaultDeviceContext<C extends ServerContext, M extends ServerContextManager> extends EditableChildContext<C, M> implements Synchronizable<SynchronizationParameters>, DeviceContext<C, M>, DeviceContextConstants
{
  /**
   * Localized label given to every device-side AbstractValueReader and AbstractValueWriter built
   * in this class: createDeviceReader, createDeviceWriter and the one-shot reader in
   * asyncVariableUpdate.
   */
  private static final String DEVICE = Cres.get().getString("device");

  /**
   * These texts are used twice: as selection labels for sync codes 80 and 90 in
   * SYNC_STATUS_COMMENTS, and as the phase messages passed to updateCurrentSyncStatus in
   * executeSynchronization. Sharing one constant keeps the two texts the same.
   */
  private static final String DEV_READING_METADATA = Lsres.get().getString("devReadingMetadata");
  private static final String DEV_SYNCHRONIZING_SETTINGS = Lsres.get().getString("devSynchronizingSettings");

  /**
   * Statuses attached to remote variables by updateVariableSyncStatus. The id strings matter:
   * checkVariableStatus compares "vs_sync_waiting" and "vs_sync_error" literally, and counts any
   * other non-null id, including both synchronized ids here, as OK.
   */
  private static final VariableStatus VARIABLE_STATUS_SYNCHRONIZED_SERVER_TO_DEVICE = new VariableStatus("vs_sync_server_to_device", Lsres.get().getString("devSyncedServerToDev"));
  private static final VariableStatus VARIABLE_STATUS_SYNCHRONIZED_DEVICE_TO_SERVER = new VariableStatus("vs_sync_device_to_server", Lsres.get().getString("devSyncedDevToServer"));
  private static final VariableStatus VARIABLE_STATUS_WAITING = new VariableStatus("vs_sync_waiting", Lsres.get().getString("devWaitingSyncServerToDev"));

  public static final int CUSTOM_SYNC_TASKS_DEFAULT_SIZE = 500000;

  public static final int DEFAULT_SETTINGS_DEFAULT_QUALITY = Quality.GOOD_NON_SPECIFIC;

  /**
   * 5 * 60 * 1000 = 300000 ms, five minutes.
   */
  public static final long DEFAULT_SYNCHRONIZATION_PERIOD = 5 * 60 * 1000;

  /**
   * 180000 ms is three minutes and 30000 ms is thirty seconds, the same limits syncVariable writes
   * inline when choosing the log level for a slow variable synchronization.
   */
  private static final int VERY_LOW_PERFORMANCE_THRESHOLD = 180000;
  private static final int LOW_PERFORMANCE_THRESHOLD = 30000;

  /**
   * Both controllers are unchecked and built the same way. They are separate objects, so anything
   * that tells them apart can only compare references.
   * The two controllers are separate instances, so the sync code can tell them apart by identity.
   */
  public static final CallerController NORMAL_CALLER_CONTROLLER = new UncheckedCallerController();

  /**
   * The caller controller which prevents firing of the change events on
   * all variables set using it
   */
  public static final CallerController SUPPRESSING_CALLER_CONTROLLER = new UncheckedCallerController();

  /**
   * syncVariable passes this request to every reader and writer it calls. setDeviceVariableImpl
   * compares the incoming request to it by reference, and a match means the write came from the
   * device side: the filter, the handler cache write and the new sync request are then skipped.
   */
  public static final RequestController DEVICE_CONTROLLER_REQUEST = new DefaultRequestController(DefaultDeviceContext.class);

  /**
   * Insertion-ordered maps from status code to localized text, filled in the static block.
   * addStatusVariable turns each entry into a selection value of the status format, and
   * getStatusComment joins one entry from each map.
   */
  public static Map<Integer, String> CONNECTION_STATUS_COMMENTS = new LinkedHashMap<Integer, String>();
  public static Map<Integer, String> SYNC_STATUS_COMMENTS = new LinkedHashMap<Integer, String>();

  /**
   * Single string column "expression"; getVstatusExpressions adds one row per expression the
   * driver returns.
   */
  private static final TableFormat VFT_STATUS_EXPRESSIONS = new TableFormat();

  public static final String E_BACKDATED_CHANGE = "backdatedChange";
  /**
   * Built from a clone of EF_UPDATED, and the static block then drops its user field.
   * fireBackdatedChangeEvent fills each row positionally with the variable name followed by the
   * value.
   */
  public static final TableFormat EF_BACKDATED_CHANGE = EF_UPDATED.clone();
  public static final EventDefinition ED_BACKDATED_CHANGE;

  public static final String FIELD_NAME = "name";
  public static final String FIELD_DURATION = "duration";

  /**
   * Rows are built by getVsettingsStatus with positional addString, addLong and addBoolean calls,
   * so the field order set in the static block (name, setting, age, duration, updated, syncStatus)
   * must match those calls.
   */
  private static final TableFormat VFT_SETTINGS_STATUS = new TableFormat();

  /**
   * One-record table with a device type and the last sync time. getType and setDeviceType use the
   * type field, while getLastSyncTime and persistLastSyncTime use syncTime.
   */
  private static final TableFormat VFT_CACHE = new TableFormat(1, 1);

  /**
   * Input of the synchronize function: one nullable, hidden "variable" field. callFsynchronize
   * syncs just that variable when it is set and runs a full synchronization when it is null.
   */
  private static TableFormat FIFT_SYNCHRONIZE;

  /**
   * Output of the functionCalled event. deviceFunctionImplementation fires it with function name,
   * input table, output table and user name, in this field order.
   */
  private static TableFormat EFT_FUNCTION_CALLED;

  protected static final EventDefinition ED_FUNCTION_CALLED;

  /**
   * Empty, hidden event that executeSynchronization fires only at the end of a full
   * synchronization.
   */
  protected static final EventDefinition ED_SYNCHRONIZED;

  static {
    // Every variable write or event made with this controller carries the "no_change_events"
    // property. fireBackdatedChangeEvent tests for that key, and syncVariable switches to this
    // controller on runs that the history rate skips.
    SUPPRESSING_CALLER_CONTROLLER.getProperties().put("no_change_events", true);

    // Codes 0 to 3 stay below 10, so adding them to a sync code that is a multiple of ten keeps
    // both parts readable from the sum published by updateStatus.
    CONNECTION_STATUS_COMMENTS.put(0, Cres.get().getString("offline"));
    CONNECTION_STATUS_COMMENTS.put(1, Cres.get().getString("online"));
    CONNECTION_STATUS_COMMENTS.put(2, Lsres.get().getString("devSuspended"));
    CONNECTION_STATUS_COMMENTS.put(3, Lsres.get().getString("devUnknown"));

    // Insertion order, not numeric order, decides the order of the selection values: 20, 40, 50,
    // 30, 70, 80, 90. Codes 70, 80 and 90 are the ones updateGlobalSyncStatus reports for the
    // connecting, metadata and settings phases.
    SYNC_STATUS_COMMENTS.put(20, Lsres.get().getString("devSynchronized"));
    SYNC_STATUS_COMMENTS.put(40, Lsres.get().getString("devSyncErr"));
    SYNC_STATUS_COMMENTS.put(50, Lsres.get().getString("devNotSynchronized"));
    SYNC_STATUS_COMMENTS.put(30, Lsres.get().getString("devWaitingSync"));
    SYNC_STATUS_COMMENTS.put(70, Lsres.get().getString("devConnectingToDevice"));
    SYNC_STATUS_COMMENTS.put(80, DEV_READING_METADATA);
    SYNC_STATUS_COMMENTS.put(90, DEV_SYNCHRONIZING_SETTINGS);

    VFT_STATUS_EXPRESSIONS.addField(FieldFormat.create("expression", 'S', Cres.get().getString("expression")));

    // Removing the field changes only this clone, so the positional two-value rows built in
    // fireBackdatedChangeEvent line up with what remains.
    EF_BACKDATED_CHANGE.removeField("user");

    // Hidden and given an expiration period of 0L; setupMyself registers it as the very last step.
    ED_BACKDATED_CHANGE = new EventDefinition("backdatedChange", EF_BACKDATED_CHANGE, Cres.get().getString("backdatedChange"), "system");
    ED_BACKDATED_CHANGE.setHidden(true);
    ED_BACKDATED_CHANGE.setExpirationPeriod(0L);

    // Field order here is the order getVsettingsStatus appends values. Both age and duration are
    // longs in milliseconds, shown with the period editor.
    VFT_SETTINGS_STATUS.addField("<name><S><F=HR><D=" + Cres.get().getString("name") + ">");
    VFT_SETTINGS_STATUS.addField("<setting><S><F=R><D=" + Cres.get().getString("setting") + ">");
    VFT_SETTINGS_STATUS.addField("<age><L><F=N><D=" + Cres.get().getString("age") + "><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(1, 4) + ">");
    VFT_SETTINGS_STATUS.addField("<duration><L><F=N><D=" + Lsres.get().getString("devSyncDuration") + "><E=" + "period" + ">");
    VFT_SETTINGS_STATUS.addField("<updated><B><F=N><D=" + Lsres.get().getString("devUpdatedOnServer") + ">");
    VFT_SETTINGS_STATUS.addField("<syncStatus><S><D=" + Lsres.get().getString("devSyncStatus") + ">");

    VFT_CACHE.addField("<type><S><F=N>");
    VFT_CACHE.addField("<syncTime><D><F=N>");

    // A single "variable" column, nullable so the synchronize function can be called with no
    // argument for a full sync.
    FIFT_SYNCHRONIZE = new TableFormat(1, 1);
    FieldFormat variableFormat = FieldFormat.create("variable", 'S');
    variableFormat.setNullable(true);
    variableFormat.setHidden(true);
    FIFT_SYNCHRONIZE.addField(variableFormat);

    // Everything except the function name is nullable, so an event can still be built when a call
    // has no input, no output or no user.
    EFT_FUNCTION_CALLED = new TableFormat(1, 1);
    FieldFormat functionCalledFormat = FieldFormat.create("function", 'S', Cres.get().getString("function"));
    EFT_FUNCTION_CALLED.addField(functionCalledFormat);
    functionCalledFormat = FieldFormat.create("input", 'T', Cres.get().getString("input"));
    functionCalledFormat.setNullable(true);
    EFT_FUNCTION_CALLED.addField(functionCalledFormat);
    functionCalledFormat = FieldFormat.create("output", 'T', Cres.get().getString("output"));
    functionCalledFormat.setNullable(true);
    EFT_FUNCTION_CALLED.addField(functionCalledFormat);
    functionCalledFormat = FieldFormat.create("user", 'S', Cres.get().getString("user"));
    functionCalledFormat.setNullable(true);
    EFT_FUNCTION_CALLED.addField(functionCalledFormat);

    // Logged at NOTICE level in the default group; fired after each successful device function
    // call.
    ED_FUNCTION_CALLED = new EventDefinition("functionCalled", EFT_FUNCTION_CALLED, Lsres.get().getString("devFunctionCalled"));
    ED_FUNCTION_CALLED.setLevel(EventLevel.NOTICE);
    ED_FUNCTION_CALLED.setGroup("default");

    // Uses the empty format because it carries no data and only marks that a full synchronization
    // finished.
    ED_SYNCHRONIZED = new EventDefinition("synchronized", TableFormat.EMPTY_FORMAT);
    ED_SYNCHRONIZED.setHidden(true);

    // Permission masks for the current user's devices and for all devices
    String type = ContextUtils.getTypeForClass(DeviceContext.class);
    Server.getMaskRepository().registerMask(type, ContextUtils.deviceContextPath("%", "*"), Lsres.get().getString("conMaskUserResources"));
    Server.getMaskRepository().registerMask(type, ContextUtils.deviceContextPath("*", "*"), Lsres.get().getString("conMaskAllResources"));
  }

//------------------------------------- Fields section -----------------------------------------------------------------

  private final UserContext userContext;

  /**
   * Chosen by the type in genericProperties. reinitializeGenericProperties replaces it when that
   * type changes, and it stays null when no DeviceManager exists or creation failed, which stop,
   * destroy and getFullDescription all allow for.
   */
  private ServerDeviceController controller;

  /**
   * These defaults feed fetchGeneralProperties only when no genericProperties table is stored yet.
   * They are read in setupMyself after the driver's setupDeviceContext hook, so a driver can set
   * them from there.
   */
  private Long defaultSynchronizationPeriod = null;
  private String defaultStatusExpression = null;
  private String defaultColorExpression = null;
  private String defaultLatitudeExpression = null;
  private String defaultLongitudeExpression = null;
  /**
   * Active-entities mode 1 makes readVariableDefinitions, readFunctionDefinitions and
   * readEventDefinitions filter with the managed descriptor lists; any other value gives them an
   * empty list instead.
   */
  private int defaultActiveEntities = 0;
  private int defaultCacheMode = 0;
  /**
   * 604800000 ms = 7 * 24 * 60 * 60 * 1000, seven days; processEvents copies the effective value
   * onto every remote event definition as its expiration period.
   */
  private Long defaultEventStoragePeriod = 604800000L;
  /** Flag that defines whether full synchronization is performed after (re)connection */
  private boolean fullSynchronizationOnConnect = false;

  /**
   * The colour expression set in setupMyself shows this starting value as grey, because it is
   * neither 1 (online) nor 0 (offline).
   * Device status is published as the sum connectionStatus + syncStatus. Connection values stay in
   * 0..3 and sync values are multiples of 10, so both can be read back from one number. For
   * example, online (1) with sync 80 gives 81. The initial 3 + 50 is the state before any
   * connection or sync result.
   */
  protected int connectionStatus = 3;
  protected int syncStatus = 50;

  /**
   * Cached bean of the genericProperties variable. It is loaded in setupMyself, lazily by
   * getVgenericProperties, and again by reinitializeGenericProperties after each access write.
   * Most readers dereference it without a null check, so it must be set before start.
   */
  private GenericProperties genericProperties;

  /**
   * Null until fetched, and set back to null by requestAssetsUpdate; readAssets asks the driver
   * again whenever this list is null or empty.
   */
  private List<DeviceAssetDefinition> assets;

  /**
   * Each list is replaced as a whole, never edited in place: by the matching read*Descriptors call
   * during metadata reading or by the reinitializer run after a user write.
   */
  private DeviceEntityDescriptorList managedVariables;
  private DeviceEntityDescriptorList managedFunctions;
  private DeviceEntityDescriptorList managedEvents;

  /**
   * Options local to this device, looked up by getSynchronizationOptions after the per-variable
   * options and before the DeviceManager-wide ones. Only setDefaultSynchronizationOptions with
   * local set to true adds to it.
   */
  private final Map<String, SettingSynchronizationOptions> defaultSynchronizationOptions = new LinkedHashMap<String, SettingSynchronizationOptions>();

  /**
   * Keyed by variable name. Entries are created on demand by getSettingStatus, restored by
   * loadSettingStatuses, and written back by persistSettingStatuses when the cache mode is 0.
   */
  private final Map<String, DeviceSettingStatus> settingStatuses = new ConcurrentHashMap<String, DeviceSettingStatus>();

  /**
   * Rejects null keys and values and can be accessed from several threads. This field is not final
   * because updateSynchronizationOptions replaces the whole map.
   */
  private Map<String, SettingSynchronizationOptions> settingSynchronizationOptions = new ConcurrentHashMap<String, SettingSynchronizationOptions>();

  /**
   * Hashtable synchronizes each call. Compound check-then-put sequences still need outside
   * locking.
   * Hashtable rejects null keys and values, so a null handler or variable name throws here.
   */
  private final Map<String, SynchronizationHandler> customSynchronizationHandlers = new Hashtable<String, SynchronizationHandler>();

  /**
   * Keyed by access variable name. setAccessVariableImpl runs the matching entry after the new
   * value is stored, and the boolean it returns decides whether reconnection and a new
   * synchronization are requested.
   */
  private final Map<String, AccessSettingReinizializer> accessSettingReinitializers = new Hashtable<String, AccessSettingReinizializer>();

  /**
   * Built in setupMyself with this context as default context. syncVariable and
   * isConditionSatisfied lock on it while they point its default table at a value and reset it to
   * null afterwards, so two threads never evaluate against each other's table.
   */
  private Evaluator evaluator;

  /** Reentrant lock held while accessing the device. */
  private final ReentrantLock synchronizationLock = new ReentrantLock();

  /** Manager of periodic synchronization tasks. */
  private SynchronizationManager synchronizationManager;

  /** Current device state flag. */
  private Boolean online;

  /**
   * ConcurrentHashMap rejects null values, so NO_TABLE stands in as the marker for a value that
   * came from the device controller.
   * Device values stored in the internal device-handler cache.
   */
  private final Map<String, DataTable> deviceValuesCache = new ConcurrentHashMap<String, DataTable>();

  /** Reserved (technical) DataTable object that marks a cached value as not up to date. */
  public static final DataTable NO_TABLE = new SimpleDataTable();

  /**
   * Set by requestReconnection and by every error path. executeSynchronization then drops a live
   * connection and reconnects, and clears the flag only once the connection step has passed.
   */
  private boolean reconnectionRequired;

  /**
   * Non-null only while executeSynchronization runs; updateGlobalSyncStatus reads its
   * extended-status flag to decide whether phase codes are shown.
   */
  private SynchronizationParameters currentSyncParameters;
  /**
   * Phase of the running synchronization: 0 while connecting, 1 while reading metadata, 2 while
   * syncing settings, null when idle. updateGlobalSyncStatus maps them to sync codes 70, 80 and
   * 90.
   */
  private Integer currentSyncStatus;
  private String currentSyncStatusMessage;
  /**
   * currentStatus and currentColor hold the last results of the status and colour expressions from
   * processStatusExpressions, reported by getVstatus.
   */
  private String currentStatus;
  private Color currentColor;
  /**
   * Cleared at the start of each synchronization that gets past the custom tasks and set by
   * processSynchronizationError. While true, updateGlobalSyncStatus reports code 40 unless a phase
   * code applies.
   */
  private boolean lastSyncFailed;
  /**
   * Set when the dependency expression evaluates to false; updateGlobalOnlineStatus then reports
   * connection code 2 just as for a suspended device.
   */
  private boolean dependencyFailed;

  /**
   * In-memory copy; getLastSyncTime falls back to the cache variable when it is null, as it is
   * right after loading.
   */
  private Date lastSyncTime;

  /**
   * May be null after construction and then set exactly once through setDriver.
   */
  private DeviceDriver driver;

  /**
   * Obtained for this driver and security director in setupMyself. syncVariableLicensed checks
   * read permission and records reads with it, and it is cleaned when the definitions change or
   * the context is destroyed.
   */
  private PluginGroupVariableRegistry variablesRegistry;

  /**
   * Volatile, so a queue assigned by one thread is visible to others without holding a lock.
   * This is volatile because disconnect() sets it to null while other threads may read it.
   * Null means no custom sync queue exists. The fill rate is then reported as null.
   * Created on first use by getCustomSyncTasks().
   */
  private volatile BlockingQueue<Callable<SynchronizationResult>> customSyncTasks = null;

  // Statistics
  private long statVariableReads = 0;
  /**
   * Per-device counters shown in the statistics fields of the status variable. Each starts at zero
   * when the context is created, and no code in this class stores them.
   */
  private long statVariableWrites = 0;
  private long statFunctionCalls = 0;
  private long statEvents = 0;

  /**
   * Shared by every device context in the class loader; AtomicLong lets concurrent threads update
   * them without locking.
   * Totals are shared by all device contexts and updated atomically; per-instance counters are
   * plain fields.
   */
  private static AtomicLong statTotalVariableReads;
  private static AtomicLong statTotalVariableWrites;
  private static AtomicLong statTotalFunctionCalls;
  private static AtomicLong statTotalEvents;

  static {
    // Totals start at zero once per class load and are read through the static getTotal* methods.
    statTotalVariableReads = new AtomicLong(0);
    statTotalVariableWrites = new AtomicLong(0);
    statTotalFunctionCalls = new AtomicLong(0);
    statTotalEvents = new AtomicLong(0);
  }

  /**
   * Processor left by the last full recompute. updateGlobalSyncStatusIncremental feeds one more
   * variable into it instead of scanning every variable again.
   */
  private SyncStatusProcessor syncStatusProcessor = new SyncStatusProcessor();

  /**
   * When true, any value taken from the server cache because the device could not be read always
   * gets the matching BAD_* quality. When false, the quality is replaced only if the value has
   * none.
   */
  protected boolean usePredefinedQualityCodes = true;

  /**
   * The cast requires userContext to be a UserContext or null; any other Context type throws
   * ClassCastException here.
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
    // Added before super.setupMyself, so the status definition already exists while the parent
    // setup runs.
    addStatusVariable();

    super.setupMyself();

    SecurityDirector securityDirector = getPluginDirector().getSecurityDirector();

    // The registry is created or reused per driver and security director, so devices sharing one
    // driver share it.
    variablesRegistry = PluginGroupVariableRegistry.getOrCreate(driver, securityDirector);

    VariableDefinition vd = new VariableDefinition("cache", VFT_CACHE, true, true);
    vd.setHidden(true);
    addVariableDefinition(vd);

    // Runs after the cache variable exists and before the generic properties are read below, so
    // defaults this context holds at that point feed fetchGeneralProperties.
    getDriver().setupDeviceContext(this);

    // genericProperties is still null here, so updateDescription uses the full description; it is
    // called again later by reinitializeGenericProperties.
    updateDescription();

    String isOnline = "{status$connectionStatus} == 1";
    String isOffline = "{status$connectionStatus} == 0";

    // Green for connection code 1, red for 0, grey otherwise, so both suspended (2) and unknown
    // (3) show grey.
    String colorExpression = "{status$connectionStatus} == 1 ? color(0, 255, 0) : ({status$connectionStatus} == 0 ? color(255, 0, 0) : color(150, 150, 150))";

    // Set after the driver hook, so this colour expression is the default used whenever no
    // genericProperties table is stored.
    setDefaultColorExpression(colorExpression);

    evaluator = new Evaluator(getContextManager(), this, null, getCallerController());

    // The reinitializer is registered before its variable exists, so the first write through
    // setAccessVariableImpl already finds it.
    setAccessSettingReinitializer("genericProperties", genericPropertiesReinitializer);
    vd = new VariableDefinition("genericProperties", GenericProperties.FORMAT, true, true, Lsres.get().getString("devGenericDeviceProps"), "access");
    vd.setIconId("var_properties");
    vd.setHelpId("ls_devices_generic_properties");
    vd.setHelp(Lsres.get().getString("devHelpGenericDeviceProps"));
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    addVariableDefinition(vd);
    // Needs the genericProperties definition added just above, because fetchGeneralProperties
    // reads it through executeDefaultGetter.
    genericProperties = fetchGeneralProperties();

    vd = new VariableDefinition("settingsStatus", VFT_SETTINGS_STATUS, true, false, Lsres.get().getString("devSettingsSyncStatus"), "status");
    vd.setIconId("var_sync");
    addVariableDefinition(vd);

    // Subgroup of "access" that holds the assets and managed-entity metadata variables below.
    String groupMetadata = ContextUtils.createGroup("access", Cres.get().getString("metadata"));

    setAccessSettingReinitializer("assets", assetsReinitializer);
    vd = new VariableDefinition("assets", DeviceAssetDefinition.FORMAT, true, true, Cres.get().getString("assets"), groupMetadata);
    vd.setIconId("st_groups");
    vd.setHelpId("ls_devices_assets");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    // Hidden for drivers that do not use assets; fetchAssets then never runs, and assets stays
    // null until readAssets or the reinitializer fills it.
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

    if (getDriver().isUsesAssets())
      assets = fetchAssets();

    enableContextStatistics("access", ContextStatistics.VFT_CHANNEL_STATISTICS_PROPERTIES);

    enableGranulation(getCallerController(), "access");

    addVariableDefinition(new VariableDefinition("statusExpressions", VFT_STATUS_EXPRESSIONS, true, false, Lsres.get().getString("devStatusExpressions")));

    // Hidden storage for the serialized setting statuses: loaded by loadSettingStatuses and
    // written by persistSettingStatuses.
    vd = new VariableDefinition("settingStatuses", DeviceSettingStatus.FORMAT, true, true);
    vd.setHidden(true);
    vd.setLocalCachingMode(0);
    addVariableDefinition(vd);

    vd = new VariableDefinition("location", GisUtils.VFT_LOCATION, true, true, Cres.get().getString("location"), "status");
    vd.setIconId("var_location");
    addVariableDefinition(vd);

    // Per-variable synchronization options, rebuilt into handlers by updateSynchronizationOptions;
    // writes require manager permissions.
    vd = new VariableDefinition("settingSyncOptions", SettingSynchronizationOptionsFormat.FORMAT, true, true, Lsres.get().getString("devDeviceSettingsSyncOptions"), "access");
    vd.setIconId("var_sync");
    vd.setHelp(Lsres.get().getString("devHelpDeviceSettingsSyncOptions"));
    vd.setHelpId("ls_devices_settings_sync_options");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setLocalCachingMode(0);
    addVariableDefinition(vd);

    // These three caches hold persisted remote definitions. updateDevice*Cache writes them after a
    // full metadata read, and the end of setupMyself reads them back so remote entities exist
    // before the first connection.
    vd = new VariableDefinition("variablesCache", VARIABLE_DEFINITION_FORMAT, true, true, null);
    vd.setLocalCachingMode(0);
    addVariableDefinition(vd);

    vd = new VariableDefinition("functionsCache", FUNCTION_DEFINITION_FORMAT, true, true, null);
    vd.setLocalCachingMode(0);
    addVariableDefinition(vd);

    vd = new VariableDefinition("eventsCache", EVENT_DEFINITION_FORMAT, true, true, null);
    vd.setLocalCachingMode(0);
    addVariableDefinition(vd);

    // Operator permission suffices, because the function only queues a synchronization request.
    FunctionDefinition fd = new FunctionDefinition("synchronize", FIFT_SYNCHRONIZE, TableFormat.EMPTY_FORMAT, Lsres.get().getString("devSynchronize"), "system");
    fd.setPermissions(ServerPermissionChecker.getOperatorPermissions());
    addFunctionDefinition(fd);

    // Needs manager permission, because callFreset disconnects the driver and wipes remote values
    // and statuses.
    fd = new FunctionDefinition("reset", TableFormat.EMPTY_FORMAT, TableFormat.EMPTY_FORMAT, Lsres.get().getString("devResetDeviceDriver"), "system");
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addFunctionDefinition(fd);

    addEventDefinition(ED_SYNCHRONIZED);
    addEventDefinition(ED_FUNCTION_CALLED);

    ServerActionDefinition dashboards = new ServerActionDefinition("manage", Lsres.get().getString("devManageDevice"), ManageDeviceAction.class);
    dashboards.setIconId("st_dashboard");
    dashboards.setDefault(true);
    addActionDefinition(dashboards);

    // Dynamic editor for the remote group, bound to F2. Its empty-properties message is the
    // not-synchronized text, since remote variables appear only after metadata has been read.
    EditPropertiesAction confOp = new EditPropertiesAction("configure", Lsres.get().getString("devDeviceConfig"), Lsres.get().getString("devConfigureDevice"), this, "remote");
    confOp.setIconId("cm_properties");
    confOp.setSingleWindowMode(false);
    confOp.setDynamic(true);
    confOp.setUseDockableFrame(true);
    confOp.setNoPropertiesMessage(Lsres.get().getString("devNotSynchronized"));
    confOp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
    addActionDefinition(confOp);

    // Editor for the access group; index 100 orders it among the actions and manager permission is
    // required.
    EditPropertiesAction accessPropertiesAction = new EditPropertiesAction("setup", Lsres.get().getString("devDeviceProperties"), Lsres.get().getString("devEditDeviceProperties"), this, "access");
    accessPropertiesAction.setIconId("cm_device_properties");
    accessPropertiesAction.setIndex(100);
    accessPropertiesAction.setPermissions(ServerPermissionChecker.getManagerPermissions());

    addActionDefinition(accessPropertiesAction);

    CallFunctionAction sync = new CallFunctionAction("synchronize", Lsres.get().getString("devSynchronize"), this, "synchronize");
    sync.setIconId("cm_sync");
    sync.setPermissions(ServerPermissionChecker.getOperatorPermissions());
    addActionDefinition(sync);

    CallFunctionAction reset = new CallFunctionAction("reset", Lsres.get().getString("devResetDeviceDriver"), this, "reset");
    reset.setPermissions(ServerPermissionChecker.getManagerPermissions());
    reset.setIconId("cm_restart");
    addActionDefinition(reset);

    addDeleteAction();

    addReplicateAction(false, getType());

    // Hidden, so it is reachable only by name, and restricted to managers like the other option
    // editors.
    ServerActionDefinition ac = new ServerActionDefinition("editVariableSyncOptions", EditVariableSyncOptionsAction.class);
    ac.setHidden(true);
    ac.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(ac);

    enableStatus();
    enableVariableStatuses(true);

    // Must precede updateSynchronizationOptions, which calls updateVariableSyncStatus and reads
    // these setting statuses.
    loadSettingStatuses();

    // The manager exists from here on so later calls can query it, but it only starts running in
    // start.
    ensureSynchronizationManager();

    // Null makes updateSynchronizationOptions read the stored settingSyncOptions table, and false
    // is passed as its check argument.
    updateSynchronizationOptions(null, false);

    managedVariables = getManagedEntities("managedVariables");
    managedFunctions = getManagedEntities("managedFunctions");
    managedEvents = getManagedEntities("managedEvents");

    // The false flag is a full update, so variables with no server modification time yet are
    // hidden until unhideSettingsCache shows them.
    updateVariableDefinitionsFromDataTable(getVariable("variablesCache", getContextManager().getCallerController()), false);
    updateFunctionDefinitionsFromDataTable(getVariable("functionsCache", getContextManager().getCallerController()), false);
    updateEventDefinitionsFromDataTable(getVariable("eventsCache", getContextManager().getCallerController()), false);

    // Null vd requests the full recompute over all remote variables.
    updateGlobalSyncStatus(null);

    // Runs after the remote definitions are restored, so the statistics channels can find their
    // variables.
    initializeStatistics();
    updateAddresses();

    setIconId("st_device");
    addHelpAction("ls_devices");

    addEventDefinition(ED_BACKDATED_CHANGE);
  }

  /**
   * Reads the stored descriptor table without any variable getter override and converts each row
   * into a DeviceEntityDescriptor bean.
   */
  private DeviceEntityDescriptorList getManagedEntities(String storageVariable) throws ContextException, DataTableException
  {
    DataTable mdefs = executeDefaultGetter(storageVariable, getContextManager().getCallerController());
    List<DeviceEntityDescriptor> mdescrs = DataTableConversion.beansFromTable(mdefs, DeviceEntityDescriptor.class, DeviceEntityDescriptor.FORMAT, true);
    return new DeviceEntityDescriptorList(mdescrs);
  }

  /**
   * Builds a one-record status format whose driver field lists every installed device plugin, and
   * whose connection and sync fields take their selection values from the two comment maps.
   */
  private void addStatusVariable() {
    TableFormat statusFormat = new TableFormat(1, 1);
    statusFormat.addField(FieldFormat.create("<status><S><F=N><D=" + Cres.get().getString("status") + ">"));
    statusFormat.addField(FieldFormat.create("<color><C><F=N><D=" + Cres.get().getString("color") + ">"));
    FieldFormat ff = FieldFormat.create("<driver><S><F=N><D=" + Lsres.get().getString("devDeviceDriver") + ">");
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
    // Nullable because getSyncFillRate returns null when no custom sync queue exists.
    statusFormat.addField(FieldFormat.create("syncFillRate", 'F', Lsres.get().getString("devSyncFillRate")).setNullable(true));

    statusFormat.addField(FieldFormat.create("statVariableReads", 'L', Lsres.get().getString("devStatsVariableReads")).setGroup(Cres.get().getString("statistics")));
    statusFormat.addField(FieldFormat.create("statVariableWrites", 'L', Lsres.get().getString("devStatsVariableWrites")).setGroup(Cres.get().getString("statistics")));
    statusFormat.addField(FieldFormat.create("statFunctionCalls", 'L', Lsres.get().getString("devStatsFunctionCalls")).setGroup(Cres.get().getString("statistics")));
    statusFormat.addField(FieldFormat.create("statEvents", 'L', Lsres.get().getString("devStatsEvents")).setGroup(Cres.get().getString("statistics")));

    VariableDefinition vd = new VariableDefinition("status", statusFormat, true, false, Lsres.get().getString("devDeviceStatus"), "status");
    vd.setIconId("cm_status");
    addVariableDefinition(vd);
  }

  /**
   * Example for the first delay: last sync 120000 ms ago, period 300000 ms gives max(0, last +
   * 300000 - now) = 180000 ms; a last sync older than the period gives 0. A driver that asks for
   * full sync on startup always gets 0.
   */
  @Override
  public void start() {
    super.start();

    try {
      final GenericProperties genericProperties = getGenericProperties();
      long syncPeriod = genericProperties.getSyncPeriod();
      long firstSyncDelay = 0;

      if (!driver.runFullSynchronizationOnStartup()) {
        final Date lastSyncTime = getLastSyncTime();
        firstSyncDelay = (lastSyncTime != null ? Math.max(0, lastSyncTime.getTime() + syncPeriod - System.currentTimeMillis()) : 0);
      }

      startSynchronizationManager(syncPeriod, firstSyncDelay);

      // Besides the delayed periodic start, a separate request is queued at once through
      // requestSynchronization.
      if (firstSyncDelay > 0) {
        Log.DEVICE_SYNCHRONIZATION.debug("Delaying first synchronization of '" + this.toString() + "' for " + (firstSyncDelay / 1000) + " seconds");
        requestSynchronization(new SynchronizationParameters(true));
      }

      // Runs after the manager was started, because setSynchronizationPeriod dereferences it; it
      // also installs the controller and applies suspension and persistence.
      reinitializeGenericProperties();
      // Needs super.start to have run, because updateCustomSyncTask returns early while the
      // context is not started.
      updateCustomSyncTasks();
    } catch (Exception ex) {
      Log.DEVICE.error("Error starting device context for " + getPath(), ex);
    }
  }

  /**
   * May be null when the driver does not use assets or after requestAssetsUpdate.
   */
  public List<DeviceAssetDefinition> getAssets() {
    return assets;
  }

  private List<DeviceAssetDefinition> fetchAssets() throws DataTableException, ContextException {
    return DataTableConversion.beansFromTable(getVariable("assets", getContextManager().getCallerController()), DeviceAssetDefinition.class, DeviceAssetDefinition.FORMAT, true);
  }

  /**
   * Missing stored data yields a bean built from the default* fields. In both cases the bean's
   * name is overwritten with the current context name, so a rename is always reflected.
   */
  private GenericProperties fetchGeneralProperties() throws ContextException {
    DataTable data = executeDefaultGetter("genericProperties", getContextManager().getCallerController(), true, false);

    GenericProperties gp;

    if (data == null) {
      gp = new GenericProperties();
      // A null default period falls back to 300000 ms, five minutes.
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

    gp.setName(getName());

    return gp;
  }

  /**
   * The manager stops first so no synchronization runs during disconnect. A ContextException while
   * persisting is rethrown as IllegalStateException, and super.stop then does not run.
   */
  @Override
  public void stop() {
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
      throw new IllegalStateException(ex);
    }

    super.stop();
  }

  /**
   * Change events of device contexts prefer a per-context persistence table.
   */
  @Override
  protected EventDefinition getChangeEventDefinition() {
    EventDefinition ed = super.getChangeEventDefinition();
    ed.getPersistenceOptions().setPerContextTablePreferred(true);
    return ed;
  }

  /**
   * With no properties loaded yet the full description is used; otherwise the
   * isShowFullDeviceDescription flag chooses.
   */
  public void updateDescription() {
    setDescription(getGenericProperties() != null ? (getGenericProperties().isShowFullDeviceDescription() ? getFullDescription() : getShortDescription()) : getFullDescription());
  }

  /**
   * Example: short description "Pump", driver description "D", controller type name "T" and
   * address "A" give "Pump (D / T / A)". An empty driver description, a generic controller and an
   * address equal to "Pump" give just "Pump".
   */
  public String getFullDescription() {
    String description = getShortDescription();
    String address = (getDriver() != null ? getDriver().getPrimaryAddress() : null);
    String typeDescription = null;

    if (controller != null && !controller.getType().equals("generic")) {
      typeDescription = controller.getTypeName();
    }

    String addOn = getDriver() != null ? getDriver().getDescription() : "";
    addOn = addOn + (typeDescription != null ? (addOn.length() > 0 ? " / " : "") + typeDescription : "");
    addOn = addOn + ((address != null && !Util.equals(address, description)) ? (addOn.length() > 0 ? " / " : "") + address : "");
    return description + ((addOn.length() > 0) ? " (" + addOn + ")" : "");
  }

  /**
   * Falls back to the context name when the description is null or empty.
   */
  @Override
  public String getShortDescription() {
    GenericProperties gp = getGenericProperties();
    return (gp != null && gp.getDescription() != null && gp.getDescription().length() > 0 ? gp.getDescription() : getName());
  }

  /**
   * A type stored through setDeviceType produces a subtype of the DeviceContext type; without one,
   * or if reading the cache fails, the plain DeviceContext type is returned.
   */
  @Override
  public String getType() {
    String cachedType = null;
    if (getVariableDefinition("cache") != null) {
      try {
        cachedType = getVariable("cache", getContextManager().getCallerController()).rec().getString("type");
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

  /**
   * When not moving, addresses are cleared and the controller uninstalled. Handlers are
   * deinitialized after super.destroy, and the driver is notified last whether moving or not.
   */
  @Override
  public void destroy(boolean moving) {
    if (variablesRegistry != null) {
      variablesRegistry.clean(getPath(), getRemoteVariables());
    }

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

    if (!moving) {
      for (SettingSynchronizationOptions so : settingSynchronizationOptions.values()) {
        so.getSynchronizationHandler().deinitialize();
      }
    }

    getDriver().deviceDestroyed(moving);
  }

  /**
   * The finally block nulls the queue even if the driver's disconnect throws, so
   * getCustomSyncTasks later builds a fresh queue.
   */
  private void disconnect() {
    try {
      DeviceDriver driver = getDriver();
      if (driver != null && driver.isUsesConnections()) {
        driver.disconnect();
      }
      if (customSyncTasks != null) {
        customSyncTasks.clear();
      }
    } catch (Exception ex) {
      Log.DEVICE.warn("Error disconnecting from device: " + toDetailedString(), ex);
    } finally {
      customSyncTasks = null;
    }
  }

  /**
   * Remote variables are served from their handler's cache. A SynchronousRequestController first
   * forces a device read, and a failed read throws; a null from the cache falls through to the
   * ordinary stored value.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected DataTable getVariableImpl(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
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

  /**
   * Dispatches by base group: "access" writes go to setAccessVariableImpl, "remote" writes to
   * setDeviceVariableImpl, all others to the parent implementation.
   */
  @SuppressWarnings("unchecked")
  @Override
  protected boolean setVariableImpl(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    if (def.getGroup() != null) {
      if (ContextUtils.getBaseGroup(def.getGroup()).equals("access")) {
        return setAccessVariableImpl(def, caller, request, value);
      } else if (ContextUtils.getBaseGroup(def.getGroup()).equals("remote")) {
        return setDeviceVariableImpl(def, caller, request, value);
      }
    }
    return super.setVariableImpl(def, caller, request, value);
  }

  /**
   * A rename to a name a sibling already uses is rejected before anything is stored. Otherwise the
   * value is stored, the driver is told, and the reinitializer's result decides whether
   * reconnection and a full sync are requested.
   */
  private boolean setAccessVariableImpl(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException, DataTableException {
    String newName = getNewDeviceName(def, value);
    if (newName != null && getParent().getChild(newName, getContextManager().getCallerController()) != null) {
      throw new ContextException(MessageFormat.format(Cres.get().getString("conChildExists"), newName, getPath()));
    }

    super.setVariableImpl(def, caller, request, value);

    driver.accessSettingUpdated(def.getName());

    boolean resynchronize = true;

    AccessSettingReinizializer reinitializer = accessSettingReinitializers.get(def.getName());

    if (reinitializer != null) {
      resynchronize = reinitializer.reinitialize(def, caller, value);
    }

    if (resynchronize) {
      // Null properties are treated like start-sync-on-change being enabled.
      if (getGenericProperties() == null || getGenericProperties().isStartSyncOnSettingChange()) {
        requestReconnection();
        requestSynchronization(true);
      }
    }

    return true;
  }

  /**
   * Example of the device-side cache: a device read stores X and marks the entry NO_TABLE. A user
   * then writes Y, so X is captured and cached here, and createDeviceWriter later hands X to the
   * driver with Y before resetting the entry. A second user write before that sync finds X, not
   * NO_TABLE, so X is kept.
   */
  private boolean setDeviceVariableImpl(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    final boolean setByDeviceController = DEVICE_CONTROLLER_REQUEST == request;
    final boolean canBeCached = deviceValuesCache.containsKey(def.getName()) && deviceValuesCache.get(def.getName()) == NO_TABLE ? true : false;
    final boolean shouldBeCached = !setByDeviceController && driver.isUseDeviceSideValuesCache() && canBeCached;
    final DataTable deviceSideValue = shouldBeCached ? executeDefaultGetter(def.getName(), getContextManager().getCallerController(), false, false) : null;

    final Date updateTime = new Date();

    // The timestamp is filled in only when missing, so timestamps supplied by the device or the
    // caller are kept.
    if (value.getTimestamp() == null) {
      value.setTimestamp(updateTime);
    }

    // Device-side writes skip the filter and the handler, clear the updated flag, and mark the
    // device cache entry as current with NO_TABLE.
    if (setByDeviceController) {
      executeDefaultSetter(def, caller, value);

      getSettingStatus(def.getName()).setTime(updateTime);

      deviceValuesCache.put(def.getName(), NO_TABLE);
      getSettingStatus(def.getName()).setUpdated(false);
    } else {
      final SettingSynchronizationOptions sso = getSynchronizationOptions(def.getName());

      // The filter runs before the value is stored. Any exception here, including the
      // filter rejection, is rethrown with the evaluation-error message prefixed.
      try {
        Expression filter = sso.getFilterExpression();
        if (filter != null) {
          // A fresh Evaluator with the new value as default table is used, so the shared evaluator
          // is not touched here.
          Evaluator evaluator = new Evaluator(getContextManager(), this, value, getCallerController());
          if (!evaluator.evaluateToBoolean(filter)) {
            throw new ContextException(Lsres.get().getString("devValueDoesnPassFilter"));
          }
        }
      } catch (Exception ex) {
        throw new ContextException(Lsres.get().getString("devErrEvaluatingFilterExpr") + ex.getMessage(), ex);
      }

      executeDefaultSetter(def, caller, value);

      getSettingStatus(def.getName()).setTime(updateTime);

      if (deviceSideValue != null) {
        deviceValuesCache.put(def.getName(), deviceSideValue);
      }

      // Synchronous writes go straight to the device; the value has already been stored above when
      // the result is checked.
      if (request != null && request instanceof SynchronousRequestController) {
        final SynchronizationResult res = ServerSynchronizationHelper.writeSynchronously(this, def.getName(), caller, request, value);
        if (!res.isSuccessful()) {
          throw new ContextException(res.toString());
        }
      } else {
        // Asynchronous path: the handler caches the value, the setting is marked updated, the
        // variable shows as waiting, and a sync for this variable alone is requested.
        sso.getSynchronizationHandler().writeToCache(caller, request, value);
        getSettingStatus(def.getName()).setUpdated(true);

        // Statuses are persisted only in cache mode 0, matching persistSettingStatuses and
        // persistVariableStatuses.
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

  /**
   * Values are set by field name, so their order need not follow the format; the field named
   * syncStatus gets the raw code, not the extended phase.
   */
  public DataTable getVstatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    DataRecord rec = new DataRecord(def.getFormat());
    rec.setValue("status", getCurrentStatus());
    rec.setValue("color", getCurrentColor());
    rec.setValue("driver", getDriver() != null ? getDriver().getId() : null);
    rec.setValue("syncTime", getLastSyncTime());
    rec.setValue("driverStatus", getDriver() != null ? getDriver().getStatus() : null);
    rec.setValue("connectionStatus", getConnectionStatus());
    rec.setValue("syncStatus", syncStatus);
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
    // Null when no sync has happened in this run and none was ever persisted.
    return lastSyncTime != null ? lastSyncTime : getVariable("cache", getContextManager().getCallerController()).rec().getDate("syncTime");
  }

  /**
   * A false persist keeps the time in memory only; stop writes it to the cache variable later.
   */
  private void updateLastSyncTime(Date time, boolean persist) throws ContextException {
    lastSyncTime = time;

    if (persist) {
      persistLastSyncTime();
    }
  }

  private void persistLastSyncTime() throws ContextException
  {
    setVariableField("cache", "syncTime", lastSyncTime, getContextManager().getCallerController());
  }

  public List<VariableDefinition> getRemoteVariables()
  {
    return getVariableDefinitions(getContextManager().getCallerController(), "remote");
  }

  /**
   * The bean is loaded on first read. When virtual networks exist the shared format is cloned, and
   * each network becomes a selection value labelled by its description or, if that is empty, by
   * its name.
   */
  public DataTable getVgenericProperties(VariableDefinition def, CallerController caller, RequestController request)
    throws ContextException
  {
    if (this.genericProperties == null)
    {
      this.genericProperties = fetchGeneralProperties();
    }
    TableFormat format = GenericProperties.FORMAT;
    DeviceManager deviceManager = Server.getDeviceManager();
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

  /**
   * These three getters rely on setupMyself having filled the managed lists; before that they
   * throw NullPointerException.
   */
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

  /**
   * Age is now minus the handler's server modification time; a value last changed 90000 ms ago
   * shows 90000, and one never changed shows null.
   */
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

      rec.addLong(serverTime != null ? Long.valueOf(new Date().getTime() - serverTime.getTime()) : null);
      rec.addLong(ss.getDuration());
      rec.addBoolean(sh.isUpdatedOnTheServer(caller));
      rec.addString(vs != null ? vs.getComment() : "");
    }
    return res;
  }

  /**
   * Works on a cloned format and calls fixRecords after filling; one row per remote variable.
   */
  public DataTable getVsettingSyncOptions(VariableDefinition def, CallerController caller, RequestController request)
    throws ContextException
  {
    DataTable res = new SimpleDataTable(def.getFormat().clone());

    for (VariableDefinition vd : getVariableDefinitions(caller, "remote"))
    {
      res.addRecord(DeviceHelper.convertSyncOptionsToRecord(vd.getName(), vd.toString(), getSynchronizationOptions(vd.getName())));
    }

    res.fixRecords();

    return res;
  }

  /**
   * Per-variable options are returned as stored, so callers can change them. Otherwise the local
   * default, then the DeviceManager entry, is cloned, or a new instance is made; that copy gets a
   * fresh initialized handler each call and is never stored.
   */
  public SettingSynchronizationOptions getSynchronizationOptions(String variable)
  {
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
      so = so.clone();
    }

    // A registered custom handler forces the custom synchronization mode
    if (this.customSynchronizationHandlers.get(variable) != null)
    {
      so.setMode(100);
    }

    initializeSynchronizationOptions(variable, so, true);

    return so;
  }

  /**
   * Without the local flag the options go to the DeviceManager and apply to every device.
   */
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

  /**
   * The handler is rebuilt from the mode and initialized with this context; ContextException
   * becomes IllegalStateException, so setting options with a handler that fails to initialize
   * throws unchecked.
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
   * Modes: 0 normal, 1 disabled, 2 direct, 3 master value, 4 ignore modtime, 5 read only, 6 direct
   * write, 100 the registered custom handler or normal if none. Any other value throws
   * IllegalArgumentException.
   */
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

      return sh != null ? sh : new NormalSynchronizationHandler();
    case 6:
      return new DirectWriteSynchronizationHandler();
    }

    throw new IllegalArgumentException("Unknown synchronization mode: " + syncMode);
  }

  @Override
  public DeviceSettingStatus getSettingStatus(String variable)
  {
    // Creates and registers an empty status the first time a variable is asked for, so callers
    // never get null.
    DeviceSettingStatus ss = this.settingStatuses.get(variable);
    if (ss == null)
    {
      ss = new DeviceSettingStatus();
      this.settingStatuses.put(variable, ss);
    }
    return ss;
  }

  /**
   * Columns are added positionally in DeviceSettingStatus.FORMAT order: name, time, duration,
   * updated, direction, error.
   */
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

  /**
   * Cache modes other than 0 keep statuses only in memory.
   */
  private void persistSettingStatuses() throws ContextException
  {
    if (getGenericProperties().getCache() == 0)
    {
      setVariable("settingStatuses", getContextManager().getCallerController(), getSettingStatusesTable());
    }
  }

  @Override
  protected void persistVariableStatuses(DataTable statuses) throws ContextException
  {
    if (getGenericProperties().getCache() == 0)
      super.persistVariableStatuses(statuses);
  }

  /**
   * Options are parsed and handlers rebuilt before storing, so a table that fails, for example
   * with an unknown mode, is not stored; periodic tasks are then rescheduled with the new periods.
   */
  public void setVsettingSyncOptions(VariableDefinition def, CallerController caller, RequestController request, DataTable value)
    throws ContextException
  {
    updateSynchronizationOptions(value, true);

    executeDefaultSetter(def, caller, value);

    updateCustomSyncTasks();
  }

  /**
   * An empty map returns at once. Each entry's variable name is used for both name and description
   * of its row, the rows are copied into the current table with DataTableReplication, and the
   * result is written with setVariable.
   */
  public void setSynchronizationOptions(Map<String, SettingSynchronizationOptions> options)
    throws ContextException
  {
    if (options.size() == 0)
    {
      return;
    }

    DataTable currentOptions = getVariable("settingSyncOptions", getContextManager().getCallerController());
    DataTable newOptions = new SimpleDataTable(SettingSynchronizationOptionsFormat.FORMAT);

    for (Map.Entry<String, SettingSynchronizationOptions> entry : options.entrySet())
    {
      newOptions.addRecord(DeviceHelper.convertSyncOptionsToRecord(entry.getKey(), entry.getKey(), entry.getValue()));
    }

    DataTableReplication.copy(newOptions, currentOptions);

    setVariable("settingSyncOptions", getContextManager().getCallerController(), currentOptions);
  }

  /**
   * A name that is not defined here is ignored with no error; a null name starts a full
   * synchronization. The function returns no output table.
   */
  public DataTable callFsynchronize(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
    throws ContextException
  {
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

  /**
   * Reset order: stop the manager, disconnect and flag reconnection and asset reload, drop remote
   * values and all statuses, then restart with no initial delay so a full synchronization follows.
   */
  public DataTable callFreset(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters)
    throws ContextException
  {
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

    // The controller is rebuilt when none exists or the type changed; the old one is stopped and
    // uninstalled first. If creation fails the field is null and the remaining steps below are
    // skipped.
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
        this.controller = null;
        throw new ContextException(Lsres.get().getString("devErrChangingType") + ex.getMessage(), ex);
      }
    }

    // Suspension disconnects the driver at once; errors are logged and setup continues.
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
      // Remote values are persistent only in cache mode 0.
      vd.setPersistent(this.genericProperties.getCache() == 0);
    }

    // Requires the synchronization manager to exist, because setSynchronizationPeriod calls it
    // directly.
    setSynchronizationPeriod(this.genericProperties.getSyncPeriod());
    getVariableDefinition("location").setChangeEventsExpirationPeriod(this.genericProperties.getLocationStoragePeriod());

    updateDescription();
    updateGlobalOnlineStatus();
  }

  /**
   * The new map is fully built before it replaces the field, so readers see either the old map or
   * the new one. Old handlers are deinitialized only after the swap.
   */
  private void updateSynchronizationOptions(DataTable data, boolean check) throws ContextException {
    if (data == null)
    {
      data = executeDefaultGetter("settingSyncOptions", getContextManager().getCallerController());
    }

    Map<String, SettingSynchronizationOptions> newSyncOptions = new HashMap<>();

    for (DataRecord rec : data)
    {
      String variable = rec.getString("name");

      SettingSynchronizationOptions so = DataTableConversion.beanFromRecord(rec,
        SettingSynchronizationOptions.class, SettingSynchronizationOptionsFormat.FORMAT, true);

      initializeSynchronizationOptions(variable, so, check);

      newSyncOptions.put(variable, so);
    }

    Map<String, SettingSynchronizationOptions> oldSyncOptions = this.settingSynchronizationOptions;

    this.settingSynchronizationOptions = newSyncOptions;

    for (SettingSynchronizationOptions so : oldSyncOptions.values())
    {
      so.getSynchronizationHandler().deinitialize();
    }

    oldSyncOptions.clear();

    // Each remote variable gets its update-event policy and sync status from the new options.
    for (VariableDefinition vd : getRemoteVariables())
    {
      setUpdateEventsGenerationPolicy(getVariableDefinition(vd.getName(), getContextManager().getCallerController()));

      updateVariableSyncStatus(vd.getName(), false);
    }

    saveVariableStatuses();
  }

  /**
   * Restores each stored row into a DeviceSettingStatus keyed by its name column, adding to
   * whatever statuses already exist.
   */
  private void loadSettingStatuses() throws ContextException
  {
    DataTable statuses = getVariable("settingStatuses", getContextManager().getCallerController());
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

  /**
   * Skipped until the context is started and has a manager. Otherwise the variable's periodic task
   * is rescheduled with its own sync period, and statistics are saved when their period changed.
   */
  private void updateCustomSyncTask(VariableDefinition vd)
    throws ContextException
  {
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

    if (getContextStatistics().updateSyncPeriodFor(vd.getName(), this))
    {
      saveStatistics();
    }
  }

  /**
   * False before start and after stopSynchronizationManager, so requests made then are dropped.
   */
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

  /**
   * Validates the type name before storing it in the cache record that getType reads.
   */
  public void setDeviceType(String type)
    throws ContextException
  {
    if (!ContextUtils.isValidContextType(type))
    {
      throw new ContextException("Illegal context type: " + type);
    }

    setVariableField("cache", "type", type, getContextManager().getCallerController());
  }

  protected String getStatusComment()
  {
    return CONNECTION_STATUS_COMMENTS.get(Integer.valueOf(this.connectionStatus)) + ", " + SYNC_STATUS_COMMENTS.get(Integer.valueOf(this.syncStatus));
  }

  /**
   * Stores the handler's persistent form of each definition. Partial updates used by discovery
   * leave variablesCache alone, and sync status and status are recomputed only when definitions
   * were added.
   */
  public void updateDeviceSettingsCache(List<VariableDefinition> definitions, boolean partial) throws ContextException
  {
    DataTable defs = new SimpleDataTable(VARIABLE_DEFINITION_FORMAT);

    for (VariableDefinition vd : definitions)
    {
      if (vd == null)
      {
        continue;
      }

      // A definition outside the remote group is logged but still processed.
      if (!"remote".equals(ContextUtils.getBaseGroup(vd.getGroup())))
      {
        Log.DEVICE.warn("Invalid device setting variable group of setting " + vd.toDetailedString() + ": " + vd.getGroup());
      }

      SettingSynchronizationOptions so = getSynchronizationOptions(vd.getName());

      VariableDefinition persistent = so.getSynchronizationHandler().getPersistentDefinition(vd);
      defs.addRecord(varDefToDataRecord(persistent));

      updateVariableSyncStatus(vd.getName(), false);
    }

    if (!partial)
    {
      setVariable("variablesCache", getContextManager().getCallerController(), defs);
    }

    if (updateVariableDefinitionsFromList(definitions, partial))
    {
      updateGlobalSyncStatus(null);
      updateStatus();
    }

    saveVariableStatuses();
  }

  /**
   * Permissions, implementation and icon are set on the caller's definitions; clones go into the
   * cache. When two definitions share a name a warning is logged and the later one wins.
   */
  public void updateDeviceOperationsCache(List<FunctionDefinition> definitions, boolean partial) throws ContextException {
    DataTable defs = new SimpleDataTable(FUNCTION_DEFINITION_FORMAT);

    for (FunctionDefinition def : definitions) {
      def.setPermissions(ServerPermissionChecker.getOperatorPermissions());
      def.setImplementation(deviceFunctionImplementation);
      def.setIconId("cm_remote");

      FunctionDefinition clone = def.clone();
      defs.addRecord(funcDefToDataRecord(clone));
    }

    if (!partial) {
      setVariable("functionsCache", getContextManager().getCallerController(), defs);
    }

    Map<String, Pair<FunctionDefinition, Boolean>> functions = new LinkedHashMap<>();

    for (FunctionDefinition def : definitions) {
      if (functions.containsKey(def.getName())) {
        Log.DEVICE_SYNCHRONIZATION.warn("Function '" + def.getName() + "' of group '" + def.getGroup() + "' duplicates the same function of group '" + functions.get(def.getName()).getFirst().getGroup() + "'");
      }

      functions.put(def.getName(), new Pair<>(def, true));
    }

    ServerContextUtils.updateFunctionDefinitions(this, functions, "remote", partial);
  }

  /**
   * Clones go into the cache, while the caller's definitions get the event storage period and
   * become the live definitions.
   */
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

  /**
   * Options stored per variable keep their mode unless forceCustomSyncMode is set, which changes
   * the stored object itself; options from other sources already come back with mode 100 because
   * the handler was just registered.
   */
  @Override
  public void setCustomSynchronizationHandler(String variable, SynchronizationHandler handler, boolean forceCustomSyncMode) {
    customSynchronizationHandlers.put(variable, handler);
    SettingSynchronizationOptions so = getSynchronizationOptions(variable);

    if (forceCustomSyncMode) {
      so.setMode(100);
    }

    if (so.getMode() == 100) {
      so.setSynchronizationHandler(handler);
      // initializeSynchronizationOptions looks the handler up again through mode 100 and
      // initializes it with this context.
      initializeSynchronizationOptions(variable, so, true);
    }
  }

  /**
   * Only mode 100 falls back to mode 0; any other mode stays as it was.
   */
  public void removeCustomSynchronizationHandler(String variable) {
    customSynchronizationHandlers.remove(variable);

    SettingSynchronizationOptions so = getSynchronizationOptions(variable);

    if (so.getMode() == 100) {
      so.setMode(0);
      initializeSynchronizationOptions(variable, so, true);
    }
  }

  /**
   * Update events are always allowed; change-event history is kept for the update history storage
   * time from the options.
   */
  private void setUpdateEventsGenerationPolicy(VariableDefinition vd) {
    SettingSynchronizationOptions options = getSynchronizationOptions(vd.getName());
    vd.setAllowUpdateEvents(true);
    vd.setChangeEventsExpirationPeriod(options.getUpdateHistoryStorageTime());
  }

  /**
   * A hidden remote variable becomes visible once its handler has a server modification time; the
   * status read before removal is reapplied after the definition is re-added.
   */
  private void unhideSettingsCache(List<VariableDefinition> variables) throws ContextException {
    if (variables == null) {
      return;
    }

    for (VariableDefinition vd : variables) {
      SynchronizationHandler sh = getSynchronizationOptions(vd.getName()).getSynchronizationHandler();

      if (sh.getServerModificationTime() != null && vd.isHidden()) {
        VariableStatus ss = getVariableStatus(vd.getName());
        removeVariableDefinition(vd.getName());
        vd.setHidden(false);
        addVariableDefinition(vd);
        updateVariableStatus(vd.getName(), ss, false);
      }
    }
  }

  /**
   * Definitions restored from the cache get operator write permission, the same as those read from
   * the device.
   */
  private boolean updateVariableDefinitionsFromDataTable(DataTable vars, boolean partial) throws ContextException {
    Map<String, VariableDefinition> definitionsMap = new LinkedHashMap<>();

    for (DataRecord rec : vars) {
      VariableDefinition vd = varDefFromDataRecord(rec);
      vd.setWritePermissions(ServerPermissionChecker.getOperatorPermissions());

      definitionsMap.put(vd.getName(), vd);
    }

    return updateVariableDefinitionsFromMap(definitionsMap, partial);
  }

  /**
   * On full updates, variables never modified on the server are hidden. Returns true only when
   * ServerContextUtils reports added definitions.
   */
  private boolean updateVariableDefinitionsFromMap(Map<String, VariableDefinition> definitionsMap, boolean partial) throws ContextException {
    for (VariableDefinition vd : definitionsMap.values()) {
      SynchronizationHandler sh = getSynchronizationOptions(vd.getName()).getSynchronizationHandler();

      if (sh.getServerModificationTime() == null && !partial) {
        vd.setHidden(true);
      }
    }

    for (VariableDefinition vd : definitionsMap.values()) {
      vd.setPersistent(getGenericProperties().getCache() == 0);
      setUpdateEventsGenerationPolicy(vd);
    }

    List<VariableDefinition> added = ServerContextUtils.updateVariableDefinitions(this, definitionsMap, "remote", partial);

    return added != null && added.size() > 0;
  }

  /**
   * Clones are used so hiding and persistence flags do not change the caller's definitions.
   */
  private boolean updateVariableDefinitionsFromList(List<VariableDefinition> definitions, boolean partial) throws ContextException {
    Map<String, VariableDefinition> definitionsMap = new LinkedHashMap<>();

    for (VariableDefinition vd : definitions) {
      definitionsMap.put(vd.getName(), vd.clone());
    }

    return updateVariableDefinitionsFromMap(definitionsMap, partial);
  }

  /**
   * Restored functions get the same permissions, device implementation and icon as functions read
   * live, so cached ones remain callable.
   */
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

  /**
   * Every event definition gets the storage period of the current generic properties, replacing
   * any period set before.
   */
  private void processEvents(List<EventDefinition> defs) {
    for (EventDefinition ed : defs) {
      ed.setExpirationPeriod(getGenericProperties().getEventStoragePeriod());
    }
  }

  /**
   * Priority: setting error, then handler status, then waiting when updated on the server and
   * writable, then driver status, then last direction. Example: a variable with an error and a
   * pending write shows the error. Failures are only logged.
   */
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
        variableStatus = new VariableStatus(null, null);
      }

      updateVariableStatus(variable, variableStatus, persistent);
    } catch (Exception ex) {
      Log.DEVICE.warn("Error updating variable sync status for: " + variable, ex);
    }
  }

  /**
   * Suspension or a failed dependency wins (2); otherwise a null online flag gives 3, true gives 1
   * and false gives 0.
   */
  private void updateGlobalOnlineStatus() {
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

  /**
   * When the parameters name exactly one remote variable, only that variable is rechecked;
   * otherwise the sync status is recomputed in full.
   */
  private void updateCurrentSyncStatus(Integer status, String message, SynchronizationParameters parameters) {
    currentSyncStatus = status;
    currentSyncStatusMessage = message;

    VariableDefinition vd = null;

    if (parameters != null) {
      Set<String> varName = parameters.getVariables();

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
      // Phase codes are shown when the device always uses extended status or when the running
      // synchronization asked for it.
      boolean currentlyEnabled = currentSyncParameters != null && currentSyncParameters.isShouldUseExtendedStatus();

      // Example: phase 1 with extended status gives code 80 and returns. Without extended status a
      // failed last sync gives 40; any other case is computed from variable statuses.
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
            throw new ContextRuntimeException("Unknown current synchronization status: " + currentSyncStatus);
        }

        return;
      }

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

  /**
   * When every remote variable is hidden, the new processor's status is used without checking any
   * of them. The processor is saved in the finally block even on error.
   */
  public void updateGlobalSyncStatusFull() {
    SyncStatusProcessor ssp = new SyncStatusProcessor();

    try {
      List<VariableDefinition> vars = getRemoteVariables();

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
      syncStatusProcessor = ssp;
    }
  }

  /**
   * Waiting and error ids are counted by name; any other non-null id counts as OK, and variables
   * with no status or a null id are ignored.
   */
  private SyncStatusProcessor checkVariableStatus(VariableDefinition vd, SyncStatusProcessor ssp) throws ContextException {
    String name = vd.getName();
    VariableStatus vs = getVariableStatus(name);

    if (vs != null) {
      String status = vs.getStatus();

      if (status != null) {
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

  /**
   * Reuses the last processor, so the result depends on the previous full recompute; the status is
   * updated only when it changed.
   */
  private void updateGlobalSyncStatusIncremental(VariableDefinition vd) {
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

  /**
   * Skipped while suspended. Each channel's variable is replayed with its last setting time, and a
   * failing channel is logged without stopping the others.
   */
  private void initializeStatistics() throws ContextException {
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

  /**
   * The status is always recomputed, but events are fired only on change; every new code other
   * than 1, including 2 and 3, fires the offline notice.
   */
  private void setConnectionStatus(int connectionStatus) {
    int old = this.connectionStatus;
    this.connectionStatus = connectionStatus;

    updateStatus();

    if (old != this.connectionStatus) {
      EventHelper.fireUpdatedEvent(this, "status", getContextManager().getCallerController());
      if (connectionStatus == 1) {
        EventHelper.fireInfoEvent(this, EventLevel.NOTICE, Lsres.get().getString("devDevIsOnline"));
      } else {
        EventHelper.fireInfoEvent(this, EventLevel.NOTICE, Lsres.get().getString("devDevIsOffline"));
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

  /**
   * Example: 25 queued tasks with a queue length of 100 gives 25.0; no queue gives null.
   */
  private Float getSyncFillRate() {
    if (customSyncTasks == null) {
      return null;
    } else {
      return 100f * ((float) getCustomSyncTasks().size() / getGenericProperties().getSyncQueueLength());
    }
  }

  /**
   * Example: online (1) while a sync error is reported (40) publishes 41 with both comments
   * joined.
   */
  private void updateStatus() {
    setStatus(connectionStatus + syncStatus, getStatusComment());
  }

  /**
   * Records the error text on the setting so updateVariableSyncStatus shows the variable in error
   * until a later sync clears it.
   */
  private void processVariableSynchronizationError(String name, Exception ex) {
    String msg = MessageFormat.format(Lsres.get().getString("devErrSynchingValueOfItem"), name);
    String error = ex.getMessage() != null ? ex.getMessage() : ex.toString();

    Log.DEVICE_SYNCHRONIZATION.info(msg, ex);
    EventHelper.fireInfoEvent(this, EventLevel.ERROR, msg + ": " + error);

    final DeviceSettingStatus ss = getSettingStatus(name);
    ss.setError(Lsres.get().getString("devSyncErr") + ": " + error);

    updateVariableSyncStatus(name, false);
  }

  /**
   * Every failure marks the sync failed and requires reconnection. An InterruptedException root
   * cause is logged at debug and gives result code 50; any other cause fires an error event,
   * refreshes the status and gives code 70 with the message.
   */
  private SynchronizationResult processSynchronizationError(Logger log, Throwable ex) {
    lastSyncFailed = true;
    reconnectionRequired = true;

    // Checking whether synchronization has been interrupted
    if (ExceptionUtils.getRootCause(ex) instanceof InterruptedException) {
      log.debug("Interrupted during synchronization", ex);

      return new SynchronizationResult(50);
    } else {
      log.warn(Lsres.get().getString("devUnexpectedSyncError"), ex);
      EventHelper.fireInfoEvent(this, EventLevel.ERROR, Lsres.get().getString("devUnexpectedSyncError") + ": " + ex.getMessage());

      updateGlobalSyncStatus(null);
      return new SynchronizationResult(70, ex.getMessage() != null ? ex.getMessage() : ex.toString());
    }
  }

  /**
   * Each requestSynchronization overload builds its parameters and hands them to the manager;
   * nothing happens unless the context is started and has a manager.
   */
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
    if (!canUseSynchronizationManager()) {
      return;
    }

    getSynchronizationManager().requestSynchronization(parameters);
  }

  @Override
  public SynchronizationResult executeSynchronization(SynchronizationParameters parameters) {
    Logger log = Log.DEVICE_SYNCHRONIZATION;
    SynchronizationResult result = null;
    SynchronizationResult asr = null;

    VirtualDeviceNetwork vd = null;

    try {
      Callable<SynchronizationResult> custom;

      // Queued custom tasks run first; the first non-null result ends the synchronization
      while ((custom = (Callable) getCustomSyncTasks().poll()) != null) {
        SynchronizationResult customResult = custom.call();

        if (customResult != null) {
          return customResult;
        }
      }

      // Per-run state is reset only once the custom tasks are done, so a run ended by a custom
      // task leaves the failure flags as they were.
      currentSyncParameters = parameters;
      lastSyncFailed = false;
      dependencyFailed = false;

      DeviceDriver driver = getDriver();

      // A non-null result means suspended, dependency failed, or declined by the driver; the run
      // ends before any network wait or driver call.
      asr = checkSynchronizationAllowed(parameters, log);

      if (asr != null) {
        return asr;
      }

      VirtualDeviceNetwork network = getVirtualNetwork();
      // The network is recorded only after the permit was acquired, so the outer finally releases
      // exactly one permit and only when one was taken.
      awaitVirtualNetwork(network);
      vd = network;

      // Once started, the driver always reaches finishSynchronization in the inner finally,
      // whatever path leaves the block.
      driver.startSynchronization();

      List<VariableDefinition> virtualizableVariables = null;

      try {
        boolean freshlyConnected = false;

        updateCurrentSyncStatus(0, Lsres.get().getString("devConnectingToDevice"), parameters);

        if (driver.isUsesConnections()) {
          boolean connected = driver.isConnected();
          if (connected
              && !reconnectionRequired) {
            setOnline(true);
          } else {
            if (connected) {
              disconnect();
            }

            try {
              driver.connect();
              setOnline(true);
              freshlyConnected = true;
            } catch (DeviceException ex) {
              // When connecting fails, variables whose options allow offline values are still
              // filled from the server cache with the disconnected flag; a non-null result from
              // that pass is returned before the connection error is reported.
              virtualizableVariables = createVariablesList(parameters);

              for (VariableDefinition virtualizableVariable : virtualizableVariables) {
                result = syncVariable(parameters, log, virtualizableVariable, virtualizableVariables.size() == 1, true);

                if (result != null) {
                  return result;
                }
              }

              logConnectionError(parameters.isFull() ? 4 : 1, ex);

              setOnline(false);

              return new SynchronizationResult(40, ex.getMessage() != null ? ex.getMessage() : ex.toString());
            }
          }
        }

        // Cleared only after a good connection, or when the driver uses no connections at all.
        reconnectionRequired = false;

        // Connect-only requests stop here unless full synchronization on connect was enabled.
        if (parameters.isConnectOnly() && !fullSynchronizationOnConnect) {
          return new SynchronizationResult(0);
        }

        // Metadata is read after every fresh connection, and otherwise only when requested and the
        // metadata mode is not 0.
        if (freshlyConnected
            || (parameters.isShouldReadMetadata() && getGenericProperties().getMetadata() != 0)) {
          updateCurrentSyncStatus(1, DEV_READING_METADATA, parameters);

          try {
            // Assets come first because the descriptor and definition reads below pass them to the
            // driver.
            readAssets();

            // In active-entities mode 1 the descriptor lists are refreshed first, so the
            // definition reads filter with the latest descriptors.
            if (getGenericProperties().getActiveEntities() == 1) {
              SynchronizationResult metadataResult = readVariableDescriptors();

              if (metadataResult != null) {
                return metadataResult;
              }

              metadataResult = readFunctionDescriptors();

              if (metadataResult != null) {
                return metadataResult;
              }

              metadataResult = readEventsDescriptors();

              if (metadataResult != null) {
                return metadataResult;
              }
            }

            SynchronizationResult metadataResult = readVariableDefinitions();

            if (metadataResult != null) {
              return metadataResult;
            }

            metadataResult = readFunctionDefinitions();

            if (metadataResult != null) {
              return metadataResult;
            }

            metadataResult = readEventDefinitions();

            if (metadataResult != null) {
              return metadataResult;
            }
          } catch (DisconnectionException ex) {
            EventHelper.fireInfoEvent(this, EventLevel.WARNING, Lsres.get().getString("devDisconnectedWhileReadingMetadata") + ": " + ex.getMessage());
            log.info(Lsres.get().getString("devDisconnectedWhileReadingMetadata"), ex);

            setOnline(false);

            driver.disconnect();

            requestReconnection();

            return new SynchronizationResult(60, ex.getMessage() != null ? ex.getMessage() : ex.toString());
          }
        }

        try {
          // Buffered data is read after metadata and before settings, with the same disconnect
          // handling.
          driver.readBufferedData();
        } catch (DisconnectionException ex) {
          EventHelper.fireInfoEvent(this, EventLevel.WARNING, Lsres.get().getString("devDisconnectedWhileReadingBufferedData") + ": " + ex.getMessage());
          log.info(Lsres.get().getString("devDisconnectedWhileReadingBufferedData"), ex);

          setOnline(false);

          driver.disconnect();

          requestReconnection();

          return new SynchronizationResult(60, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }

        updateCurrentSyncStatus(2, DEV_SYNCHRONIZING_SETTINGS, parameters);
        virtualizableVariables = createVariablesList(parameters);

        for (VariableDefinition virtualizableVariable : virtualizableVariables) {
          // syncing always for hidden variables, and only depending on disableSynchronousSettingValueRW for others
          if (virtualizableVariable.isHidden()
              || !getGenericProperties().isDisableSynchronousSettingValueRW()) {

            result = syncVariable(parameters, log, virtualizableVariable, virtualizableVariables.size() == 1, false);

            if (result != null) {
              return result;
            }
          }
        }
      } finally {
        try {
          driver.finishSynchronization();
        } catch (DisconnectionException ex) {
          EventHelper.fireInfoEvent(this, EventLevel.WARNING, Lsres.get().getString("devDisconnectedDuringSync") + ": " + ex.getMessage());
          log.info(Lsres.get().getString("devDisconnectedDuringSync"));

          setOnline(false);

          driver.disconnect();

          requestReconnection();

          return new SynchronizationResult(60, ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }

        if (parameters.isShouldPersistStatus()) {
          persistSettingStatuses();
          saveVariableStatuses();
        }

        // Runs on every exit that reached the driver, including the early connection-failure and
        // metadata returns, so the sync time moves forward even then.
        updateLastSyncTime(new Date(), parameters.isShouldPersistStatus());
        unhideSettingsCache(virtualizableVariables);
        updateAddresses();

        // Full runs fire the hidden synchronized event.
        if (parameters.isFull()) {
          fireEvent("synchronized");
        }
      }

      return new SynchronizationResult(0);
    } catch (Throwable ex) {
      result = processSynchronizationError(log, ex);
    } finally {
      try {
        // The outer finally always clears the run state and recomputes the online and sync status,
        // so status reflects the run even on failure.
        currentSyncParameters = null;
        updateGlobalOnlineStatus();
        updateCurrentSyncStatus(null, null, parameters);

        // Status expressions are skipped only when the allowed check returned a suspended result.
        if ((asr == null) || !asr.isSuspended()) {
          processStatusExpressions();
        }

        // The transaction delay is served while the network permit is still held, spacing out the
        // devices that share the network.
        if (vd != null) {
          Thread.currentThread().sleep(vd.getTransactionDelay());
        }
      } catch (Throwable ex) {
        // A failure in this cleanup also returns an error result, which replaces the result
        // computed above.
        return processSynchronizationError(log, ex);
      } finally {
        // Runs on every exit once the network wait has completed, and
        // only after the transaction delay above. An early return from custom tasks or
        // checkSynchronizationAllowed leaves vd null, so nothing is released there.
        if (vd != null && vd.getSemaphore() != null) {
          vd.getSemaphore().release();
        }
      }
    }

    return result;
  }

  /**
   * Null when no network name is set, when there is no DeviceManager, or when the manager knows no
   * such network.
   */
  private VirtualDeviceNetwork getVirtualNetwork() {
    String virtualNetworkName = getGenericProperties().getVirtualNetwork();
    DeviceManager deviceManager = Server.getDeviceManager();
    if (!StringUtils.isEmpty(virtualNetworkName) && deviceManager != null) {
      VirtualDeviceNetwork virtualNetwork = deviceManager.getVirtualNetwork(virtualNetworkName);
      return virtualNetwork;
    }

    return null;
  }

  /**
   * Blocks until a permit is free; an interrupt while waiting throws InterruptedException, which
   * executeSynchronization catches like any other error.
   */
  private Semaphore awaitVirtualNetwork(VirtualDeviceNetwork virtualNetwork) throws InterruptedException {
    if (virtualNetwork == null)
      return null;

    Semaphore semaphore = virtualNetwork.getSemaphore();
    if (semaphore == null)
      return null;

    long startTime = System.currentTimeMillis();
    semaphore.acquire();

    if (Log.DEVICE_SYNCHRONIZATION.isDebugEnabled()) {
      long endTime = System.currentTimeMillis();
      if (endTime != startTime) {
        Log.DEVICE_SYNCHRONIZATION.debug(this + " got access to a virtual network " + virtualNetwork + " in " + (endTime - startTime) + " ms");
      }
    }

    return semaphore;
  }

  /**
   * Checks run in order: suspension gives code 10, a dependency expression that evaluates to false
   * gives 20, and a driver that declines gives 30. A null dependency result counts as satisfied.
   */
  private SynchronizationResult checkSynchronizationAllowed(SynchronizationParameters parameters, Logger log) throws SyntaxErrorException, EvaluationException {
    if (getGenericProperties().isSuspend()) {
      log.debug(getPath() + " is suspended, skipping synchronization");
      return new SynchronizationResult(10);
    }

    String dependencyExpression = getGenericProperties().getDependency();
    if (dependencyExpression != null && dependencyExpression.length() > 0) {
      Boolean dependencyExpressionResult = evaluator.evaluateToBooleanOrNull(new Expression(dependencyExpression));
      if (dependencyExpressionResult != null && !dependencyExpressionResult) {
        EventHelper.fireInfoEvent(this, EventLevel.NOTICE, Lsres.get().getString("devDeviceDependencyFailed"));
        dependencyFailed = true;
        updateGlobalOnlineStatus();
        return new SynchronizationResult(20);
      }
    }

    try {
      if (driver.shouldSynchronize(parameters)) {
        return null;
      }

      log.debug(getPath() + " tells that synchronization should not be performed");
      return new SynchronizationResult(30);
    } catch (ContextException ex) {
      EventHelper.fireInfoEvent(this, EventLevel.NOTICE, Lsres.get().getString("devSkippingSync") + ex.getMessage());
      return new SynchronizationResult(30, ex.getMessage() != null ? ex.getMessage() : ex.toString());
    }
  }

  // Assets

  private void readAssets() throws ContextException, DeviceException, DisconnectionException, DataTableException {
    boolean noAssets = assets == null || assets.size() == 0;

    // Assets are read from the driver only when none are known yet or when metadata mode 2 is set

    if (getDriver().isUsesAssets() && (noAssets || getGenericProperties().getMetadata() == 2)) {
      List<DeviceAssetDefinition> deviceAssets = getDriver().readAssets();
      if (deviceAssets.size() == 0) {
        // It might be that driver hasn't any assets but it also might be that it hasn't been able to get
        // it yet due to errors.
        Log.DEVICE.debug("Driver has returned no asset definitions, it will be re-asked for definitions upon next sync");
      }

      List<DeviceAssetDefinition> serverAssets = fetchAssets();
      DeviceHelper.mergeAssetsDefinitions(deviceAssets, serverAssets);
      assets = deviceAssets;
      executeDefaultSetter("assets", getContextManager().getCallerController(), convertAssetsToDataTable(assets));
    }
  }

  /**
   * A null list from the driver counts as empty. The result is merged with the previous managed
   * variables and the option keys known to the DeviceManager, and an interrupt yields code 50.
   */
  private SynchronizationResult readVariableDescriptors() throws ContextException, DeviceException, DisconnectionException {
    List<DeviceEntityDescriptor> list = getDriver().readVariableDescriptors(assets);

    DeviceEntityDescriptorList deds = new DeviceEntityDescriptorList(list != null ? list : new LinkedList<>());
    deds.merge(managedVariables, Server.getDeviceManager().getSynchronizationOptions().keySet());
    managedVariables = deds;
    if (Thread.currentThread().isInterrupted()) {
      return new SynchronizationResult(50);
    }
    return null;
  }

  private SynchronizationResult readFunctionDescriptors() throws ContextException, DeviceException, DisconnectionException {
    List<DeviceEntityDescriptor> list = getDriver().readFunctionDescriptors(assets);

    DeviceEntityDescriptorList deds = new DeviceEntityDescriptorList(list != null ? list : new LinkedList<>());
    deds.merge(managedFunctions, null);
    managedFunctions = deds;

    if (Thread.currentThread().isInterrupted()) {
      return new SynchronizationResult(50);
    }
    return null;
  }

  private SynchronizationResult readEventsDescriptors() throws ContextException, DeviceException, DisconnectionException {
    List<DeviceEntityDescriptor> list = getDriver().readEventDescriptors(assets);

    DeviceEntityDescriptorList deds = new DeviceEntityDescriptorList(list != null ? list : new LinkedList<>());
    deds.merge(managedEvents, null);
    managedEvents = deds;

    if (Thread.currentThread().isInterrupted()) {
      return new SynchronizationResult(50);
    }
    return null;
  }

  private SynchronizationResult readVariableDefinitions() throws ContextException, DeviceException, DisconnectionException {
    // With active-entities mode other than 1, an empty descriptor list is passed and used as the
    // filter.
    DeviceEntityDescriptorList entities = getGenericProperties().getActiveEntities() == 1 ? managedVariables : new DeviceEntityDescriptorList();

    List<VariableDefinition> vars = driver.isUsesAssets() ? driver.readVariableDefinitions(assets, entities) : driver.readVariableDefinitions(entities);
    filter(vars, entities);

    if (Thread.currentThread().isInterrupted()) {
      return new SynchronizationResult(50);
    }

    if (vars != null) {
      for (VariableDefinition vd : vars) {
        vd.setWritePermissions(ServerPermissionChecker.getOperatorPermissions());
      }

      // Let's compare to current definitions first. We won't send new setting definitions to the
      // server if nothing has been changed.

      List<VariableDefinition> curVars = getRemoteVariables();
      // Nothing is written when the filtered list equals the current remote definitions. Otherwise
      // read registrations and licensed items of the old list are dropped before the cache and
      // periodic tasks are rebuilt.
      if (vars.size() != curVars.size() || !vars.equals(curVars)) {
        if (variablesRegistry != null)
          variablesRegistry.clean(getPath(), curVars);

        if (getLicenseContextStatisticsRegistry() != null) {
          ArrayList<String> licensedItems = new ArrayList<>(curVars.size());

          for (VariableDefinition vd : curVars)
            licensedItems.add(vd.getName());

          getLicenseContextStatisticsRegistry().removeLicensedItems(getPath(), licensedItems, "variable");
        }

        updateDeviceSettingsCache(vars, false);

        for (VariableDefinition vd : vars) {
          updateCustomSyncTask(vd);
          createDefaultStatisticsChannels(vd);
        }
      }
    }

    return null;
  }

  private SynchronizationResult readFunctionDefinitions() throws ContextException, DeviceException, DisconnectionException {
    DeviceEntityDescriptorList entities = getGenericProperties().getActiveEntities() == 1 ? managedFunctions : new DeviceEntityDescriptorList();
    List<FunctionDefinition> funcs = driver.isUsesAssets() ? driver.readFunctionDefinitions(assets, entities) : driver.readFunctionDefinitions(entities);
    filter(funcs, entities);

    if (Thread.currentThread().isInterrupted()) {
      return new SynchronizationResult(50);
    }

    // Let's compare to current definitions first. We won't send new operation definitions to the
    // server if nothing has been changed.

    List<FunctionDefinition> curFuncs = getFunctionDefinitions(getContextManager().getCallerController(), "remote");
    // A null list from the driver leaves the current functions as they are; otherwise the cache is
    // rewritten only when the lists differ.
    if (funcs != null && (funcs.size() != curFuncs.size() || !funcs.equals(curFuncs))) {
      updateDeviceOperationsCache(funcs, false);
    }

    return null;
  }

  private SynchronizationResult readEventDefinitions() throws ContextException, DeviceException, DisconnectionException {
    DeviceEntityDescriptorList entities = getGenericProperties().getActiveEntities() == 1 ? managedEvents : new DeviceEntityDescriptorList();
    List<EventDefinition> evts = driver.isUsesAssets() ? driver.readEventDefinitions(assets, entities) : driver.readEventDefinitions(entities);
    filter(evts, entities);

    if (Thread.currentThread().isInterrupted()) {
      return new SynchronizationResult(50);
    }

    // Let's compare to current definitions first. We won't send new event definitions to the
    // server if nothing has been changed.

    List<EventDefinition> curEvts = getEventDefinitions(getContextManager().getCallerController(), "remote");
    // Same rule as for functions: null keeps the current events, and a different list rewrites the
    // cache.
    if (evts != null && (evts.size() != curEvts.size() || !evts.equals(curEvts))) {
      updateDeviceEventsCache(evts, false);
    }

    return null;
  }

  /**
   * Removes inactive definitions and later duplicates that differ from the first one of the same
   * name. Example: two equal "a" definitions both stay, but "a" then a different "a" drops the
   * second and fires an error event. Null entries are skipped and left in place.
   */
  private void filter(List<? extends EntityDefinition> defs, DeviceEntityDescriptorList entities) {
    HashMap<String, EntityDefinition> selectedEntities = new HashMap<String, EntityDefinition>();

    if (defs == null) {
      return;
    }

    Iterator<? extends EntityDefinition> i = defs.iterator();
    while (i.hasNext()) {
      EntityDefinition def = i.next();

      if (def == null) {
        continue;
      }

      if (entities != null && !entities.isActive(def.getName())) {
        i.remove();
        continue;
      }

      EntityDefinition selectedEntity = selectedEntities.get(def.getName());

      boolean alreadyAddedEntityDiffersFromCurrent = selectedEntity != null && !selectedEntity.equals(def);
      if (alreadyAddedEntityDiffersFromCurrent) {
        EventHelper.fireInfoEvent(this, EventLevel.ERROR, Lsres.get().getString("devIllegalDefinition") + def.getName());
        i.remove();
        continue;
      }

      selectedEntities.put(def.getName(), def);
    }
  }

  /**
   * Names from the parameters are kept only if defined and in the remote group, so unknown names
   * drop out; null variables mean every remote variable.
   */
  private List<VariableDefinition> createVariablesList(SynchronizationParameters parameters) {
    List<VariableDefinition> variables = new LinkedList<VariableDefinition>();

    if (parameters.getVariables() != null) {
      for (String setting : parameters.getVariables()) {
        VariableDefinition vd = getVariableDefinition(setting);
        if (vd != null && Util.equals(ContextUtils.getBaseGroup(vd.getGroup()), "remote")) {
          variables.add(vd);
        }
      }
    } else {
      variables.addAll(getRemoteVariables());
    }

    return variables;
  }

  /**
   * Skipped variables return null. A disconnect gives code 60 and takes the device offline. Any
   * other error is recorded on the variable and stops the run only with interrupt-on-error or when
   * just this variable is being synced.
   */
  private SynchronizationResult syncVariable(SynchronizationParameters parameters, Logger log, VariableDefinition vd, boolean single, boolean disconnected) throws DeviceException {
    try {

      if (Thread.currentThread().isInterrupted()) {
        return new SynchronizationResult(50);
      }

      if (getGenericProperties().isSuspend()) {
        return new SynchronizationResult(10);
      }

      SettingSynchronizationOptions sso = getSynchronizationOptions(vd.getName());
      SynchronizationHandler sh = sso.getSynchronizationHandler();

      // In the offline pass only variables that allow offline values go on.
      if (disconnected && !sso.allowsOfflineValues()) {
        return null;
      }

      // The handler is started before its modification times are read, so the times reflect its
      // state for this run.
      sh.startSynchronization();

      Date serverTime = sh.getServerModificationTime();
      Date deviceTime = sh.getDeviceModificationTime();

      if (!sh.isSynchronizationEnabled()) {
        if (log.isDebugEnabled())
          log.debug("Synchronization of variable '" + vd.getName() + "' is disabled by synchronization handler (" + sh + "), skipping");
        return null;
      }

      ValueReader deviceReader = createDeviceReader(vd);
      ValueWriter deviceWriter = createDeviceWriter(vd);

      // A direction in the parameters wins over the handler's own override; 0 in both means the
      // times decide.
      int directionOverride = parameters.getDirectionOverride() != 0 ? parameters.getDirectionOverride() : sh.getDirectionOverride();

      Date newTime = syncVariableLicensed(vd, sso, directionOverride, serverTime, deviceTime, sh.isUpdatedOnTheServer(getCallerController()), disconnected, sh.createServerReader(), sh.createServerWriter(),deviceReader, deviceWriter);

      // The driver learns the new modification time only when syncVariable actually moved a value.
      if (newTime != null) {
        driver.updateVariableModificationTime(vd.getName(), newTime);
      }
    } catch (DisconnectionException ex) {
      EventHelper.fireInfoEvent(this, EventLevel.WARNING, Lsres.get().getString("devDisconnectedDuringSync") + ": " + ex.getMessage());
      if (log.isDebugEnabled())
        log.debug(Lsres.get().getString("devDisconnectedDuringSync") + " (" + vd.toDetailedString() + ")", ex);
      setOnline(false);
      driver.disconnect();
      requestReconnection();
      return new SynchronizationResult(60, ex.getMessage() != null ? ex.getMessage() : ex.toString());
    } catch (Exception ex) {
      processVariableSynchronizationError(vd.getName(), ex);
      if (getGenericProperties().isInterruptOnError() || single) {
        requestReconnection();
        log.info("Interrupting synchronization on error");
        return new SynchronizationResult(70, ex.getMessage() != null ? ex.getMessage() : ex.toString());
      }
    }

    return null;
  }

  /**
   * Read permission and license are checked before syncing, and the read and licensed item are
   * recorded only when the sync did not throw.
   */
  public Date syncVariableLicensed(VariableDefinition vd, SettingSynchronizationOptions sso, int directionOverride, Date serverTime, Date deviceTime, boolean updatedInServerCache, boolean disconnected, ValueReader serverReader, ValueWriter serverWriter, ValueReader deviceReader, ValueWriter deviceWriter)
      throws DisconnectionException, ContextException, DeviceException {
    if (variablesRegistry != null)
      variablesRegistry.checkAllowedToRead(getPath(), vd.getName());

    if (getLicenseContextStatisticsRegistry() != null)
      getLicenseContextStatisticsRegistry().checkAllowedToAddLicensedItemToSet(getPath(), vd.getName(), "variable");

    Date result = syncVariable(vd, sso, directionOverride, serverTime, deviceTime, updatedInServerCache, disconnected, serverReader, serverWriter,deviceReader, deviceWriter);

    if (variablesRegistry != null)
      variablesRegistry.addRead(getPath(), vd.getName());

    if (getLicenseContextStatisticsRegistry() != null)
      getLicenseContextStatisticsRegistry().addLicensedItem(getPath(), vd.getName(), "variable");

    return result;
  }

  /**
   * Example: server time 2000, device time 1000 gives direction 2 (server to device); the reverse
   * gives 1. Equal times sync nothing. Without both times, the updated-on-server flag decides:
   * true goes to the device, false to the server.
   */
  public Date syncVariable(VariableDefinition vd, SettingSynchronizationOptions sso, int directionOverride, Date serverTime, Date deviceTime,
      boolean updatedInServerCache, boolean disconnected, ValueReader serverReader, ValueWriter serverWriter, ValueReader deviceReader,
      ValueWriter deviceWriter) throws DisconnectionException, ContextException, DeviceException
  {
    Logger log = Log.DEVICE_SYNCHRONIZATION;

    long syncStartTime = System.currentTimeMillis();

    boolean synched = false;
    Date thisTime = new Date();
    boolean haveBothTimes = deviceTime != null && serverTime != null;
    boolean canToServer = serverWriter != null;
    boolean shouldToServer = haveBothTimes ? serverTime.compareTo(deviceTime) < 0 : !updatedInServerCache;
    boolean canToDevice = deviceWriter != null && !disconnected;
    boolean shouldToDevice = haveBothTimes ? serverTime.compareTo(deviceTime) > 0 : updatedInServerCache;

    // Direction: -1 is unknown, 1 is device to server, 2 is server to device
    int direction = -1;

    DisconnectionException disconnectionError = null;
    ContextException internalError = null;
    DeviceException deviceError = null;

    // Any nonzero override is used as given; values other than 1 and 2 sync nothing.
    if(directionOverride != 0)
    {
      direction = directionOverride;
    } else if(shouldToDevice)
    {
      direction = 2;
    } else if(shouldToServer)
    {
      direction = 1;
    }

    // Change caller controller if statistics not needed for this sync iteration
    CallerController ioCaller = NORMAL_CALLER_CONTROLLER;

    // Example: history rate 3 gives counter values 0 and 3 the normal caller, while 1, 2, 4 and 5
    // use the suppressing one. The counter only rises after a successful sync.
    if(sso.getHistoryRate() > 0)
    {
      if(sso.getSynchronizationsCounter() % sso.getHistoryRate() != 0)
      {
        ioCaller = SUPPRESSING_CALLER_CONTROLLER;
      }
    }

    DeviceSettingStatus settingStatus = getSettingStatus(vd.getName());

    if(direction == 2)
    {
      if(canToDevice)
      {
        if(log.isDebugEnabled())
        {
          DateFormat formatter = DateUtils.createDateFormatter();
          log.debug("Synchronizing variable '" + vd.getName() + "' from " + serverReader + " to " + deviceWriter + " (updated: " + updatedInServerCache + ", server time: " + (serverTime != null ? formatter.format(serverTime) : serverTime) + ", device time: " + (deviceTime != null ? formatter.format(deviceTime) : deviceTime) + ", changing to: " + formatter.format(thisTime) + ")");
        }

        long writeStartTime = System.currentTimeMillis();

        // Server to device: the server value is read and written through the driver; the setting
        // is no longer updated, and its error is cleared.
        DataTable value = serverReader.read(ioCaller, DEVICE_CONTROLLER_REQUEST);

        deviceWriter.write(value, ioCaller, DEVICE_CONTROLLER_REQUEST);

        long writeTime = System.currentTimeMillis() - writeStartTime;

        settingStatus.setUpdated(false);
        settingStatus.setTime(thisTime);
        settingStatus.setDuration(writeTime);
        settingStatus.setDirection(2);
        settingStatus.setError(null);

        statVariableWrites++;
        statTotalVariableWrites.incrementAndGet();

        synched = true;
      } else
      {
        log.info("Need to sync variable '" + vd.getName() + "' from server to device but operation is not allowed");
      }
    }

    if(direction == 1)
    {
      if(canToServer)
      {
        if(log.isDebugEnabled())
        {
          DateFormat formatter = DateUtils.createDateFormatter();
          log.debug("Synchronizing variable '" + vd.getName() + "' from " + deviceReader + " to " + serverWriter + " (updated: " + updatedInServerCache + ", server time: " + (serverTime != null ? formatter.format(serverTime) : serverTime) + ", device time: " + (deviceTime != null ? formatter.format(deviceTime) : deviceTime) + ", changing to: " + formatter.format(thisTime) + ")");
        }

        // Check for condition first
        if(isConditionSatisfied(vd, sso, serverReader, log, ioCaller))
        {
          long readStartTime = System.currentTimeMillis();

          DataTable newValue;

          try
          {
            // The offline pass reads the last cached server value and marks it not connected.
            if(disconnected)
            {
              // Try to read last known value in the server cache
              newValue = serverReader.read(ioCaller, DEVICE_CONTROLLER_REQUEST);

              if(usePredefinedQualityCodes || newValue.getQuality() == null)
              {
                newValue.setQuality(Quality.BAD_NOT_CONNECTED);
              }

            } else
            {
              // Read from the device
              newValue = deviceReader.read(ioCaller, DEVICE_CONTROLLER_REQUEST);

              if(newValue.getQuality() == null)
              {
                newValue.setQuality(getGenericProperties().getSettingsDefaultQuality());
              }
            }
          } catch (DisconnectionException ex)
          {
            // Try to read last known value in the server cache
            if(!sso.allowsOfflineValues())
            {
              throw ex;
            }

            newValue = serverReader.read(ioCaller, DEVICE_CONTROLLER_REQUEST);
            if(usePredefinedQualityCodes || newValue.getQuality() == null)
            {
              newValue.setQuality(Quality.BAD_NOT_CONNECTED);
            }
            disconnectionError = ex;
          } catch (ContextException ex)
          {
            if(!sso.allowsErroneousValues())
            {
              throw ex;
            }

            newValue = serverReader.read(ioCaller, DEVICE_CONTROLLER_REQUEST);
            if(usePredefinedQualityCodes || newValue.getQuality() == null)
            {
              newValue.setQuality(Quality.BAD_CONFIGURATION_ERROR);
            }
            internalError = ex;
          } catch (DeviceException ex)
          {
            if(!sso.allowsErroneousValues())
            {
              throw ex;
            }

            newValue = serverReader.read(ioCaller, DEVICE_CONTROLLER_REQUEST);
            if(usePredefinedQualityCodes || newValue.getQuality() == null)
            {
              newValue.setQuality(Quality.BAD_DEVICE_FAILURE);
            }
            deviceError = ex;
          }

          long readTime = System.currentTimeMillis() - readStartTime;

          boolean shouldSaveOnServer = true;

          if(sso.allowsChangesOnly())
          {
            // In changes-only mode the value is saved only when it differs from the cached one.
            shouldSaveOnServer = serverReader != null && !Util.equals(serverReader.read(ioCaller, DEVICE_CONTROLLER_REQUEST), newValue);
          }

          Expression filter = sso.getFilterExpression();
          Boolean passedFilter = true;
          // A filter that returns a table replaces the value. Any other result is converted to a
          // boolean, and an evaluation error is only logged, leaving the value passed.
          if(filter != null)
          synchronized(evaluator)
          {
            try
            {
              evaluator.getDefaultResolver().setDefaultTable(newValue);
              Object filterResult = evaluator.evaluate(filter);
              // If the filter has evaluated to a new table object then use it for further processing
              if (filterResult != null && filterResult instanceof DataTable)
                newValue = (DataTable)filterResult;
              else
                passedFilter = Util.convertToBoolean(filterResult, true, false);
            } catch (Exception ex)
            {
                log.warn("Error evaluating filter expression for '" + vd.getName() + "'", ex);
            } finally
            {
              evaluator.getDefaultResolver().setDefaultTable(null);
            }
          }

          if(passedFilter)
          {
            // The value is written when the server has no modification time or should save.
            // Otherwise statistics still get it and an update event fires if deliverUpdates is
            // set.
            if(serverTime == null || shouldSaveOnServer)
            {
              serverWriter.write(newValue, ioCaller, DEVICE_CONTROLLER_REQUEST);
            } else
            {
              updateStatistics(vd.getName(), ioCaller, thisTime, newValue);

              if(sso.getDeliverUpdates())
              {
                fireUpdatedEvent(vd, getCallerController(), newValue);
              }

              if(log.isDebugEnabled())
              {
                log.debug("Skipping cache update for '" + vd.getName() + "' as it was already cached and new value is equal to the old one: " + newValue);
              }
            }
          } else
          {
            if(log.isDebugEnabled())
            {
              log.debug("Device value for variable '" + vd.getName() + "' doesn't pass the filter: " + newValue.dataAsString());
            }
          }

          // Direction, time and duration are recorded even when the filter rejected the value.
          settingStatus.setDirection(1);
          settingStatus.setTime(thisTime);
          settingStatus.setDuration(readTime);
          settingStatus.setError(null);

          statVariableReads++;
          statTotalVariableReads.incrementAndGet();

          synched = true;
        } else
        {
          if(log.isDebugEnabled())
          {
            log.debug("Variable '" + vd.getName() + "' was not synchronized due to a condition was not satisfied");
          }
        }
      } else
      {
        log.info("Need to sync variable '" + vd.getName() + "' from device to server but server operation is not allowed");
      }
    }

    if(synched)
    {
      // Counted only on success, so skipped runs do not move the history-rate cycle.
      sso.incrementSynchronizationsCounter();
      updateVariableSyncStatus(vd.getName(), false);
    } else
    {
      if(log.isDebugEnabled())
      {
        DateFormat formatter = DateUtils.createDateFormatter();
        log.debug("Skipping synchronization of variable '" + vd.getName() + "' in context '" + getPath() + "': server time '" + (serverTime != null ? formatter.format(serverTime) : serverTime) + "', device time '" + (deviceTime != null ? formatter.format(deviceTime) : deviceTime) + "', updated in cache: '" + updatedInServerCache + "'");
      }
    }

    Long syncEndTime = System.currentTimeMillis();

    // Example: 45000 ms logs at DEBUG and 200000 ms at INFO; runs up to 30000 ms log nothing.
    if(syncEndTime - syncStartTime > 30 * 1000L)
    {
      Level level = syncEndTime - syncStartTime > 3 * 60 * 1000L ? Level.INFO : Level.DEBUG;
      Log.PERFORMANCE.log(level, "Synchronization of variable '" + vd.getName() + "' of '" + toString() + "' took " + (syncEndTime - syncStartTime) + " milliseconds");
    }

    // Deferred read errors are rethrown in this order; the caller then gets no time, so the
    // driver's modification time is not updated.
    if(disconnectionError != null)
    {
      throw disconnectionError;
    }

    if(internalError != null)
    {
      throw internalError;
    }

    if(deviceError != null)
    {
      throw deviceError;
    }

    return (synched ? thisTime : null);
  }

  /**
   * An absent condition or one that fails to evaluate counts as satisfied. The condition sees the
   * cached server value as its default table, not the new device value.
   */
  private boolean isConditionSatisfied(VariableDefinition vd, SettingSynchronizationOptions sso, ValueReader serverReader, Logger log, CallerController ioCaller)
  {
    // Checking condition
    Expression condition = sso.getConditionExpression();

    if(condition != null)
    synchronized(evaluator)
    {
      try
      {
        DataTable value = serverReader.read(ioCaller, DEVICE_CONTROLLER_REQUEST);
        evaluator.getDefaultResolver().setDefaultTable(value);

        Object conditionResult = evaluator.evaluate(condition);
        return Util.convertToBoolean(conditionResult, true, false);
      } catch (Exception ex)
      {
        log.warn("Error evaluating condition expression for '" + vd.getName() + "'", ex);
      } finally
      {
        evaluator.getDefaultResolver().setDefaultTable(null);
      }
    }

    return true;
  }

  /**
   * An empty expression keeps the previous status or colour. An updated event fires when either
   * changed, and location is rewritten when any coordinate expression is set, with an unset
   * coordinate written as null.
   */
  private void processStatusExpressions() throws SyntaxErrorException, EvaluationException, ContextException
  {
    boolean statusChanged = false;

    String oldStatus = currentStatus;
    String statusExpression = getGenericProperties().getStatus();

    if(statusExpression != null && statusExpression.length() > 0)
    {
      currentStatus = evaluator.evaluateToString(new Expression(statusExpression));
    }
    statusChanged |= !Util.equals(currentStatus, oldStatus);

    Color oldColor = currentColor;
    String colorExpression = getGenericProperties().getColor();

    if(colorExpression != null && colorExpression.length() > 0)
    {
      currentColor = evaluator.evaluateToColor(new Expression(colorExpression));
    }
    statusChanged |= !Util.equals(oldColor, currentColor);

    if(statusChanged)
    {
      fireEvent("updated", new Object[] {"status", getVariable("status", getContextManager().getCallerController())});
    }

    Double currentLatitude = null;
    Double currentLongitude = null;

    Boolean coordinatesUpdated = false;

    // Determining current coordinates
    String latitudeExpression = getGenericProperties().getLatitude();

    if(latitudeExpression != null && latitudeExpression.length() > 0)
    {
      Number cl = evaluator.evaluateToNumber(new Expression(latitudeExpression), false, true);
      currentLatitude = cl != null ? cl.doubleValue() : null;
      coordinatesUpdated = true;
    }

    String longitudeExpression = getGenericProperties().getLongitude();

    if(longitudeExpression != null && longitudeExpression.length() > 0)
    {
      Number cl = evaluator.evaluateToNumber(new Expression(longitudeExpression), false, true);
      currentLongitude = cl != null ? cl.doubleValue() : null;
      coordinatesUpdated = true;
    }

    if(coordinatesUpdated)
    {
      setVariable("location", getContextManager().getCallerController(), new Object[] {currentLatitude, currentLongitude});
    }
  }

  /**
   * Fires an info event at the given level with the failure message and logs the exception at
   * debug.
   */
  private void logConnectionError(int level, final Exception ex)
  {
    EventHelper.fireInfoEvent(this, level, Lsres.get().getString("devFailedToConnect") + ": " + ex.getMessage());

    Log.DEVICE_SYNCHRONIZATION.debug(Lsres.get().getString("devFailedToConnect"), ex);
  }

  /**
   * The pushed value gets the current time as device time and no device writer exists, so it can
   * only move device to server. When the server side has a pending update without a modification
   * time, the run logs and moves nothing.
   */
  @Override
  public void asyncVariableUpdate(final String variable, final DataTable value) throws DisconnectionException, ContextException, DeviceException
  {
    if(Log.DEVICE_SYNCHRONIZATION.isDebugEnabled())
    {
      Log.DEVICE_SYNCHRONIZATION.debug("Variable updated asynchronously: " + variable);
    }

    ValueReader deviceReader = new AbstractValueReader(DEVICE)
    {
      @Override
      public DataTable read(CallerController callerController, RequestController requestController) throws ContextException, DeviceException
      {
        return value.cloneIfImmutable();
      }
    };

    SettingSynchronizationOptions sso = getSynchronizationOptions(variable);

    SynchronizationHandler sh = sso.getSynchronizationHandler();

    final ValueReader serverReader = sh.createServerReader();
    final ValueWriter serverWriter = sh.createServerWriter();
    final VariableDefinition vd = getVariableDefinition(variable);

    // Runs on the shared async pool; options and handler were fixed at call time, and errors are
    // only logged.
    Server.getAsyncUpdateThreadsPool().submit(new Runnable() {
      @Override
      public void run()
      {

        try
        {
          if(vd == null)
          {
            Log.DEVICE_SYNCHRONIZATION.debug("Cannot handle asynchronous update since variable as not found: " + variable);
            return;
          }

          syncVariableLicensed(vd, sso, 0, sh.getServerModificationTime(), new Date(), sh.isUpdatedOnTheServer(null), false, serverReader, serverWriter, deviceReader, null);

        } catch(Exception ex)
        {
          Log.DEVICE_SYNCHRONIZATION.error("Error handling asynchronous update for variable: " + vd, ex);
        }
      }
    });
  }

  /**
   * The change event, backdated event and statistics all use the historical timestamp, not the
   * current time.
   */
  public void processHistoricalValue(String variable, Date timestamp, DataTable value) throws ContextException
  {
    VariableDefinition vd = getVariableDefinition(variable);

    fireChangeEvent(vd, getCallerController(), timestamp, value);

    fireBackdatedChangeEvent(vd, getCallerController(), timestamp, value);

    updateStatistics(variable, getCallerController(), timestamp, value);
  }

  /**
   * Fired only when the variable allows update events and the caller does not carry the
   * no_change_events property; a null caller counts as allowing them.
   */
  protected void fireBackdatedChangeEvent(VariableDefinition def, CallerController caller, Date timestamp, DataTable value)
  {
    final boolean callerAllowsChangeEvents = caller == null || !caller.getProperties().containsKey("no_change_events");

    if(isAllowUpdatedEvents(def) && callerAllowsChangeEvents)
    {
      fireEvent("backdatedChange", new SimpleDataTable(EF_BACKDATED_CHANGE, new Object[] {
        def.getName(), value
      }), 0, null, timestamp, null, caller, null);
    }
  }

  /**
   * Remote events are counted against the daily license limit; if counting fails the event is not
   * fired and a ContextRuntimeException is thrown.
   */
  @Override
  protected Event fireEvent(EventDefinition ed, Event event, Integer listener, CallerController caller, FireEventRequestController request)
  {
    if (Util.equals(ContextUtils.getBaseGroup(ed.getGroup()), "remote"))
    {
      try
      {
        getLicenseContextStatisticsRegistry().checkAndIncrementCountableUnitToSet(getPath(), "events_per_day");

        statEvents++;

        statTotalEvents.incrementAndGet();

      } catch (Exception ex)
      {
        throw new ContextRuntimeException (ex.getMessage(), ex);
      }
    }

    return super.fireEvent(ed, event, listener, caller, request);
  }

  /**
   * A known variable is returned without locking. Otherwise the driver is asked under the sync
   * lock with the given timeout, and the result is added as a partial update so variablesCache is
   * not rewritten.
   */
  public VariableDefinition discoverDeviceVariable(final String name, int timeout, final Object helper) throws ContextException
  {
    final VariableDefinition existing = getVariableDefinition(name);

    if(existing != null)
      return existing;

    Callable<VariableDefinition> task = new Callable<VariableDefinition>()
    {
      @Override
      public VariableDefinition call() throws Exception
      {
        VariableDefinition vd = driver.discoverVariable(name, helper);

        if(vd == null)
        {
          return null;
        }

        updateDeviceSettingsCache(Collections.singletonList(vd), true);

        return vd;
      }
    };

    return executeInSyncLock(task, timeout);
  }

  /**
   * Same pattern as variable discovery, adding the function through a partial operations cache
   * update.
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
   * Same pattern again, adding the event through a partial events cache update.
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
   * A thread already holding the lock gets it again immediately, since the lock is reentrant. A
   * timeout of 0 or less gives up at once when another thread holds it. Task errors and interrupts
   * become ContextException.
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
   * Passes the cached device-side value only when the driver uses that cache, then marks the entry
   * current with NO_TABLE.
   */
  protected ValueWriter createDeviceWriter(final VariableDefinition vd)
  {
    return new AbstractValueWriter(DEVICE)
    {
      @Override
      public void write(DataTable value, CallerController callerController, RequestController requestController) throws ContextException, DeviceException, DisconnectionException
      {
        DataTable deviceValue = deviceValuesCache.get(vd.getName());
        // Write variable value through the driver
        getDriver().writeVariableValue(vd, callerController, value, driver.isUseDeviceSideValuesCache() ? deviceValue : null);
        // Mark this variable as not up to date in the device cache.
        deviceValuesCache.put(vd.getName(), NO_TABLE);
      }
    };
  }

  /**
   * Immutable driver values are cloned so later quality changes and filters do not fail on them.
   */
  protected ValueReader createDeviceReader(final VariableDefinition vd)
  {
    return new AbstractValueReader(DEVICE)
    {
      @Override
      public DataTable read(CallerController callerController, RequestController requestController) throws ContextException, DeviceException, DisconnectionException
      {
        // Read variable value through the driver
        DataTable value = getDriver().readVariableValue(vd, callerController);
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

  /**
   * Nulling the field makes canUseSynchronizationManager false, so later requests are dropped
   * until a new manager is started.
   */
  protected void stopSynchronizationManager()
  {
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

  /**
   * Uses the owning user's controller when a user context exists, and the manager's otherwise.
   */
  public CallerController getCallerController()
  {
    return getUserContext() != null ? getUserContext().getCallerController() : getContextManager().getCallerController();
  }

  public ServerDeviceController getController()
  {
    return controller;
  }

  /**
   * Only a context built without a driver can get one here; a second call throws
   * IllegalStateException.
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
    return getDriver().getId();
  }

  protected String getDefaultStatusExpression()
  {
    return defaultStatusExpression;
  }

  /**
   * Like the other default setters, this only matters before a genericProperties table is stored
   * for the device.
   */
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
   * Dereferences the manager without a check, so it may run only after the manager was created.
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

  /**
   * An unknown state (null) reads as offline.
   */
  @Override
  public boolean isOnline()
  {
    return online != null ? online.booleanValue() : false;
  }

  /**
   * Connection status is recomputed only when the flag actually changes, so repeated calls fire no
   * events.
   */
  public void setOnline(boolean online)
  {
    Boolean previous = this.online;
    this.online = online;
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
    // The driver is notified only after the parent move succeeded.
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

    // The device manager learns the new path after the parent updated its own state.
    Server.getDeviceManager().contextRenamed(oldPath, newPath);
  }

  /**
   * Example: renaming "dev1" to "dev2" through genericProperties returns "dev2". Other variables,
   * empty names or an unchanged name return null.
   */
  private String getNewDeviceName(VariableDefinition def, DataTable value)
  {
    String oldName = getName();
    String newName = def.getName().equals("genericProperties") && value.rec().getFormat().hasField("name") ? value.rec().getString("name") : null;

    boolean renaming = oldName != null && oldName.length() > 0 && newName != null && newName.length() > 0 && !Util.equals(oldName, newName);

    return renaming ? newName : null;
  }

  @Override
  protected void finishMakeCopy(String newName, String newDescription) throws ContextException
  {
    // A copy keeps its own description by writing it into its genericProperties.
    setVariableField("genericProperties", "description", newDescription, getCallerController());
  }

  private void updateAddresses() throws ContextException
  {
    DeviceManager deviceManager = Server.getDeviceManager();
    if (deviceManager != null)
    {
      // Registers every driver address for this device, so destroy can clear them later.
      deviceManager.updateAddresses(this, getDriver().getAddresses());
    }
  }

  @Override
  public void eventAcknowledged(Event ev, Date date, String author, String comment) throws ContextException
  {
    EventDefinition ed = getEventDefinition(ev.getName());
    if (ed != null)
    {
      // Only remote events are forwarded to the driver; driver errors become ContextException.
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

  /**
   * The queue is bounded by the sync queue length read when it is first created.
   */
  public BlockingQueue<Callable<SynchronizationResult>> getCustomSyncTasks()
  {
    if (customSyncTasks == null)
    {
      customSyncTasks = new LinkedBlockingQueue<Callable<SynchronizationResult>>(genericProperties.getSyncQueueLength());
    }
    return customSyncTasks;
  }

  @Override
  public Date getLastVariableUpdateDate(String variableName)
  {
    // Null until the variable has been synchronized or written on the server.
    return getSettingStatus(variableName).getTime();
  }

  /**
   * Renames by moving the context when the name changed, then reloads the properties; it always
   * returns true, so the write also requests resynchronization.
   */
  private final AccessSettingReinizializer genericPropertiesReinitializer = new AccessSettingReinizializer()
  {
    @Override
    public boolean reinitialize(VariableDefinition def, CallerController caller, DataTable value) throws ContextException
    {
      // Update device name after renaming
      String newName = getNewDeviceName(def, value);
      if (newName != null)
      {
        // Perform actual move (rename)
        move(getParent(), newName);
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

  /**
   * Replaces the asset list with the written rows; it returns true, so the write triggers a full
   * sync.
   */
  private final AccessSettingReinizializer assetsReinitializer = new AccessSettingReinizializer()
  {
    @Override
    public boolean reinitialize(VariableDefinition def, CallerController caller, DataTable value) throws DataTableException
    {
      assets = DataTableConversion.beansFromTable(value, DeviceAssetDefinition.class, DeviceAssetDefinition.FORMAT, true);
      return true;
    }
  };

  /**
   * The descriptor reinitializers each replace their list with the written rows and return true so
   * a resync follows.
   */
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

  /**
   * Counts the call against the daily license limit, calls the driver, then fires functionCalled
   * and bumps the counters. A disconnect also takes the device offline and requests reconnection
   * and sync, and every error reaches the caller as ContextException.
   */
  private final FunctionImplementation deviceFunctionImplementation = new FunctionImplementation()
  {
    public DataTable execute(Context con, FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
    {

      try
      {
        getLicenseContextStatisticsRegistry().checkAndIncrementCountableUnitToSet(getPath(), "function_calls_per_day");

        DataTable output;
        try
        {
          output = getDriver().executeFunction(def, caller, parameters);
        }
        catch (DisconnectionException ex)
        {
          EventHelper.fireInfoEvent(DefaultDeviceContext.this, EventLevel.WARNING, Lsres.get().getString("devDisconnectedWhileFunc") + ": " + ex.getMessage());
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

        fireEvent("functionCalled", new Object[] { def.getName(), parameters, output, caller.getUsername() });

        statFunctionCalls++;
        statTotalFunctionCalls.incrementAndGet();

        return output;
      }
      catch (Exception ex)
      {
        throw new ContextException(ex.getMessage(), ex);
      }
    }
  };

  /**
   * Totals across all device contexts loaded by this class loader since class load.
   */
  public static Long getTotalVariableReads() {
    return statTotalVariableReads.get();
  }

  public static Long getTotalVariableWrites() {
    return statTotalVariableWrites.get();
  }

  public static Long getTotalFunctionCalls() {
    return statTotalFunctionCalls.get();
  }

  public static Long getTotalEvents() {
    return statTotalEvents.get();
  }

  /**
   * These setters replace the stored values directly; the next processStatusExpressions may
   * overwrite status and colour again.
   */
  public Integer getCurrentSyncStatus() {
    return currentSyncStatus;
  }

  public void setCurrentSyncStatus(Integer currentSyncStatus) {
    this.currentSyncStatus = currentSyncStatus;
  }

  public String getCurrentStatus() {
    return currentStatus;
  }

  public void setCurrentStatus(String currentStatus) {
    this.currentStatus = currentStatus;
  }

  public Color getCurrentColor() {
    return currentColor;
  }

  public void setCurrentColor(Color currentColor) {
    this.currentColor = currentColor;
  }
}
