package com.renretec.linkserver.device;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.DefaultRequestController;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.UncheckedCallerController;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.LongFieldFormat;
import com.renretec.aggregate.common.device.DeviceContext;
import com.renretec.aggregate.common.device.sync.SynchronizationParameters;
import com.renretec.aggregate.common.server.DeviceContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.device.sync.Synchronizable;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base device context that defines the shared formats and event definitions for devices, keeps
 * process-wide operation counters, and holds the per-instance status, sync status and color.
 */
public class DefaultDeviceContext<C extends ServerContext, M extends ServerContextManager> extends EditableChildContext<C, M> implements Synchronizable<SynchronizationParameters>, DeviceContext<C, M>, DeviceContextConstants {

  /**
   * These two strings must stay above the static block, because static initializers run in textual
   * order and SYNC_STATUS_COMMENTS stores them; declared lower, they would be read as null there.
   */
  private static final String DEV_READING_METADATA = Lsres.get().getString("devReadingMetadata");
  private static final String DEV_SYNCHRONIZING_SETTINGS = Lsres.get().getString("devSynchronizingSettings");

  /**
	 * The caller controller which prevents firing of the change events on
	 * all variables set using it
	 */
  public static final CallerController SUPPRESSING_CALLER_CONTROLLER = new UncheckedCallerController();

  public static final RequestController DEVICE_CONTROLLER_REQUEST = new DefaultRequestController(DefaultDeviceContext.class);

  /**
   * Public, static and not final, so any code may replace or change these maps; LinkedHashMap
   * keeps codes 0 to 3 in the order they are put.
   */
  public static Map<Integer, String> CONNECTION_STATUS_COMMENTS = new LinkedHashMap<Integer, String>();

  public static Map<Integer, String> SYNC_STATUS_COMMENTS = new LinkedHashMap<Integer, String>();

  private static final TableFormat VFT_STATUS_EXPRESSIONS = new TableFormat();

  public static final TableFormat EF_BACKDATED_CHANGE = EF_UPDATED.clone();

  public static final EventDefinition ED_BACKDATED_CHANGE;

  private static final TableFormat VFT_SETTINGS_STATUS = new TableFormat();

  private static final TableFormat VFT_CACHE = new TableFormat(1, 1);

  private static TableFormat FIFT_SYNCHRONIZE;

  private static TableFormat EFT_FUNCTION_CALLED;

  protected static final EventDefinition ED_FUNCTION_CALLED;

  protected static final EventDefinition ED_SYNCHRONIZED;

  static {
    // Set during class initialization, so the flag is already present before any outside code can
    // read this controller.
    SUPPRESSING_CALLER_CONTROLLER.getProperties().put("no_change_events", true);

    CONNECTION_STATUS_COMMENTS.put(0, Cres.get().getString("offline"));
    CONNECTION_STATUS_COMMENTS.put(1, Cres.get().getString("online"));
    CONNECTION_STATUS_COMMENTS.put(2, Lsres.get().getString("devSuspended"));
    CONNECTION_STATUS_COMMENTS.put(3, Lsres.get().getString("devUnknown"));

    // Entries are put out of numeric order (30 after 50), and LinkedHashMap keeps insertion order,
    // so iteration yields 20, 40, 50, 30, 70, 80, 90 rather than sorted codes.
    SYNC_STATUS_COMMENTS.put(20, Lsres.get().getString("devSynchronized"));
    SYNC_STATUS_COMMENTS.put(40, Lsres.get().getString("devSyncErr"));
    SYNC_STATUS_COMMENTS.put(50, Lsres.get().getString("devNotSynchronized"));
    SYNC_STATUS_COMMENTS.put(30, Lsres.get().getString("devWaitingSync"));
    SYNC_STATUS_COMMENTS.put(70, Lsres.get().getString("devConnectingToDevice"));
    SYNC_STATUS_COMMENTS.put(80, DEV_READING_METADATA);
    SYNC_STATUS_COMMENTS.put(90, DEV_SYNCHRONIZING_SETTINGS);

    VFT_STATUS_EXPRESSIONS.addField(FieldFormat.create("expression", 'S', Cres.get().getString("expression")));

    // Only this event format loses the "user" field; it starts from the fields of EF_UPDATED, so
    // backdated change events carry no user.
    EF_BACKDATED_CHANGE.removeField("user");

    ED_BACKDATED_CHANGE = new EventDefinition("backdatedChange", EF_BACKDATED_CHANGE, Cres.get().getString("backdatedChange"), "system");
    ED_BACKDATED_CHANGE.setHidden(true);
    ED_BACKDATED_CHANGE.setExpirationPeriod(0L);

    VFT_SETTINGS_STATUS.addField("<name><S><F=HR><D=" + Cres.get().getString("name") + ">");
    VFT_SETTINGS_STATUS.addField("<setting><S><F=R><D=" + Cres.get().getString("setting") + ">");
    VFT_SETTINGS_STATUS.addField("<age><L><F=N><D=" + Cres.get().getString("age") + "><E=" + "period" + "><O=" + LongFieldFormat.encodePeriodEditorOptions(1, 4) + ">");
    VFT_SETTINGS_STATUS.addField("<duration><L><F=N><D=" + Lsres.get().getString("devSyncDuration") + "><E=" + "period" + ">");
    VFT_SETTINGS_STATUS.addField("<updated><B><F=N><D=" + Lsres.get().getString("devUpdatedOnServer") + ">");
    VFT_SETTINGS_STATUS.addField("<syncStatus><S><D=" + Lsres.get().getString("devSyncStatus") + ">");

    VFT_CACHE.addField("<type><S><F=N>");
    VFT_CACHE.addField("<syncTime><D><F=N>");

    FIFT_SYNCHRONIZE = new TableFormat(1, 1);
    // Nullable, so a synchronize call may leave the variable empty, and hidden from editors.
    FieldFormat variableFormat = FieldFormat.create("variable", 'S');
    variableFormat.setNullable(true);
    variableFormat.setHidden(true);
    FIFT_SYNCHRONIZE.addField(variableFormat);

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

    ED_FUNCTION_CALLED = new EventDefinition("functionCalled", EFT_FUNCTION_CALLED, Lsres.get().getString("devFunctionCalled"));
    ED_FUNCTION_CALLED.setLevel(1);
    ED_FUNCTION_CALLED.setGroup("default");

    // Carries no data fields and is hidden.
    ED_SYNCHRONIZED = new EventDefinition("synchronized", TableFormat.EMPTY_FORMAT);
    ED_SYNCHRONIZED.setHidden(true);

    // Permission masks for the current user's devices and for all devices
    String type = ContextUtils.getTypeForClass(DeviceContext.class);
    // Runs while the class initializes; if registration throws, class loading fails and every
    // later use of DefaultDeviceContext fails as well.
    Server.getMaskRepository().registerMask(type, ContextUtils.deviceContextPath("%", "*"), Lsres.get().getString("conMaskUserResources"));
    Server.getMaskRepository().registerMask(type, ContextUtils.deviceContextPath("*", "*"), Lsres.get().getString("conMaskAllResources"));
  }

  public static final DataTable NO_TABLE = new SimpleDataTable();

  /**
   * Shared by every device context in the class loader; AtomicLong lets concurrent threads update
   * them without locking.
   */
  private static AtomicLong statTotalVariableReads;
  private static AtomicLong statTotalVariableWrites;
  private static AtomicLong statTotalFunctionCalls;
  private static AtomicLong statTotalEvents;

  static {
    statTotalVariableReads = new AtomicLong(0);
    statTotalVariableWrites = new AtomicLong(0);
    statTotalFunctionCalls = new AtomicLong(0);
    statTotalEvents = new AtomicLong(0);
  }

  /**
   * Returns a snapshot of the global counter at call time, boxed as Long; it is never null because
   * the counters are set in the static block.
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

  private Integer currentSyncStatus;
  private String currentStatus;
  private Color currentColor;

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
