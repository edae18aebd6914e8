/*
 * Implements the tree of contexts and the access paths to their variables, functions, events and
 * actions. Children sit in a LinkedHashMap under a read-write lock, and the four entity maps share
 * entityLock. The runtime state of each entity lives in a VariableData, FunctionData or EventData.
 * A read or write passes permission and format checks, then the getter or setter chain, then the
 * update events. callFunction checks the input, takes the function's execution lock unless the
 * function is concurrent, and checks the output. Events pass a processing rule, bindings and
 * storage before the synchronous listeners, and the manager's queue before the asynchronous ones.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.BasicActionDefinition;
import com.renretec.aggregate.common.action.ResourceMask;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.event.EventProcessingRule;
import com.renretec.aggregate.common.event.EventUtils;
import com.renretec.aggregate.common.event.FireEventRequestController;
import com.renretec.aggregate.common.security.DefaultPermissionChecker;
import com.renretec.aggregate.common.security.PermissionChecker;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.util.TimeHelper;
import com.renretec.aggregate.common.util.Util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The base of every context. It keeps the children and the entities of a context and runs the
 * access to them: variables are read through their getter, a "getV<name>" method of the context or
 * the stored value, and written the same way through setters and "setV<name>" methods; functions
 * run their implementation or a "callF<name>" method; events go to the registered listeners.
 * Values, parameters and results are checked against the formats of their definitions, and every
 * access is checked against the caller's permissions.
 */
public abstract class AbstractContext<C extends Context, M extends ContextManager> implements Context<C, M>
{
  /**
   * Names of the standard entities that setupMyself() defines on every context; the getV and callF
   * methods further down serve them through reflection, e.g. getVinfo serves V_INFO.
   */
  static final String V_INFO = "info";
  static final String V_VARIABLES = "variables";
  static final String V_FUNCTIONS = "functions";
  static final String V_EVENTS = "events";
  protected static final String V_ACTIONS = "actions";
  static final String V_CHILDREN = "children";
  
  static final String F_GET_COPY_DATA = "getCopyData";
  static final String F_COPY = "copy";
  static final String F_COPY_TO_CHILDREN = "copyToChildren";
  
  static final String E_INFO = "info";
  static final String E_UPDATED = "updated";
  static final String E_CHANGE = "change";
  static final String E_DESTROYED = "destroyed";
  static final String E_INFO_CHANGED = "infoChanged";
  static final String E_CHILD_ADDED = "childAdded";
  static final String E_CHILD_REMOVED = "childRemoved";
  protected static final String E_VARIABLE_ADDED = "variableAdded";
  protected static final String E_VARIABLE_REMOVED = "variableRemoved";
  protected static final String E_FUNCTION_ADDED = "functionAdded";
  protected static final String E_FUNCTION_REMOVED = "functionRemoved";
  protected static final String E_EVENT_ADDED = "eventAdded";
  protected static final String E_EVENT_REMOVED = "eventRemoved";
  protected static final String E_ACTION_ADDED = "actionAdded";
  protected static final String E_ACTION_REMOVED = "actionRemoved";
  static final String E_ACTION_STATE_CHANGED = "actionStateChanged";
  static final String E_VARIABLE_STATUS_CHANGED = "variableStatusChanged";
  
  static final String V_VARIABLE_STATUSES = "variableStatuses";
  
  static final String EF_UPDATED_VARIABLE = "variable";
  static final String EF_UPDATED_VALUE = "value";
  static final String EF_UPDATED_USER = "user";
  
  /**
   * Prefixes for the reflective lookups in getVariableImpl, setVariableImpl and callFunctionImpl:
   * a variable named info is served by a public getVinfo method taking three parameters.
   */
  private static final String GETTER_PREFIX = "getV";
  private static final String SETTER_PREFIX = "setV";
  private static final String FUNCTION_PREFIX = "callF";
  
  /**
   * These formats are filled by the static block, which runs after these field initializers, so
   * they are complete before any instance exists.
   */
  public static final TableFormat INFO_DEFINITION_FORMAT = new TableFormat(1, 1);
  public static final TableFormat VARIABLE_DEFINITION_FORMAT = new TableFormat();
  public static final TableFormat FUNCTION_DEFINITION_FORMAT = new TableFormat();
  public static final TableFormat EVENT_DEFINITION_FORMAT = new TableFormat();
  public static final TableFormat ACTION_DEF_FORMAT = new TableFormat();
  /**
   * The masks of the resources that may be dropped on a context to start an action.
   */
  public static final TableFormat DROP_SOURCES_FORMAT = new TableFormat(FieldFormat.create("<resourceMask><S>"));
  
  public static final TableFormat FIFT_GET_COPY_DATA_RECIPIENTS = new TableFormat();
  public static final TableFormat FIFT_GET_COPY_DATA = new TableFormat(1, 1);
  public static final TableFormat FIFT_REPLICATE_FIELDS = new TableFormat();
  public static final TableFormat REPLICATE_INPUT_FORMAT = new TableFormat();
  public static final TableFormat REPLICATE_OUTPUT_FORMAT = new TableFormat();
  
  private static final TableFormat EFT_INFO = new TableFormat(1, 1);
  public static final TableFormat EF_UPDATED = new TableFormat(1, 1);
  private static final TableFormat EFT_CHILD = new TableFormat(1, 1);
  private static final TableFormat EFT_ENTITY_REMOVED = new TableFormat(1, 1);
  private static final TableFormat EFT_VARIABLE_STATUS_CHANGED = new TableFormat(1, 1);
  private static final TableFormat VFT_VARIABLE_STATUSES = new TableFormat();
  
  private static final EventDefinition ED_INFO;
  private static final EventDefinition ED_UPDATED;
  private static final EventDefinition ED_DESTROYED;
  private static final EventDefinition ED_INFO_CHANGED;
  private static final EventDefinition ED_CHILD_ADDED;
  private static final EventDefinition ED_CHILD_REMOVED;
  private static final EventDefinition ED_VARIABLE_ADDED;
  private static final EventDefinition ED_VARIABLE_REMOVED;
  private static final EventDefinition ED_FUNCTION_ADDED;
  private static final EventDefinition ED_FUNCTION_REMOVED;
  private static final EventDefinition ED_EVENT_ADDED;
  private static final EventDefinition ED_EVENT_REMOVED;
  private static final EventDefinition ED_ACTION_ADDED;
  private static final EventDefinition ED_ACTION_REMOVED;
  private static final EventDefinition ED_ACTION_STATE_CHANGED;
  private static final EventDefinition ED_VARIABLE_STATUS_CHANGED;
  
  /**
   * Fired with the new value of a variable whose changes are kept as events.
   */
  protected static final EventDefinition ED_CHANGE;
  
  /**
   * Process-wide counters over all contexts, bumped once per variable read or write, function call
   * and fired event; they are atomic because any thread may use any context.
   */
  private static final AtomicLong TOTAL_VARIABLE_READS = new AtomicLong();
  private static final AtomicLong TOTAL_VARIABLE_WRITES = new AtomicLong();
  private static final AtomicLong TOTAL_FUNCTION_CALLS = new AtomicLong();
  private static final AtomicLong TOTAL_EVENTS = new AtomicLong();
  
  /**
   * Used by every context that sets no checker of its own; see getPermissionChecker().
   */
  private static final PermissionChecker DEFAULT_PERMISSION_CHECKER = new DefaultPermissionChecker();
  
  static
  {
    // Text looked up from Cres by key is spliced into the encoded field strings, so these formats
    // hold whatever that lookup returned when the class was loaded.
    INFO_DEFINITION_FORMAT.addField("<name><S><D=" + Cres.get().getString("name") + ">");
    INFO_DEFINITION_FORMAT.addField("<description><S><F=N><D=" + Cres.get().getString("description") + ">");
    INFO_DEFINITION_FORMAT.addField("<type><S><F=N><D=" + Cres.get().getString("type") + ">");
    INFO_DEFINITION_FORMAT.addField("<group><S><F=N><D=" + Cres.get().getString("group") + ">");
    INFO_DEFINITION_FORMAT.addField("<iconId><S><F=N>");
    INFO_DEFINITION_FORMAT.addField("<index><I><F=N>");
    INFO_DEFINITION_FORMAT.addField("<path><S><D=" + Cres.get().getString("conContextPath") + ">");
    // the mount roots that a distributed proxy context adds to its info-change events
    INFO_DEFINITION_FORMAT.addField("<localRoot><S><F=NH>");
    INFO_DEFINITION_FORMAT.addField("<remoteRoot><S><F=NH>");
    INFO_DEFINITION_FORMAT.addField("<remotePath><S><F=NH>");
    INFO_DEFINITION_FORMAT.addField("<remotePrimaryRoot><S><F=NH>");
    
    // The field names here are the keys used by varDefToDataRecord and varDefFromDataRecord, so
    // renaming one means changing both.
    VARIABLE_DEFINITION_FORMAT.addField("<name><S>");
    VARIABLE_DEFINITION_FORMAT.addField("<format><S><F=N>");
    VARIABLE_DEFINITION_FORMAT.addField("<description><S><F=N>");
    VARIABLE_DEFINITION_FORMAT.addField("<readable><B>");
    VARIABLE_DEFINITION_FORMAT.addField("<writable><B>");
    VARIABLE_DEFINITION_FORMAT.addField("<help><S><F=N>");
    VARIABLE_DEFINITION_FORMAT.addField("<group><S><F=N>");
    VARIABLE_DEFINITION_FORMAT.addField("<iconId><S><F=N>");
    VARIABLE_DEFINITION_FORMAT.addField("<helpId><S><F=N>");
    
    // Field names must stay in step with funcDefToDataRecord and funcDefFromDataRecord.
    FUNCTION_DEFINITION_FORMAT.addField("<name><S>");
    FUNCTION_DEFINITION_FORMAT.addField("<inputformat><S><F=N>");
    FUNCTION_DEFINITION_FORMAT.addField("<outputformat><S><F=N>");
    FUNCTION_DEFINITION_FORMAT.addField("<description><S><F=N>");
    FUNCTION_DEFINITION_FORMAT.addField("<help><S><F=N>");
    FUNCTION_DEFINITION_FORMAT.addField("<group><S><F=N>");
    FUNCTION_DEFINITION_FORMAT.addField("<iconId><S><F=N>");
    FUNCTION_DEFINITION_FORMAT.addField("<concurrent><B>");
    
    // Field names must stay in step with evtDefToDataRecord and evtDefFromDataRecord.
    EVENT_DEFINITION_FORMAT.addField("<name><S>");
    EVENT_DEFINITION_FORMAT.addField("<format><S><F=N>");
    EVENT_DEFINITION_FORMAT.addField("<description><S><F=N>");
    EVENT_DEFINITION_FORMAT.addField("<help><S><F=N>");
    EVENT_DEFINITION_FORMAT.addField("<level><I>");
    EVENT_DEFINITION_FORMAT.addField("<group><S><F=N>");
    EVENT_DEFINITION_FORMAT.addField("<iconId><S><F=N>");
    
    // actDefToDataRecord fills every field; actDefFromDataRecord reads back only the plain ones,
    // not executionGroup, accelerator or dropSources.
    ACTION_DEF_FORMAT.addField("<name><S>");
    ACTION_DEF_FORMAT.addField("<description><S><F=N>");
    ACTION_DEF_FORMAT.addField("<help><S><F=N>");
    ACTION_DEF_FORMAT.addField("<group><S><F=N>");
    ACTION_DEF_FORMAT.addField("<iconId><S><F=N>");
    ACTION_DEF_FORMAT.addField("<index><I><F=N>");
    ACTION_DEF_FORMAT.addField("<enabled><B>");
    ACTION_DEF_FORMAT.addField("<hidden><B>");
    ACTION_DEF_FORMAT.addField("<default><B>");
    ACTION_DEF_FORMAT.addField("<headless><B>");
    ACTION_DEF_FORMAT.addField("<executionGroup><S><F=N>");
    ACTION_DEF_FORMAT.addField("<accelerator><S><F=N>");
    ACTION_DEF_FORMAT.addField("<dropSources><T><F=N>");
    
    FIFT_GET_COPY_DATA_RECIPIENTS.addField("<recipient><S>");
    
    FIFT_GET_COPY_DATA.addField("<group><S><F=N>");
    FIFT_GET_COPY_DATA.addField("<recipients><T><F=N>");
    
    // One record per field of a variable; callFgetCopyData builds it with replicate preset to true
    // for each field.
    FIFT_REPLICATE_FIELDS.addField("<name><S><F=R><D=" + Cres.get().getString("name") + ">");
    FIFT_REPLICATE_FIELDS.addField("<description><S><F=R><D=" + Cres.get().getString("description") + ">");
    FIFT_REPLICATE_FIELDS.addField("<replicate><B><A=1><D=" + Cres.get().getString("replicate") + ">");
    
    // One record per variable, both in the output of getCopyData and in the input of copy: name,
    // description, the replicate mark, the fields table and the value.
    REPLICATE_INPUT_FORMAT.addField("<name><S><F=RH>");
    REPLICATE_INPUT_FORMAT.addField("<description><S><F=R><D=" + Cres.get().getString("variable") + ">");
    REPLICATE_INPUT_FORMAT.addField("<replicate><B><A=0><D=" + Cres.get().getString("replicate") + ">");
    REPLICATE_INPUT_FORMAT.addField("<fields><T><F=N><D=" + Cres.get().getString("fields") + ">");
    REPLICATE_INPUT_FORMAT.addField("<value><T><F=N><D=" + Cres.get().getString("value") + ">");
    
    // One record per variable copied, as added by callFcopy and copyTo: context path, variable
    // name, success flag and error text.
    REPLICATE_OUTPUT_FORMAT.addField("<context><S><F=N><D=" + Cres.get().getString("context") + ">");
    REPLICATE_OUTPUT_FORMAT.addField("<variable><S><D=" + Cres.get().getString("variable") + ">");
    REPLICATE_OUTPUT_FORMAT.addField("<successful><B><D=" + Cres.get().getString("successful") + ">");
    REPLICATE_OUTPUT_FORMAT.addField("<errors><S><D=" + Cres.get().getString("errors") + ">");
    
    EFT_INFO.addField("<info><S><F=N>");
    
    // Shared by the updated and change events: variable name, the new value as a nested table, and
    // the writer's username.
    EF_UPDATED.addField("<" + EF_UPDATED_VARIABLE + "><S>");
    EF_UPDATED.addField("<" + EF_UPDATED_VALUE + "><T><F=N>");
    EF_UPDATED.addField("<" + EF_UPDATED_USER + "><S><F=N>");
    
    EFT_CHILD.addField("<child><S>");
    
    EFT_ENTITY_REMOVED.addField("<name><S>");
    
    // The status event and the persisted statuses table share the same three columns: name, status
    // and comment.
    EFT_VARIABLE_STATUS_CHANGED.addField("<name><S>");
    EFT_VARIABLE_STATUS_CHANGED.addField("<status><S><F=N>");
    EFT_VARIABLE_STATUS_CHANGED.addField("<comment><S><F=N>");
    
    VFT_VARIABLE_STATUSES.addField("<name><S>");
    VFT_VARIABLE_STATUSES.addField("<status><S><F=N>");
    VFT_VARIABLE_STATUSES.addField("<comment><S><F=N>");
    
    ED_INFO = new EventDefinition(E_INFO, EFT_INFO, Cres.get().getString("info"), "default");
    // info events are kept in the event history, as long as the server's other default periods (7 days)
    ED_INFO.setExpirationPeriod(TimeHelper.WEEK_IN_MS);
    ED_UPDATED = new EventDefinition(E_UPDATED, EF_UPDATED, Cres.get().getString("variableUpdated"), "system");
    ED_UPDATED.setHidden(true);
    ED_CHANGE = new EventDefinition(E_CHANGE, EF_UPDATED, Cres.get().getString("variableChanged"), "system");
    ED_CHANGE.setHidden(true);
    // the variable persistence binding of server contexts needs a table of the change events' own
    ED_CHANGE.setDedicatedTablePreferred(true);
    ED_DESTROYED = new EventDefinition(E_DESTROYED, TableFormat.EMPTY_FORMAT, Cres.get().getString("conDestroyed"), "system");
    ED_DESTROYED.setHidden(true);
    ED_INFO_CHANGED = new EventDefinition(E_INFO_CHANGED, INFO_DEFINITION_FORMAT, Cres.get().getString("conInfoChanged"), "system");
    ED_INFO_CHANGED.setHidden(true);
    ED_CHILD_ADDED = new EventDefinition(E_CHILD_ADDED, EFT_CHILD, Cres.get().getString("conChildAdded"), "system");
    ED_CHILD_ADDED.setHidden(true);
    ED_CHILD_REMOVED = new EventDefinition(E_CHILD_REMOVED, EFT_CHILD, Cres.get().getString("conChildRemoved"), "system");
    ED_CHILD_REMOVED.setHidden(true);
    // hiddenEvent builds these without a description argument, unlike the definitions built above.
    ED_VARIABLE_ADDED = hiddenEvent(E_VARIABLE_ADDED, VARIABLE_DEFINITION_FORMAT);
    ED_VARIABLE_REMOVED = hiddenEvent(E_VARIABLE_REMOVED, EFT_ENTITY_REMOVED);
    ED_FUNCTION_ADDED = hiddenEvent(E_FUNCTION_ADDED, FUNCTION_DEFINITION_FORMAT);
    ED_FUNCTION_REMOVED = hiddenEvent(E_FUNCTION_REMOVED, EFT_ENTITY_REMOVED);
    ED_EVENT_ADDED = hiddenEvent(E_EVENT_ADDED, EVENT_DEFINITION_FORMAT);
    ED_EVENT_REMOVED = hiddenEvent(E_EVENT_REMOVED, EFT_ENTITY_REMOVED);
    ED_ACTION_ADDED = hiddenEvent(E_ACTION_ADDED, ACTION_DEF_FORMAT);
    ED_ACTION_REMOVED = hiddenEvent(E_ACTION_REMOVED, EFT_ENTITY_REMOVED);
    ED_ACTION_STATE_CHANGED = hiddenEvent(E_ACTION_STATE_CHANGED, ACTION_DEF_FORMAT);
    ED_VARIABLE_STATUS_CHANGED = hiddenEvent(E_VARIABLE_STATUS_CHANGED, EFT_VARIABLE_STATUS_CHANGED);
  }
  
  private static EventDefinition hiddenEvent(String name, TableFormat format)
  {
    EventDefinition ed = new EventDefinition(name, format);
    ed.setHidden(true);
    ed.setGroup("system");
    return ed;
  }
  
  private String name;
  private String description;
  private String type;
  private String group;
  private String iconId;
  private Integer index;
  
  /**
   * volatile so that path lookups and permission checks on other threads see a parent or manager
   * set by setParent or setup without taking a lock.
   */
  private volatile C parent;
  private volatile M contextManager;
  
  /**
   * Keyed by child name; the insertion order is what getChildren reports when sorting is off, and
   * addChild with an index and reorderChild rearrange it.
   */
  private final Map<String, C> children = new LinkedHashMap<String, C>();
  /**
   * Guards only the children map; addChild and removeChild release it before calling the manager
   * or firing events, so listeners never run while it is held.
   */
  private final ReentrantReadWriteLock childrenLock = new ReentrantReadWriteLock();
  
  /**
   * One monitor for the four entity maps and the variable statuses; it is held only while those
   * maps are read or changed, never while getters, setters, functions or listeners run.
   */
  private final Object entityLock = new Object();
  private final Map<String, VariableData> variableData = new LinkedHashMap<String, VariableData>();
  private final Map<String, FunctionData> functionData = new LinkedHashMap<String, FunctionData>();
  private final Map<String, EventData> eventData = new LinkedHashMap<String, EventData>();
  private final Map<String, ActionDefinition> actionDefinitions = new LinkedHashMap<String, ActionDefinition>();
  
  /**
   * Null when the context sets none; entities with no permissions of their own fall back to this
   * value.
   */
  private Permissions permissions;
  private Permissions childrenViewPermissions;
  private PermissionChecker permissionChecker;
  private boolean permissionCheckingEnabled = true;
  
  /**
   * Set by setup() before setupChildren; until then, adding or removing entities fires no events
   * and reaches no manager.
   */
  private volatile boolean setupComplete;
  private volatile boolean started;
  private volatile boolean stopped;
  
  /**
   * When false, the entity, child and info change events are not fired, and neither are the
   * updated and change events of variables.
   */
  private boolean fireUpdateEvents = true;
  
  /**
   * Null until enableVariableStatuses(); while it is null every status method returns early or
   * returns null.
   */
  private Map<String, VariableStatus> variableStatuses;
  private boolean variableStatusesPersistent;
  /**
   * The statuses are read from storage once, lazily, on the first status access after setup.
   */
  private boolean variableStatusesLoaded;
  /**
   * Dirty flag, so saveVariableStatuses writes nothing when nothing changed since the last save.
   */
  private boolean variableStatusesChanged;
  private boolean childrenSortingEnabled = true;
  /**
   * Lets executeTasks run tasks in parallel on the manager's executor.
   */
  private boolean childrenConcurrencyEnabled;
  
  /**
   * Null until enableStatus(); setStatus throws while it is null.
   */
  private ContextStatus status;
  
  public AbstractContext(String name)
  {
    this.name = name;
  }
  
  /**
   * Orders definitions by index, higher first; definitions of equal index keep the order they were
   * added in.
   */
  static int compareDefinitions(EntityDefinition d1, EntityDefinition d2)
  {
    // Example: indexes 5, null and 2 sort as 5, 2, null, because null counts as 0 and the
    // comparison is reversed; a negative index sorts after a missing one.
    Integer i1 = d1.getIndex() != null ? d1.getIndex() : 0;
    Integer i2 = d2.getIndex() != null ? d2.getIndex() : 0;
    return i2.compareTo(i1);
  }
  
  // Life cycle
  
  /**
   * Binds the context to its manager and builds it: permissions, own entities, then children.
   * Children that already exist are not set up again.
   */
  public void setup(M contextManager)
  {
    try
    {
      this.contextManager = contextManager;
      // setupComplete is set before setupChildren, so children added there pass the check in
      // addChild and are set up, registered with the manager and announced.
      setupPermissions();
      setupMyself();
      setupComplete = true;
      setupChildren();
    }
    catch (ContextException ex)
    {
      // The checked failure is rethrown unchecked, with the context path put in front of its
      // message.
      throw new ContextRuntimeException(MessageFormat.format(Cres.get().getString("conErrSettingUp"), getPath()) + ex.getMessage(), ex);
    }
  }
  
  /**
   * Empty hook that setup() runs before setupMyself.
   */
  public void setupPermissions()
  {
  }
  
  /**
   * Adds the entities every context has; subclasses add their own after calling this.
   */
  public void setupMyself() throws ContextException
  {
    // The structural variables are read-only, marked non-persistent and readable with the null
    // permissions of DefaultPermissionChecker; their values are built on every read by getVinfo,
    // getVvariables and the other getV methods below.
    VariableDefinition vd = new VariableDefinition(V_INFO, INFO_DEFINITION_FORMAT, true, false, Cres.get().getString("info"), "system");
    vd.setHidden(true);
    vd.setPersistent(false);
    vd.setReadPermissions(DefaultPermissionChecker.getNullPermissions());
    addVariableDefinition(vd);
    
    vd = new VariableDefinition(V_VARIABLES, VARIABLE_DEFINITION_FORMAT, true, false, Cres.get().getString("variables"), "system");
    vd.setHidden(true);
    vd.setPersistent(false);
    vd.setReadPermissions(DefaultPermissionChecker.getNullPermissions());
    addVariableDefinition(vd);
    
    vd = new VariableDefinition(V_FUNCTIONS, FUNCTION_DEFINITION_FORMAT, true, false, Cres.get().getString("functions"), "system");
    vd.setHidden(true);
    vd.setPersistent(false);
    vd.setReadPermissions(DefaultPermissionChecker.getNullPermissions());
    addVariableDefinition(vd);
    
    vd = new VariableDefinition(V_EVENTS, EVENT_DEFINITION_FORMAT, true, false, Cres.get().getString("events"), "system");
    vd.setHidden(true);
    vd.setPersistent(false);
    vd.setReadPermissions(DefaultPermissionChecker.getNullPermissions());
    addVariableDefinition(vd);
    
    vd = new VariableDefinition(V_ACTIONS, ACTION_DEF_FORMAT, true, false, Cres.get().getString("actions"), "system");
    vd.setHidden(true);
    vd.setPersistent(false);
    vd.setReadPermissions(DefaultPermissionChecker.getNullPermissions());
    addVariableDefinition(vd);
    
    // The children variable uses a clone of EFT_CHILD opened to any record count, so it can list
    // every child while EFT_CHILD keeps its own limits for the child events.
    vd = new VariableDefinition(V_CHILDREN, EFT_CHILD.clone().setMinRecords(0).setMaxRecords(Integer.MAX_VALUE), true, false, Cres.get().getString("conChildren"), "system");
    vd.setHidden(true);
    vd.setPersistent(false);
    vd.setReadPermissions(DefaultPermissionChecker.getNullPermissions());
    addVariableDefinition(vd);
    
    // getCopyData takes a group and returns replication rows; copy and copyToChildren take those
    // rows back and report per variable. callFgetCopyData, callFcopy and callFcopyToChildren serve
    // them.
    FunctionDefinition fd = new FunctionDefinition(F_GET_COPY_DATA, FIFT_GET_COPY_DATA, REPLICATE_INPUT_FORMAT);
    fd.setHidden(true);
    addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_COPY, REPLICATE_INPUT_FORMAT, REPLICATE_OUTPUT_FORMAT);
    fd.setHidden(true);
    addFunctionDefinition(fd);
    
    fd = new FunctionDefinition(F_COPY_TO_CHILDREN, REPLICATE_INPUT_FORMAT, REPLICATE_OUTPUT_FORMAT);
    fd.setHidden(true);
    addFunctionDefinition(fd);
    
    addEventDefinition(ED_INFO);
    addEventDefinition(ED_UPDATED);
    // Goes through the overridable getter, so a subclass can register its own change event
    // definition.
    addEventDefinition(getChangeEventDefinition());
    addEventDefinition(ED_DESTROYED);
    addEventDefinition(ED_INFO_CHANGED);
    addEventDefinition(ED_CHILD_ADDED);
    addEventDefinition(ED_CHILD_REMOVED);
    addEventDefinition(ED_VARIABLE_ADDED);
    addEventDefinition(ED_VARIABLE_REMOVED);
    addEventDefinition(ED_FUNCTION_ADDED);
    addEventDefinition(ED_FUNCTION_REMOVED);
    addEventDefinition(ED_EVENT_ADDED);
    addEventDefinition(ED_EVENT_REMOVED);
    addEventDefinition(ED_ACTION_ADDED);
    addEventDefinition(ED_ACTION_REMOVED);
    addEventDefinition(ED_ACTION_STATE_CHANGED);
  }
  
  /**
   * Adds the children the context builds itself; runs after the context is set up.
   */
  public void setupChildren() throws ContextException
  {
  }
  
  protected EventDefinition getChangeEventDefinition()
  {
    return ED_CHANGE;
  }
  
  public boolean isSetupComplete()
  {
    return setupComplete;
  }
  
  /**
   * Starts the context and then its children.
   */
  public void start()
  {
    // The flags are set before the children start, so a child added by another thread during the
    // loop is started by addChild itself.
    started = true;
    stopped = false;
    
    // Iterates over a snapshot, so children added or removed while starting don't disturb the
    // loop; one child's failure is logged and the rest still start.
    for (C child : getChildren())
    {
      try
      {
        child.start();
      }
      catch (Exception ex)
      {
        Log.CONTEXT.error("Error starting context '" + child.getPath() + "'", ex);
      }
    }
  }
  
  /**
   * Stops the children and then the context.
   */
  public void stop()
  {
    // Children stop first, so while they stop this context still reports itself as started.
    for (C child : getChildren())
    {
      try
      {
        child.stop();
      }
      catch (Exception ex)
      {
        Log.CONTEXT.error("Error stopping context '" + child.getPath() + "'", ex);
      }
    }
    
    started = false;
    stopped = true;
  }
  
  public boolean isStarted()
  {
    return started;
  }
  
  public boolean isStopped()
  {
    return stopped;
  }
  
  // Identity
  
  public String getName()
  {
    return name;
  }
  
  protected void setName(String name)
  {
    this.name = name;
  }
  
  /**
   * The names from the root down, joined by dots. The root's path is its name, usually empty.
   */
  public String getPath()
  {
    // Read once into a local, so a concurrent setParent(null) cannot change the parent between the
    // null check and the call.
    C p = parent;
    if (p == null)
    {
      return name;
    }
    String parentPath = p.getPath();
    // Example: the root has an empty name, so its child a gets the path a, and a's child b gets
    // the path ContextUtils.createName builds from a and b.
    return parentPath == null || parentPath.length() == 0 ? name : ContextUtils.createName(parentPath, name);
  }
  
  public String getRemotePath()
  {
    return getPath();
  }
  
  public boolean isDistributed()
  {
    return false;
  }
  
  public boolean isProxy()
  {
    return false;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public void setDescription(String description)
  {
    // Only a real change notifies, so setting the same description again fires nothing.
    boolean changed = !Util.equals(this.description, description);
    this.description = description;
    if (changed)
    {
      notifyContextInfoChanged();
    }
  }
  
  public String getType()
  {
    // An explicit type wins; otherwise ContextUtils derives one from the class.
    return type != null ? type : ContextUtils.getTypeForClass(getClass());
  }
  
  protected void setType(String type)
  {
    this.type = type;
  }
  
  public String getGroup()
  {
    return group;
  }
  
  protected void setGroup(String group)
  {
    this.group = group;
  }
  
  public String getIconId()
  {
    return iconId;
  }
  
  protected void setIconId(String iconId)
  {
    boolean changed = !Util.equals(this.iconId, iconId);
    this.iconId = iconId;
    if (changed)
    {
      notifyContextInfoChanged();
    }
  }
  
  public Integer getIndex()
  {
    return index;
  }
  
  public void setIndex(int index)
  {
    // Unlike setDescription, a new index fires no info change; the parent applies the new order on
    // its next getChildren(), which sorts every time.
    this.index = index;
  }
  
  /**
   * Tells listeners and the manager that the name, description or look of the context changed.
   */
  private void notifyContextInfoChanged()
  {
    // Before setup, changes are silent: no event and no manager callback.
    if (!setupComplete)
    {
      return;
    }
    
    // getEventData guards against a subclass having removed the infoChanged event.
    if (fireUpdateEvents && getEventData(E_INFO_CHANGED) != null)
    {
      fireEvent(E_INFO_CHANGED, createContextInfoTable());
    }
    
    if (contextManager != null)
    {
      contextManager.contextInfoChanged(this);
    }
  }
  
  public DataTable createContextInfoTable()
  {
    // The values follow the field order of INFO_DEFINITION_FORMAT up to path; the four mount root
    // fields after it are not passed here.
    return new SimpleDataTable(INFO_DEFINITION_FORMAT, getName(), getDescription(), getType(), getGroup(), getIconId(), getIndex(), getPath());
  }
  
  public ContextStatus getStatus()
  {
    return status;
  }
  
  /**
   * Gives the context a status; the "contextStatusChanged" event and "contextStatus" variable of
   * server contexts follow it.
   */
  protected void enableStatus() throws ContextException
  {
    if (status == null)
    {
      // Calling it twice keeps the first status object and its state.
      status = new ContextStatus();
    }
  }
  
  public void setStatus(int newStatus, String comment)
  {
    if (status == null)
    {
      throw new IllegalStateException("Status is not enabled for context: " + getPath());
    }
    
    int oldStatus = status.getStatus();
    // A new comment alone counts as a change, so fireStatusChanged also runs when only the comment
    // differs.
    boolean changed = oldStatus != newStatus || !Util.equals(status.getComment(), comment);
    
    status.setStatus(newStatus);
    status.setComment(comment);
    
    if (changed)
    {
      // The old status code is passed too, so an override can react to the transition.
      fireStatusChanged(newStatus, comment, oldStatus);
    }
  }
  
  /**
   * Empty here, so status changes are silent unless a subclass overrides it.
   */
  protected void fireStatusChanged(int status, String comment, int oldStatus)
  {
  }
  
  public M getContextManager()
  {
    return contextManager;
  }
  
  private CallerController getManagerCallerController()
  {
    // The overloads that take no caller use the manager's caller; with no manager it is null, and
    // a null caller passes every permission check.
    return contextManager != null ? contextManager.getCallerController() : null;
  }
  
  /**
   * The caller that handles the events the context processes itself.
   */
  protected CallerController getEventProcessingCallerController()
  {
    return getManagerCallerController();
  }
  
  // Permissions
  
  public Permissions getPermissions()
  {
    return permissions;
  }
  
  protected void setPermissions(Permissions permissions)
  {
    this.permissions = permissions;
  }
  
  public Permissions getChildrenViewPermissions()
  {
    return childrenViewPermissions;
  }
  
  protected void setChildrenViewPermissions(Permissions childrenViewPermissions)
  {
    this.childrenViewPermissions = childrenViewPermissions;
  }
  
  public PermissionChecker getPermissionChecker()
  {
    return permissionChecker != null ? permissionChecker : DEFAULT_PERMISSION_CHECKER;
  }
  
  protected void setPermissionChecker(PermissionChecker permissionChecker)
  {
    this.permissionChecker = permissionChecker;
  }
  
  public boolean isPermissionCheckingEnabled()
  {
    return permissionCheckingEnabled;
  }
  
  protected void setPermissionCheckingEnabled(boolean permissionCheckingEnabled)
  {
    this.permissionCheckingEnabled = permissionCheckingEnabled;
  }
  
  /**
   * True when the caller may access the context (or one entity of it) with the given permissions.
   */
  protected boolean checkPermissions(Permissions needPermissions, CallerController caller, Context accessedContext, EntityDefinition accessedEntity)
  {
    // Any of three conditions grants access: checking is off for this context, there is no caller,
    // or the caller turns checking off.
    if (!permissionCheckingEnabled || caller == null || !caller.isPermissionCheckingEnabled())
    {
      return true;
    }
    
    return getPermissionChecker().has(caller, needPermissions, accessedContext, accessedEntity);
  }
  
  protected boolean checkPermissions(Permissions needPermissions, CallerController caller, Context accessedContext)
  {
    return checkPermissions(needPermissions, caller, accessedContext, null);
  }
  
  /**
   * Throws when the caller may not access the entity of this context.
   */
  protected void checkPermissions(Permissions needPermissions, CallerController caller, EntityDefinition accessedEntity) throws ContextSecurityException
  {
    if (!checkPermissions(needPermissions, caller, this, accessedEntity))
    {
      // Example: denied access to variable x of context a.b is reported as a.b:x; without an
      // entity only a.b.
      String entity = accessedEntity != null ? accessedEntity.getName() : null;
      throw new ContextSecurityException(MessageFormat.format(Cres.get().getString("conAccessDenied"), getPath() + (entity != null ? ":" + entity : ""), caller));
    }
  }
  
  protected void checkPermissions(Permissions needPermissions, CallerController caller, ActionDefinition accessedAction) throws ContextSecurityException
  {
    // Actions are not entity definitions, so they are wrapped to pass through the same checker.
    checkPermissions(needPermissions, caller, new ActionEntityDefinition(accessedAction));
  }
  
  /**
   * True when the caller may see the context: it has the context's permissions, or some rule of
   * the caller's, while logged in, gives access below it.
   */
  protected boolean canAccess(Context con, CallerController caller)
  {
    if (checkPermissions(con.getPermissions(), caller, con))
    {
      return true;
    }
    
    // A logged-in caller without rights on the context itself can still see it when the checker's
    // canSee allows that path; anonymous callers get only the first check.
    return caller != null && caller.isLoggedIn() && getPermissionChecker().canSee(caller.getPermissions(), con.getPath(), contextManager);
  }
  
  // Tree
  
  public C getParent()
  {
    return parent;
  }
  
  public void setParent(C parent)
  {
    this.parent = parent;
  }
  
  public boolean hasParent(C parentContext)
  {
    // Walks up the chain by identity, so the result is true for any ancestor, not only the direct
    // parent, and false for this context itself.
    Context p = parent;
    while (p != null)
    {
      if (p == parentContext)
      {
        return true;
      }
      p = p.getParent();
    }
    return false;
  }
  
  public C getRoot()
  {
    Context con = this;
    // Walks up to the context with no parent, so a detached context is its own root.
    while (con.getParent() != null)
    {
      con = con.getParent();
    }
    return (C) con;
  }
  
  public C get(String path, CallerController caller)
  {
    if (path == null)
    {
      return null;
    }
    
    // "." is this context, as in references (a chart's series of its default context)
    if (".".equals(path))
    {
      return (C) this;
    }
    
    // With a manager, the manager resolves the path; otherwise ContextUtils resolves it from the
    // root of this tree.
    if (contextManager != null)
    {
      return (C) contextManager.get(path, caller);
    }
    
    return (C) ContextUtils.resolve(getRoot(), path, caller);
  }
  
  public C get(String path)
  {
    // Uses the manager's caller, or null (no checks) when there is no manager.
    return get(path, getManagerCallerController());
  }
  
  public ReentrantReadWriteLock getChildrenLock()
  {
    return childrenLock;
  }
  
  public C getChild(String name, CallerController caller)
  {
    // Looked up without permissions first, so a child hidden from the caller and a missing child
    // both give null.
    C child = getChildWithoutCheckingPerms(name);
    
    if (child == null)
    {
      return null;
    }
    
    return canAccess(child, caller) ? child : null;
  }
  
  public C getChild(String name)
  {
    return getChild(name, getManagerCallerController());
  }
  
  protected C getChildWithoutCheckingPerms(String name)
  {
    childrenLock.readLock().lock();
    try
    {
      return children.get(name);
    }
    finally
    {
      childrenLock.readLock().unlock();
    }
  }
  
  /**
   * The children the caller may see, sorted unless children sorting is off.
   */
  public List<C> getChildren(CallerController caller)
  {
    // Filters the sorted snapshot, so the permission checks run without the children lock held.
    List<C> res = new ArrayList<C>();
    
    for (C child : getChildren())
    {
      if (canAccess(child, caller))
      {
        res.add(child);
      }
    }
    
    return res;
  }
  
  public List<C> getChildren()
  {
    List<C> res;
    
    childrenLock.readLock().lock();
    try
    {
      // The copy is taken under the read lock and sorted after the lock is released, so sorting
      // and callers' iteration never hold up writers.
      res = new ArrayList<C>(children.values());
    }
    finally
    {
      childrenLock.readLock().unlock();
    }
    
    if (childrenSortingEnabled)
    {
      Collections.sort(res);
    }
    
    return res;
  }
  
  public List<C> getVisibleChildren(CallerController caller)
  {
    return getChildren(caller);
  }
  
  public List<C> getVisibleChildren()
  {
    return getVisibleChildren(getManagerCallerController());
  }
  
  public boolean isUsesMappedChildren()
  {
    return false;
  }
  
  public List<C> getMappedChildren(CallerController caller)
  {
    // Both branches give the permission-filtered children here, since getVisibleChildren only
    // delegates to getChildren; a subclass overriding either changes the result.
    return isUsesMappedChildren() ? getVisibleChildren(caller) : getChildren(caller);
  }
  
  public List<C> getMappedChildren()
  {
    return getMappedChildren(getManagerCallerController());
  }
  
  /**
   * Adds a child; the child is set up with this context's manager when this context is set up.
   */
  public void addChild(C child)
  {
    addChild(child, null);
  }
  
  public void addChild(C child, Integer index)
  {
    String childName = child.getName();
    
    childrenLock.writeLock().lock();
    try
    {
      // Names are unique under one parent; a duplicate throws before anything changes.
      if (children.containsKey(childName))
      {
        throw new ContextRuntimeException(MessageFormat.format(Cres.get().getString("conChildExists"), childName, getPath()));
      }
      
      // LinkedHashMap cannot insert in the middle, so for a valid index the map is rebuilt with
      // the new child put before the entry at that position. Example: a, b, c with index 1 give a,
      // new, b, c. A null, negative or too large index appends.
      if (index != null && index >= 0 && index < children.size())
      {
        List<Map.Entry<String, C>> entries = new ArrayList<Map.Entry<String, C>>(children.entrySet());
        children.clear();
        for (int i = 0; i < entries.size(); i++)
        {
          if (i == index)
          {
            children.put(childName, child);
          }
          children.put(entries.get(i).getKey(), entries.get(i).getValue());
        }
      }
      else
      {
        children.put(childName, child);
      }
      
      // Set while the write lock is held, so anyone who finds the child through the map also sees
      // its parent.
      child.setParent(this);
    }
    finally
    {
      childrenLock.writeLock().unlock();
    }
    
    // A child added before this context is set up is only stored: it gets no setup, manager
    // registration, start or event here.
    if (contextManager != null && setupComplete)
    {
      if (!child.isSetupComplete())
      {
        // A child that already finished setup, such as one being moved, is not set up again.
        child.setup(contextManager);
      }
      
      // Order here: manager registration, then start, then the childAdded event.
      contextManager.contextAdded(child);
      
      if (started && !child.isStarted())
      {
        child.start();
      }
      
      if (fireUpdateEvents && getEventData(E_CHILD_ADDED) != null)
      {
        fireEvent(E_CHILD_ADDED, new SimpleDataTable(EFT_CHILD, childName));
      }
    }
    
    Log.CONTEXT_CHILDREN.debug("Added child '" + childName + "' to context '" + getPath() + "'");
  }
  
  /**
   * Detaches a child and its subtree from the tree without destroying them.
   */
  public void removeChild(C child)
  {
    String childName = child.getName();
    
    childrenLock.writeLock().lock();
    try
    {
      // Identity check: if another context now holds that name it is left alone, and a second
      // removal of the same child does nothing.
      if (children.get(childName) != child)
      {
        return;
      }
      children.remove(childName);
    }
    finally
    {
      childrenLock.writeLock().unlock();
    }
    
    if (contextManager != null && setupComplete)
    {
      contextManager.contextRemoved(child);
      
      if (fireUpdateEvents && getEventData(E_CHILD_REMOVED) != null)
      {
        fireEvent(E_CHILD_REMOVED, new SimpleDataTable(EFT_CHILD, childName));
      }
    }
    
    // The parent is cleared last, so the manager's contextRemoved and the event still see the
    // child's full path.
    child.setParent(null);
    
    Log.CONTEXT_CHILDREN.debug("Removed child '" + childName + "' from context '" + getPath() + "'");
  }
  
  public void removeChild(String name)
  {
    C child = getChildWithoutCheckingPerms(name);
    if (child != null)
    {
      removeChild(child);
    }
  }
  
  protected void reorderChild(C child, int index)
  {
    // A manual order only holds with sorting off, since getChildren would otherwise sort it away.
    if (childrenSortingEnabled)
    {
      throw new IllegalStateException("Cannot reorder children while children sorting is enabled");
    }
    
    childrenLock.writeLock().lock();
    try
    {
      if (children.get(child.getName()) != child)
      {
        return;
      }
      
      // Rebuilt from a list because LinkedHashMap keeps only insertion order.
      List<C> list = new ArrayList<C>(children.values());
      list.remove(child);
      // The index is clamped: -3 puts the child first, and 99 among four other children puts it
      // last.
      list.add(Math.max(0, Math.min(index, list.size())), child);
      
      children.clear();
      for (C con : list)
      {
        children.put(con.getName(), con);
      }
    }
    finally
    {
      childrenLock.writeLock().unlock();
    }
  }
  
  public void destroyChild(C child, boolean moving)
  {
    child.destroy(moving);
  }
  
  public void destroyChild(String name, boolean moving)
  {
    C child = getChildWithoutCheckingPerms(name);
    if (child != null)
    {
      destroyChild(child, moving);
    }
  }
  
  public void destroyChildren(boolean moving)
  {
    // A snapshot is needed, because each child removes itself from this map while it is destroyed.
    for (C child : getChildren())
    {
      destroyChild(child, moving);
    }
  }
  
  /**
   * Stops the context, destroys its children, fires "destroyed" and detaches it from its parent.
   * When moving, the listeners stay, since the same context lives on under another parent.
   */
  public void destroy(boolean moving)
  {
    // A move keeps the context running, with its children and listeners; only the detach from the
    // parent below happens.
    if (!moving)
    {
      // Order: stop the subtree, destroy the children (each fires its own destroyed event first),
      // fire destroyed here, then drop the listeners so they are told before being removed.
      stop();
      destroyChildren(false);
      
      if (setupComplete && getEventData(E_DESTROYED) != null)
      {
        fireEvent(E_DESTROYED);
      }
      
      synchronized (entityLock)
      {
        for (EventData ed : eventData.values())
        {
          ed.clearListeners();
        }
      }
    }
    
    C p = parent;
    if (p != null)
    {
      p.removeChild(this);
    }
  }
  
  /**
   * Moves the context under another parent, possibly renaming it. The data kept under the old
   * paths of the subtree is moved along through moveInternal.
   */
  public void move(C newParent, String newName) throws ContextException
  {
    String oldPath = getPath();
    String oldName = getName();
    
    // Checked with a null caller, so a child hidden from some users still blocks the name.
    if (newParent.getChild(newName, null) != null)
    {
      throw new ContextException(MessageFormat.format(Cres.get().getString("conChildExists"), newName, newParent.getPath()));
    }
    
    List<AbstractContext> subtree = new LinkedList<AbstractContext>();
    Map<AbstractContext, String> oldPaths = new LinkedHashMap<AbstractContext, String>();
    // The old paths must be captured before the detach, because getPath is computed from the
    // parent chain and changes once the context moves.
    collectSubtree(this, subtree);
    for (AbstractContext con : subtree)
    {
      oldPaths.put(con, con.getPath());
    }
    
    C oldParent = parent;
    if (oldParent != null)
    {
      // A plain removal: the old parent's manager hears of it and childRemoved fires, but the
      // context is not destroyed.
      oldParent.removeChild(this);
    }
    
    // Renamed while detached, so addChild stores it under the new name.
    name = newName;
    
    // addChild registers and announces the context at its new place; it is not set up again
    // because its setup already finished.
    newParent.addChild(this);
    
    for (AbstractContext con : subtree)
    {
      // Only the moved context changes name, so only it gets its old name passed; the others keep
      // their names under new paths. Example: moving a.b under c as d maps a.b to c.d and its
      // child a.b.x to c.d.x.
      con.moveInternal(oldPaths.get(con), con == this ? oldName : con.getName(), con.getPath(), con.getName());
    }
    
    // Every moveInternal call finishes before any moveFinalize, so the finalizers see the whole
    // subtree already moved.
    for (AbstractContext con : subtree)
    {
      con.moveFinalize(oldPaths.get(con), con == this ? oldName : con.getName(), con.getPath(), con.getName());
    }
    
    Log.CONTEXT_CHILDREN.debug("Moved context '" + oldPath + "' to '" + getPath() + "'");
  }
  
  private static void collectSubtree(Context con, List<AbstractContext> res)
  {
    // Contexts of other implementations are walked through but get no move callbacks.
    if (con instanceof AbstractContext)
    {
      res.add((AbstractContext) con);
    }
    for (Object child : con.getChildren())
    {
      collectSubtree((Context) child, res);
    }
  }
  
  /**
   * Called for every context of a moved subtree, with its old and new path.
   */
  protected void moveInternal(String oldPath, String oldName, String newPath, String newName) throws ContextException
  {
  }
  
  protected void moveFinalize(String oldPath, String oldName, String newPath, String newName) throws ContextException
  {
  }
  
  /**
   * Visits the context and its subtree, parents first unless the visitor wants children first.
   */
  public void accept(ContextVisitor visitor) throws ContextException
  {
    // A refused context skips its whole subtree, not only itself.
    if (!visitor.shouldVisit(this))
    {
      return;
    }
    
    if (!visitor.isChildrenFirst())
    {
      visitor.visit(this);
    }
    
    // Children are visited in the order getChildren gives, sorted unless sorting is off.
    for (C child : getChildren())
    {
      child.accept(visitor);
    }
    
    if (visitor.isChildrenFirst())
    {
      visitor.visit(this);
    }
  }
  
  public boolean isChildrenSortingEnabled()
  {
    return childrenSortingEnabled;
  }
  
  protected void setChildrenSortingEnabled(boolean childrenSortingEnabled)
  {
    this.childrenSortingEnabled = childrenSortingEnabled;
  }
  
  public boolean isChildrenConcurrencyEnabled()
  {
    return childrenConcurrencyEnabled;
  }
  
  protected void setChildrenConcurrencyEnabled(boolean childrenConcurrencyEnabled)
  {
    this.childrenConcurrencyEnabled = childrenConcurrencyEnabled;
  }
  
  /**
   * Runs the tasks through the manager's executor when children concurrency is on and an executor
   * exists, otherwise one after another; returns when all are done.
   */
  protected void executeTasks(List<Callable<Object>> tasks)
  {
    // A failing task is logged and the rest still run; the only exception thrown out is the
    // wrapped interruption of the wait.
    ExecutorService executor = contextManager != null ? contextManager.getExecutorService() : null;
    
    if (childrenConcurrencyEnabled && executor != null)
    {
      try
      {
        // invokeAll returns only after every task is done, so this path also returns only when all
        // tasks have finished.
        for (Future<Object> future : executor.invokeAll(tasks))
        {
          try
          {
            future.get();
          }
          catch (Exception ex)
          {
            Log.CONTEXT.error("Error executing task in context '" + getPath() + "'", ex);
          }
        }
        return;
      }
      catch (InterruptedException ex)
      {
        // The interrupt flag is restored before rethrowing, so callers further up can still see
        // it.
        Thread.currentThread().interrupt();
        throw new ContextRuntimeException(ex);
      }
    }
    
    for (Callable<Object> task : tasks)
    {
      try
      {
        task.call();
      }
      catch (Exception ex)
      {
        Log.CONTEXT.error("Error executing task in context '" + getPath() + "'", ex);
      }
    }
  }
  
  // Entity definitions
  
  public void addVariableDefinition(VariableDefinition def)
  {
    // The duplicate check and the put form one step under entityLock, so two threads cannot both
    // add the same name.
    VariableData data = new VariableData(def);
    synchronized (entityLock)
    {
      if (variableData.containsKey(def.getName()))
      {
        throw new IllegalArgumentException(MessageFormat.format(Cres.get().getString("conVarExists"), def.getName(), getPath()));
      }
      variableData.put(def.getName(), data);
    }
    
    // Definitions added during setupMyself, before setupComplete, reach neither the manager nor
    // the listeners.
    if (setupComplete)
    {
      if (contextManager != null)
      {
        contextManager.variableAdded(this, def);
      }
      if (fireUpdateEvents && getEventData(E_VARIABLE_ADDED) != null)
      {
        fireEvent(E_VARIABLE_ADDED, new SimpleDataTable(varDefToDataRecord(def)));
      }
    }
  }
  
  public void removeVariableDefinition(String name)
  {
    VariableData data;
    synchronized (entityLock)
    {
      // Removing an unknown name does nothing: data is null and nothing is announced.
      data = variableData.remove(name);
    }
    
    if (data != null && setupComplete)
    {
      if (contextManager != null)
      {
        contextManager.variableRemoved(this, data.getDefinition());
      }
      if (fireUpdateEvents && getEventData(E_VARIABLE_REMOVED) != null)
      {
        // The event carries only the name, which fireEvent(String, Object...) fills into
        // EFT_ENTITY_REMOVED.
        fireEvent(E_VARIABLE_REMOVED, name);
      }
    }
  }
  
  public VariableData getVariableData(String name)
  {
    synchronized (entityLock)
    {
      return variableData.get(name);
    }
  }
  
  public VariableDefinition getVariableDefinition(String name)
  {
    VariableData data = getVariableData(name);
    return data != null ? data.getDefinition() : null;
  }
  
  /**
   * The definition, or null when the caller may not read the variable.
   */
  public VariableDefinition getVariableDefinition(String name, CallerController caller)
  {
    VariableDefinition def = getVariableDefinition(name);
    // Null both for a missing variable and for one the caller may not read, so callers cannot tell
    // the two apart.
    return def != null && checkPermissions(getReadPermissions(def), caller, this, def) ? def : null;
  }
  
  public List<VariableDefinition> getVariableDefinitions()
  {
    return getVariableDefinitions((String) null);
  }
  
  public List<VariableDefinition> getVariableDefinitions(String group)
  {
    List<VariableDefinition> res = new ArrayList<VariableDefinition>();
    for (VariableData data : getVariableDataList())
    {
      if (matchesGroup(data.getDefinition(), group))
      {
        res.add(data.getDefinition());
      }
    }
    return res;
  }
  
  public List<VariableDefinition> getVariableDefinitions(CallerController caller)
  {
    return getVariableDefinitions(caller, null);
  }
  
  public List<VariableDefinition> getVariableDefinitions(CallerController caller, String group)
  {
    List<VariableDefinition> res = new ArrayList<VariableDefinition>();
    for (VariableDefinition def : getVariableDefinitions(group))
    {
      if (checkPermissions(getReadPermissions(def), caller, this, def))
      {
        res.add(def);
      }
    }
    return res;
  }
  
  private List<VariableData> getVariableDataList()
  {
    List<VariableData> res;
    synchronized (entityLock)
    {
      res = new ArrayList<VariableData>(variableData.values());
    }
    // Sorted by VariableData's own ordering after the lock is released.
    Collections.sort(res);
    return res;
  }
  
  private static boolean matchesGroup(EntityDefinition def, String group)
  {
    // A group filter matches the definition's group or its base group from
    // ContextUtils.getBaseGroup; a null filter matches everything.
    return group == null || Util.equals(group, def.getGroup()) || Util.equals(group, ContextUtils.getBaseGroup(def.getGroup()));
  }
  
  private Permissions getReadPermissions(VariableDefinition def)
  {
    // Per-entity permissions override the context's; functions, events and actions use the same
    // fallback below.
    return def.getReadPermissions() != null ? def.getReadPermissions() : getPermissions();
  }
  
  private Permissions getWritePermissions(VariableDefinition def)
  {
    return def.getWritePermissions() != null ? def.getWritePermissions() : getPermissions();
  }
  
  public void addFunctionDefinition(FunctionDefinition def)
  {
    FunctionData data = new FunctionData(def);
    synchronized (entityLock)
    {
      if (functionData.containsKey(def.getName()))
      {
        throw new IllegalArgumentException(MessageFormat.format(Cres.get().getString("conFuncExists"), def.getName(), getPath()));
      }
      functionData.put(def.getName(), data);
    }
    
    if (setupComplete)
    {
      if (contextManager != null)
      {
        contextManager.functionAdded(this, def);
      }
      if (fireUpdateEvents && getEventData(E_FUNCTION_ADDED) != null)
      {
        fireEvent(E_FUNCTION_ADDED, new SimpleDataTable(funcDefToDataRecord(def)));
      }
    }
  }
  
  public void removeFunctionDefinition(String name)
  {
    FunctionData data;
    synchronized (entityLock)
    {
      data = functionData.remove(name);
    }
    
    if (data != null && setupComplete)
    {
      if (contextManager != null)
      {
        contextManager.functionRemoved(this, data.getDefinition());
      }
      if (fireUpdateEvents && getEventData(E_FUNCTION_REMOVED) != null)
      {
        fireEvent(E_FUNCTION_REMOVED, name);
      }
    }
  }
  
  public FunctionData getFunctionData(String name)
  {
    synchronized (entityLock)
    {
      return functionData.get(name);
    }
  }
  
  public FunctionDefinition getFunctionDefinition(String name)
  {
    FunctionData data = getFunctionData(name);
    return data != null ? data.getDefinition() : null;
  }
  
  public FunctionDefinition getFunctionDefinition(String name, CallerController caller)
  {
    FunctionDefinition def = getFunctionDefinition(name);
    return def != null && checkPermissions(getPermissions(def), caller, this, def) ? def : null;
  }
  
  public List<FunctionDefinition> getFunctionDefinitions()
  {
    return getFunctionDefinitions((String) null);
  }
  
  public List<FunctionDefinition> getFunctionDefinitions(String group)
  {
    List<FunctionData> list;
    synchronized (entityLock)
    {
      list = new ArrayList<FunctionData>(functionData.values());
    }
    Collections.sort(list);
    
    List<FunctionDefinition> res = new ArrayList<FunctionDefinition>();
    for (FunctionData data : list)
    {
      if (matchesGroup(data.getDefinition(), group))
      {
        res.add(data.getDefinition());
      }
    }
    return res;
  }
  
  public List<FunctionDefinition> getFunctionDefinitions(CallerController caller)
  {
    return getFunctionDefinitions(caller, null);
  }
  
  public List<FunctionDefinition> getFunctionDefinitions(CallerController caller, String group)
  {
    List<FunctionDefinition> res = new ArrayList<FunctionDefinition>();
    for (FunctionDefinition def : getFunctionDefinitions(group))
    {
      if (checkPermissions(getPermissions(def), caller, this, def))
      {
        res.add(def);
      }
    }
    return res;
  }
  
  private Permissions getPermissions(FunctionDefinition def)
  {
    return def.getPermissions() != null ? def.getPermissions() : getPermissions();
  }
  
  public void addEventDefinition(EventDefinition def)
  {
    EventData data = new EventData(def);
    data.setOwner(this);
    synchronized (entityLock)
    {
      if (eventData.containsKey(def.getName()))
      {
        throw new IllegalArgumentException(MessageFormat.format(Cres.get().getString("conEvtExists"), def.getName(), getPath()));
      }
      eventData.put(def.getName(), data);
    }
    
    if (setupComplete)
    {
      if (contextManager != null)
      {
        contextManager.eventAdded(this, def);
      }
      if (fireUpdateEvents && getEventData(E_EVENT_ADDED) != null)
      {
        fireEvent(E_EVENT_ADDED, new SimpleDataTable(evtDefToDataRecord(def)));
      }
    }
  }
  
  public void removeEventDefinition(String name)
  {
    EventData data;
    synchronized (entityLock)
    {
      data = eventData.remove(name);
    }
    
    if (data != null && setupComplete)
    {
      if (contextManager != null)
      {
        contextManager.eventRemoved(this, data.getDefinition());
      }
      if (fireUpdateEvents && getEventData(E_EVENT_REMOVED) != null)
      {
        fireEvent(E_EVENT_REMOVED, name);
      }
    }
  }
  
  public EventData getEventData(String name)
  {
    synchronized (entityLock)
    {
      return eventData.get(name);
    }
  }
  
  public EventDefinition getEventDefinition(String name)
  {
    EventData data = getEventData(name);
    return data != null ? data.getDefinition() : null;
  }
  
  public EventDefinition getEventDefinition(String name, CallerController caller)
  {
    EventDefinition def = getEventDefinition(name);
    return def != null && checkPermissions(getPermissions(def), caller, this, def) ? def : null;
  }
  
  public List<EventDefinition> getEventDefinitions()
  {
    return getEventDefinitions((String) null);
  }
  
  public List<EventDefinition> getEventDefinitions(String group)
  {
    List<EventData> list;
    synchronized (entityLock)
    {
      list = new ArrayList<EventData>(eventData.values());
    }
    Collections.sort(list);
    
    List<EventDefinition> res = new ArrayList<EventDefinition>();
    for (EventData data : list)
    {
      if (matchesGroup(data.getDefinition(), group))
      {
        res.add(data.getDefinition());
      }
    }
    return res;
  }
  
  public List<EventDefinition> getEventDefinitions(CallerController caller)
  {
    return getEventDefinitions(caller, null);
  }
  
  public List<EventDefinition> getEventDefinitions(CallerController caller, String group)
  {
    List<EventDefinition> res = new ArrayList<EventDefinition>();
    for (EventDefinition def : getEventDefinitions(group))
    {
      if (checkPermissions(getPermissions(def), caller, this, def))
      {
        res.add(def);
      }
    }
    return res;
  }
  
  private Permissions getPermissions(EventDefinition def)
  {
    return def.getPermissions() != null ? def.getPermissions() : getPermissions();
  }
  
  public void addActionDefinition(ActionDefinition def)
  {
    synchronized (entityLock)
    {
      if (actionDefinitions.containsKey(def.getName()))
      {
        throw new IllegalArgumentException(MessageFormat.format(Cres.get().getString("conActExists"), def.getName(), getPath()));
      }
      actionDefinitions.put(def.getName(), def);
    }
    
    // Unlike the other entities, actions are not reported to the manager; only the event announces
    // them.
    if (setupComplete && fireUpdateEvents && getEventData(E_ACTION_ADDED) != null)
    {
      fireEvent(E_ACTION_ADDED, new SimpleDataTable(actDefToDataRecord(def)));
    }
  }
  
  public void removeActionDefinition(String name)
  {
    ActionDefinition def;
    synchronized (entityLock)
    {
      def = actionDefinitions.remove(name);
    }
    
    if (def != null && setupComplete && fireUpdateEvents && getEventData(E_ACTION_REMOVED) != null)
    {
      fireEvent(E_ACTION_REMOVED, name);
    }
  }
  
  public ActionDefinition getActionDefinition(String name)
  {
    synchronized (entityLock)
    {
      return actionDefinitions.get(name);
    }
  }
  
  public ActionDefinition getActionDefinition(String name, CallerController caller)
  {
    ActionDefinition def = getActionDefinition(name);
    return def != null && checkPermissions(getPermissions(def), caller, this, new ActionEntityDefinition(def)) ? def : null;
  }
  
  public List<ActionDefinition> getActionDefinitions()
  {
    List<ActionDefinition> res;
    synchronized (entityLock)
    {
      res = new ArrayList<ActionDefinition>(actionDefinitions.values());
    }
    // Sorted with compareDefinitions through the same wrapper, so actions with a higher index come
    // first.
    Collections.sort(res, new java.util.Comparator<ActionDefinition>()
    {
      public int compare(ActionDefinition a1, ActionDefinition a2)
      {
        return compareDefinitions(new ActionEntityDefinition(a1), new ActionEntityDefinition(a2));
      }
    });
    return res;
  }
  
  public List<ActionDefinition> getActionDefinitions(CallerController caller)
  {
    return getActionDefinitions(caller, true);
  }
  
  /**
   * The actions the caller may use; hidden ones only with includeHidden.
   */
  public List<ActionDefinition> getActionDefinitions(CallerController caller, boolean includeHidden)
  {
    List<ActionDefinition> res = new ArrayList<ActionDefinition>();
    for (ActionDefinition def : getActionDefinitions())
    {
      if (!includeHidden && def.isHidden())
      {
        continue;
      }
      if (checkPermissions(getPermissions(def), caller, this, new ActionEntityDefinition(def)))
      {
        res.add(def);
      }
    }
    return res;
  }
  
  private Permissions getPermissions(ActionDefinition def)
  {
    return def.getPermissions() != null ? def.getPermissions() : getPermissions();
  }
  
  // Variables
  
  public DataTable getVariable(String name, CallerController caller, RequestController request) throws ContextException
  {
    VariableData data = getVariableData(name);
    
    if (data == null)
    {
      throw new ContextException(Cres.get().getString("conVarNotAvail") + name);
    }
    
    VariableDefinition def = data.getDefinition();
    
    // Permissions are checked first, so a caller without rights gets a security error even for a
    // variable that is not readable.
    checkPermissions(getReadPermissions(def), caller, def);
    
    // As for writing: a caller that checks no permissions (e.g. a local editor) reads a write-only variable too
    if (!def.isReadable() && caller != null && caller.isPermissionCheckingEnabled())
    {
      throw new ContextException(MessageFormat.format(Cres.get().getString("conVarNotReadable"), def.toString(), toString()));
    }
    
    // The counters include reads whose getter then fails.
    data.registerRead();
    TOTAL_VARIABLE_READS.incrementAndGet();
    
    DataTable value;
    
    // Reads of one variable may run together, but each waits while a setVariable on that variable
    // holds its write lock.
    data.getReadWriteLock().readLock().lock();
    try
    {
      value = getVariableImpl(def, caller, request);
    }
    catch (ContextException ex)
    {
      // A ContextException passes unchanged; any other exception is wrapped with the variable and
      // the context named in the message.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new ContextException(MessageFormat.format(Cres.get().getString("conErrGettingVar"), def.toString(), toString()) + ex.getMessage(), ex);
    }
    finally
    {
      data.getReadWriteLock().readLock().unlock();
    }
    
    // A null from the getter falls back to a default value built anew on every read.
    if (value == null)
    {
      value = getDefaultValue(def);
    }
    
    if (value == null)
    {
      // A variable of no fixed format that has no value and no default reads as an empty table
      return new SimpleDataTable();
    }
    
    // a cached value is shared and immutable; callers get a copy they may change and set back
    return convertVariableValue(def, value).cloneIfImmutable();
  }
  
  public DataTable getVariable(String name, CallerController caller) throws ContextException
  {
    return getVariable(name, caller, null);
  }
  
  public DataTable getVariable(String name) throws ContextException
  {
    return getVariable(name, getManagerCallerController(), null);
  }
  
  /**
   * A copy of the value that the caller may change freely.
   */
  public DataTable getVariableClone(String name, CallerController caller) throws ContextException
  {
    DataTable value = getVariable(name, caller);
    return value != null ? value.clone() : null;
  }
  
  /**
   * The value converted to the bean class of the variable: one bean for a single-record format, a
   * list of beans otherwise.
   */
  public Object getVariableObject(String name, CallerController caller)
  {
    try
    {
      // Every failure here, checked or not, comes out as an unchecked ContextRuntimeException.
      VariableDefinition def = getVariableDefinition(name);
      
      if (def == null)
      {
        throw new ContextException(Cres.get().getString("conVarNotAvail") + name);
      }
      
      if (def.getValueClass() == null)
      {
        throw new ContextException("Value class not defined for variable: " + def.toDetailedString());
      }
      
      DataTable value = getVariable(name, caller);
      
      if (def.getFormat() != null && def.getFormat().isSingleRecord())
      {
        return DataTableConversion.beanFromTable(value, def.getValueClass(), def.getFormat(), true);
      }
      
      return DataTableConversion.beansFromTable(value, def.getValueClass(), def.getFormat(), true);
    }
    catch (Exception ex)
    {
      throw new ContextRuntimeException(MessageFormat.format(Cres.get().getString("conErrGettingVar"), name, toString()) + ex.getMessage(), ex);
    }
  }
  
  /**
   * Reads the value: through the definition's getter, a "getV<name>" method of this context, or
   * the default getter.
   */
  protected DataTable getVariableImpl(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    VariableGetter getter = def.getGetter();
    
    if (getter != null)
    {
      return getter.get(this, def, caller, request);
    }
    
    VariableData data = getVariableData(def.getName());
    
    if (data != null)
    {
      // The method search is stored in VariableData and skipped on later reads once isGetterCached
      // reports it done.
      if (!data.isGetterCached())
      {
        // findMethod matches by name and parameter count only, so getV methods must take the
        // definition, caller and request in the order invoke passes them.
        data.setGetterMethod(findMethod(GETTER_PREFIX + def.getName(), 3));
      }
      
      Method getterMethod = data.getGetterMethod();
      
      if (getterMethod != null)
      {
        return (DataTable) invoke(getterMethod, def, caller, request);
      }
    }
    
    // With no getter object and no method, the value stored by the default setter is read.
    return executeDefaultGetterImpl(def, caller);
  }
  
  public DataTable executeDefaultGetter(String name, CallerController caller) throws ContextException
  {
    return executeDefaultGetter(name, caller, false, true);
  }
  
  public DataTable executeDefaultGetter(String name, CallerController caller, boolean check) throws ContextException
  {
    return executeDefaultGetter(name, caller, check, true);
  }
  
  /**
   * The stored value of the variable, read past its getter. With check the caller's right to read
   * it is checked first; with createDefault a variable without a stored value gives its default
   * value instead of null.
   */
  public DataTable executeDefaultGetter(String name, CallerController caller, boolean check, boolean createDefault) throws ContextException
  {
    VariableDefinition def = getVariableDefinition(name);
    
    if (def == null)
    {
      throw new ContextException(Cres.get().getString("conVarNotAvail") + name);
    }
    
    if (check)
    {
      checkPermissions(getReadPermissions(def), caller, def);
    }
    
    DataTable value = executeDefaultGetterImpl(def, caller);
    
    // With check false the read skips permissions; unlike getVariable it never checks readability
    // or format, and never clones.
    return value == null && createDefault ? getDefaultValue(def) : value;
  }
  
  public DataTable executeDefaultGetter(VariableDefinition def, CallerController caller) throws ContextException
  {
    DataTable value = executeDefaultGetterImpl(def, caller);
    return value != null ? value : getDefaultValue(def);
  }
  
  /**
   * The stored value, or null if none was stored yet.
   */
  protected DataTable executeDefaultGetterImpl(VariableDefinition def, CallerController caller) throws ContextException
  {
    VariableData data = getVariableData(def.getName());
    return data != null ? data.getValue() : null;
  }
  
  /**
   * The value of a variable that has none: a copy of the definition's default, or a table of the
   * definition's format.
   */
  public DataTable getDefaultValue(VariableDefinition def)
  {
    if (def.getDefaultValue() != null)
    {
      // Cloned so callers cannot change the definition's shared default.
      return def.getDefaultValue().clone();
    }
    
    // With neither a default nor a format the result is null, which getVariable turns into an
    // empty table.
    return def.getFormat() != null ? new SimpleDataTable(def.getFormat(), true) : null;
  }
  
  public void setVariable(String name, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    VariableData data = getVariableData(name);
    
    if (data == null)
    {
      throw new ContextException(Cres.get().getString("conVarNotAvail") + name);
    }
    
    VariableDefinition def = data.getDefinition();
    
    checkPermissions(getWritePermissions(def), caller, def);
    
    // As in getVariable, the read-only flag is enforced only for callers that check permissions.
    if (!def.isWritable() && caller != null && caller.isPermissionCheckingEnabled())
    {
      throw new ContextException(MessageFormat.format(Cres.get().getString("conVarReadOnly"), def.toString(), toString()));
    }
    
    // Null is refused before any cloning, conversion or locking.
    if (value == null)
    {
      throw new ContextException(MessageFormat.format(Cres.get().getString("conVarNullValue"), def.toString(), toString()));
    }
    
    // the setter may cache the value and make it immutable, so it gets a copy, not the caller's table
    DataTable converted = convertVariableValue(def, value.clone());
    
    // Counted before the setter runs, so a failing or refused write still counts.
    data.registerWrite();
    TOTAL_VARIABLE_WRITES.incrementAndGet();
    
    boolean changed;
    
    // The write lock covers only the setter; the hook and events run after its release, so a
    // listener can read the variable without waiting on it.
    data.getReadWriteLock().writeLock().lock();
    try
    {
      changed = setVariableImpl(def, caller, request, converted);
    }
    catch (ContextException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new ContextException(MessageFormat.format(Cres.get().getString("conErrSettingVar"), def.toString(), toString()) + ex.getMessage(), ex);
    }
    finally
    {
      data.getReadWriteLock().writeLock().unlock();
    }
    
    // A setter that returns false stops both the update hook and the events.
    if (changed)
    {
      variableUpdated(def, caller, converted);
      // variableUpdated runs before the events, so subclass reactions happen before listeners are
      // told.
      fireUpdatedEvents(def, caller, converted);
    }
  }
  
  public void setVariable(String name, CallerController caller, DataTable value) throws ContextException
  {
    setVariable(name, caller, null, value);
  }
  
  /**
   * Builds a one-record value of the variable's format from the given field values.
   */
  public void setVariable(String name, CallerController caller, Object... value) throws ContextException
  {
    VariableDefinition def = getVariableDefinition(name);
    
    if (def == null)
    {
      throw new ContextException(Cres.get().getString("conVarNotAvail") + name);
    }
    
    // a table handed in as the only value (typed as Object by the caller) is the value itself
    setVariable(name, caller, null, value.length == 1 && value[0] instanceof DataTable ? (DataTable) value[0] : new SimpleDataTable(def.getFormat(), value));
  }
  
  public void setVariable(String name, DataTable value) throws ContextException
  {
    setVariable(name, getManagerCallerController(), null, value);
  }
  
  public void setVariable(String name, Object... value) throws ContextException
  {
    setVariable(name, getManagerCallerController(), value);
  }
  
  /**
   * Sets one field of the first record; false if the field already had that value.
   */
  public boolean setVariableField(String variable, String field, Object value, CallerController caller) throws ContextException
  {
    return setVariableField(variable, field, 0, value, caller);
  }
  
  public boolean setVariableField(String variable, String field, int record, Object value, CallerController caller) throws ContextException
  {
    // The helpers here work on a clone and write the whole table back through setVariable, so
    // permissions, conversion and events apply as for any write.
    DataTable table = getVariableClone(variable, caller);
    
    // A table with no record yet gets its first one, as far as its format allows, and keeps it
    // also when the value is the field's default
    boolean added = false;
    // Example: a variable holding no records, whose format allows at least one, gets record 0
    // added and is then written even if the new value equals that record's default.
    if (table != null && record == 0 && table.getRecordCount() == 0 && table.getFormat().getMaxRecords() > 0)
    {
      table.addRecord();
      added = true;
    }
    
    if (table == null || record >= table.getRecordCount())
    {
      throw new ContextException(MessageFormat.format(Cres.get().getString("conVarRecordNotFound"), record, variable, toString()));
    }
    
    Object old = table.getRecord(record).getValue(field);
    
    // An unchanged value skips the write and its events; Util.equals decides equality.
    if (!added && Util.equals(old, value))
    {
      return false;
    }
    
    table.getRecord(record).setValue(field, value);
    setVariable(variable, caller, table);
    return true;
  }
  
  /**
   * Sets the field in every record whose compare field holds the compare value.
   */
  public void setVariableField(String variable, String field, Object value, String compareField, Object compareValue, CallerController caller) throws ContextException
  {
    DataTable table = getVariableClone(variable, caller);
    
    boolean found = false;
    // When no record matches, nothing is written and no event fires.
    for (DataRecord rec : table)
    {
      if (Util.equals(rec.getValue(compareField), compareValue))
      {
        rec.setValue(field, value);
        found = true;
      }
    }
    
    if (found)
    {
      setVariable(variable, caller, table);
    }
  }
  
  public void addVariableRecord(String variable, CallerController caller, DataRecord record) throws ContextException
  {
    DataTable table = getVariableClone(variable, caller);
    table.addRecord(record);
    setVariable(variable, caller, table);
  }
  
  public void addVariableRecord(String variable, CallerController caller, Object... values) throws ContextException
  {
    DataTable table = getVariableClone(variable, caller);
    table.addRecord(values);
    setVariable(variable, caller, table);
  }
  
  public void removeVariableRecords(String variable, CallerController caller, String field, Object value) throws ContextException
  {
    DataTable table = getVariableClone(variable, caller);
    
    // Iterates from the end, so removing a record does not shift the indexes still to visit; the
    // table is written back even when nothing matched.
    for (int i = table.getRecordCount() - 1; i >= 0; i--)
    {
      if (Util.equals(table.getRecord(i).getValue(field), value))
      {
        table.removeRecord(i);
      }
    }
    
    setVariable(variable, caller, table);
  }
  
  /**
   * Writes the value: through the definition's setter, a "setV<name>" method of this context, or
   * the default setter. False means the value was not applied.
   */
  protected boolean setVariableImpl(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    VariableSetter setter = def.getSetter();
    
    if (setter != null)
    {
      // A setter object reports through its return value whether the write counts as a change.
      return setter.set(this, def, caller, request, value);
    }
    
    VariableData data = getVariableData(def.getName());
    
    if (data != null)
    {
      if (!data.isSetterCached())
      {
        // setV methods must take four parameters, the definition, caller, request and value, and
        // their return value is ignored.
        data.setSetterMethod(findMethod(SETTER_PREFIX + def.getName(), 4));
      }
      
      Method setterMethod = data.getSetterMethod();
      
      if (setterMethod != null)
      {
        invoke(setterMethod, def, caller, request, value);
        // Methods and the default setter always report a change, so every such write runs the hook
        // and fires events.
        return true;
      }
    }
    
    executeDefaultSetter(def, caller, value);
    return true;
  }
  
  public void executeDefaultSetter(String name, CallerController caller, DataTable value) throws ContextException
  {
    VariableDefinition def = getVariableDefinition(name);
    
    if (def == null)
    {
      throw new ContextException(Cres.get().getString("conVarNotAvail") + name);
    }
    
    executeDefaultSetter(def, caller, value);
  }
  
  public void executeDefaultSetter(VariableDefinition def, CallerController caller, DataTable value) throws ContextException
  {
    executeDefaultSetterImpl(def, caller, value);
  }
  
  /**
   * Stores the value with the context.
   */
  protected void executeDefaultSetterImpl(VariableDefinition def, CallerController caller, DataTable value) throws ContextException
  {
    VariableData data = getVariableData(def.getName());
    
    if (data == null)
    {
      throw new ContextException(Cres.get().getString("conVarNotAvail") + def.getName());
    }
    
    // No format check happens here; writes through setVariable arrive converted, direct calls to
    // executeDefaultSetter do not.
    data.setValue(value);
  }
  
  /**
   * Turns on the tracking of variable statuses: the "variableStatusChanged" event tells their
   * changes, and with persistent they are kept in the hidden "variableStatuses" variable.
   */
  public void enableVariableStatuses(boolean persistent)
  {
    // Created under entityLock so concurrent calls cannot create two maps; calling again keeps the
    // statuses already tracked.
    synchronized (entityLock)
    {
      if (variableStatuses == null)
      {
        variableStatuses = new LinkedHashMap<String, VariableStatus>();
      }
    }
    
    variableStatusesPersistent = persistent;
    
    // Each definition is added only once, so repeated calls are harmless, and switching persistent
    // off later leaves the variable defined.
    if (getEventDefinition(E_VARIABLE_STATUS_CHANGED) == null)
    {
      addEventDefinition(ED_VARIABLE_STATUS_CHANGED);
    }
    
    if (persistent && getVariableDefinition(V_VARIABLE_STATUSES) == null)
    {
      VariableDefinition vd = new VariableDefinition(V_VARIABLE_STATUSES, VFT_VARIABLE_STATUSES, true, true);
      vd.setHidden(true);
      vd.setReadPermissions(DefaultPermissionChecker.getNullPermissions());
      vd.setWritePermissions(DefaultPermissionChecker.getNullPermissions());
      addVariableDefinition(vd);
    }
  }
  
  /**
   * The state of a variable's value, for contexts that track one; null otherwise.
   */
  public VariableStatus getVariableStatus(String name)
  {
    if (variableStatuses == null)
    {
      return null;
    }
    
    // Loading happens at most once and only after setup, so the first lookup may read storage.
    loadVariableStatuses();
    
    synchronized (entityLock)
    {
      return variableStatuses.get(name);
    }
  }
  
  /**
   * Sets the status of a variable and tells listeners of a change. With persistent, the statuses
   * are saved at once; otherwise by the next saveVariableStatuses().
   */
  public void updateVariableStatus(String name, VariableStatus status, boolean persistent)
  {
    if (variableStatuses == null)
    {
      return;
    }
    
    loadVariableStatuses();
    
    VariableStatus old;
    synchronized (entityLock)
    {
      // A null status removes the entry; put and remove both return the previous status, and
      // comparing it with the new one decides whether anything changed.
      old = status != null ? variableStatuses.put(name, status) : variableStatuses.remove(name);
      if (Util.equals(old, status))
      {
        return;
      }
      // Marks unsaved state for saveVariableStatuses, even when the save below is not requested.
      variableStatusesChanged = true;
    }
    
    if (setupComplete && getEventData(E_VARIABLE_STATUS_CHANGED) != null)
    {
      // The event fires outside entityLock, so listeners never run while it is held.
      fireEvent(E_VARIABLE_STATUS_CHANGED, new SimpleDataTable(EFT_VARIABLE_STATUS_CHANGED, name, status != null ? status.getStatus() : null, status != null ? status.getComment() : null));
    }
    
    if (persistent)
    {
      try
      {
        // A failed save is only logged, so updating a status never fails on storage.
        saveVariableStatuses();
      }
      catch (ContextException ex)
      {
        Log.CONTEXT_VARIABLES.warn("Error saving variable statuses of context '" + getPath() + "'", ex);
      }
    }
  }
  
  /**
   * Saves the statuses if they are kept persistently and changed since the last save.
   */
  public void saveVariableStatuses() throws ContextException
  {
    if (variableStatuses == null || !variableStatusesPersistent)
    {
      return;
    }
    
    // The table is filled under the lock and stored after it; the dirty flag is cleared before
    // persistVariableStatuses runs.
    DataTable table = new SimpleDataTable(VFT_VARIABLE_STATUSES);
    synchronized (entityLock)
    {
      if (!variableStatusesChanged)
      {
        return;
      }
      for (Map.Entry<String, VariableStatus> entry : variableStatuses.entrySet())
      {
        table.addRecord().addString(entry.getKey()).addString(entry.getValue().getStatus()).addString(entry.getValue().getComment());
      }
      variableStatusesChanged = false;
    }
    
    persistVariableStatuses(table);
  }
  
  public void clearVariableStatuses()
  {
    if (variableStatuses == null)
    {
      return;
    }
    
    List<String> names;
    synchronized (entityLock)
    {
      // The names are copied first, because updateVariableStatus takes entityLock and fires an
      // event for each removal.
      names = new ArrayList<String>(variableStatuses.keySet());
    }
    
    for (String name : names)
    {
      // persistent false leaves saving to the next saveVariableStatuses().
      updateVariableStatus(name, null, false);
    }
  }
  
  private void loadVariableStatuses()
  {
    // The flag is set before fetching, so a failed load is not tried again.
    if (variableStatusesLoaded || !variableStatusesPersistent || !setupComplete)
    {
      return;
    }
    
    variableStatusesLoaded = true;
    
    try
    {
      DataTable table = fetchVariableStatuses();
      if (table == null)
      {
        return;
      }
      synchronized (entityLock)
      {
        for (DataRecord rec : table)
        {
          String name = rec.getString("name");
          // A status set in memory before the load wins over the stored one.
          if (!variableStatuses.containsKey(name))
          {
            variableStatuses.put(name, new VariableStatus(rec.getString("status"), rec.getString("comment")));
          }
        }
      }
    }
    catch (Exception ex)
    {
      Log.CONTEXT_VARIABLES.warn("Error loading variable statuses of context '" + getPath() + "'", ex);
    }
  }
  
  /**
   * The saved statuses; null where the context keeps none.
   */
  protected DataTable fetchVariableStatuses() throws ContextException
  {
    // By default the statuses live in the hidden variable, read past its getter with the manager's
    // caller.
    return getVariableDefinition(V_VARIABLE_STATUSES) != null ? executeDefaultGetter(V_VARIABLE_STATUSES, getManagerCallerController()) : null;
  }
  
  protected void persistVariableStatuses(DataTable statuses) throws ContextException
  {
    if (getVariableDefinition(V_VARIABLE_STATUSES) != null)
    {
      executeDefaultSetter(V_VARIABLE_STATUSES, getManagerCallerController(), statuses);
    }
  }
  
  /**
   * Called before the context is replaced by a rebuilt one.
   */
  public void updatePrepare()
  {
  }
  
  /**
   * Called after a variable was written.
   */
  public void variableUpdated(VariableDefinition def, CallerController caller, DataTable value) throws ContextException
  {
  }
  
  private void fireUpdatedEvents(VariableDefinition def, CallerController caller, DataTable value)
  {
    if (!isAllowUpdatedEvents(def))
    {
      return;
    }
    
    fireUpdatedEvent(def, caller, value);
    // Every accepted write fires updated; change also fires, stamped with the current time because
    // the timestamp is null, but only for variables with a positive change-event expiration
    // period.
    fireChangeEvent(def, caller, null, value);
  }
  
  protected boolean isAllowUpdatedEvents(VariableDefinition def)
  {
    return setupComplete && fireUpdateEvents && def.isAllowUpdateEvents();
  }
  
  /**
   * Fires the "updated" event of the variable, if the context has it.
   */
  public void fireUpdatedEvent(VariableDefinition def, CallerController caller, DataTable value)
  {
    // The event records who wrote the value; a null caller gives a null user.
    String user = caller != null ? caller.getUsername() : null;
    
    if (getEventData(E_UPDATED) != null)
    {
      fireEvent(E_UPDATED, new SimpleDataTable(EF_UPDATED, def.getName(), value, user));
    }
  }
  
  /**
   * Fires the "change" event of a variable whose changes are kept as events (a positive change
   * events expiration period), dated at the timestamp (now if null).
   */
  public void fireChangeEvent(VariableDefinition def, CallerController caller, Date timestamp, DataTable value)
  {
    Long period = def.getChangeEventsExpirationPeriod();
    EventData changeData = getEventData(E_CHANGE);
    
    if (period != null && period > 0 && changeData != null)
    {
      String user = caller != null ? caller.getUsername() : null;
      EventDefinition ed = changeData.getDefinition();
      // The period becomes this event's expiration, overriding the change event definition's own
      // period.
      Event event = fireEvent(ed, new SimpleDataTable(ed.getFormat(), def.getName(), value, user), ed.getLevel(), null, timestamp, null, caller, null, null, period);
      if (event == null)
      {
        Log.CONTEXT_VARIABLES.debug("Change event of variable '" + def.getName() + "' was not fired in context: " + getPath());
      }
    }
  }
  
  /**
   * Checks a value against the variable's format: every field of the format must be present and
   * compatible, and the record count within the format's limits. A value of another format is
   * passed through the definition's compatibility converters first.
   */
  protected DataTable convertVariableValue(VariableDefinition def, DataTable value) throws ContextException
  {
    TableFormat format = def.getFormat();
    
    // A variable without a format takes any value unchecked.
    if (format == null || value == null)
    {
      return value;
    }
    
    String message = checkFormat(format, value);
    
    if (message == null)
    {
      return value;
    }
    
    // Converters are tried in order and the first result that fits the format wins; a result that
    // still doesn't fit is ignored and the next converter is tried.
    for (CompatibilityConverter converter : def.getCompatibilityConverters())
    {
      // Each converter gets the value and a fresh table of the target format.
      DataTable converted = converter.convert(value, new SimpleDataTable(format, true));
      if (converted != null && checkFormat(format, converted) == null)
      {
        return converted;
      }
    }
    
    // When all converters fail, the message reports the original mismatch, not the mismatches of
    // the converted results.
    throw new ContextException(MessageFormat.format(Cres.get().getString("conIllegalVarFormat"), def.toString(), toString()) + message);
  }
  
  /**
   * Null when the table fits the format, otherwise why not.
   */
  public static String checkFormat(TableFormat format, DataTable table)
  {
    if (format == null)
    {
      return null;
    }
    
    if (table == null)
    {
      return "No data";
    }
    
    // A table with the very same format object skips the field comparison; otherwise extendMessage
    // gives the reason the table's format does not fit, or null.
    String message = table.getFormat() != format ? format.extendMessage(table.getFormat()) : null;
    
    if (message != null)
    {
      return message;
    }
    
    int count = table.getRecordCount();
    
    // Example: a format with a minimum of one record rejects an empty table with "Too few records:
    // 0 (at least 1 required)".
    if (count < format.getMinRecords())
    {
      return "Too few records: " + count + " (at least " + format.getMinRecords() + " required)";
    }
    
    if (count > format.getMaxRecords())
    {
      return "Too many records: " + count + " (at most " + format.getMaxRecords() + " allowed)";
    }
    
    return null;
  }
  
  // Standard variables
  
  public DataTable getVinfo(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    return createContextInfoTable();
  }
  
  public DataTable getVvariables(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    // Lists only the definitions the caller may read, so each caller sees its own view; functions
    // and events below work the same way.
    DataTable res = new SimpleDataTable(def.getFormat());
    for (VariableDefinition vd : getVariableDefinitions(caller))
    {
      res.addRecord(varDefToDataRecord(vd, caller));
    }
    return res;
  }
  
  public DataTable getVfunctions(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    DataTable res = new SimpleDataTable(def.getFormat());
    for (FunctionDefinition fd : getFunctionDefinitions(caller))
    {
      res.addRecord(funcDefToDataRecord(fd, caller));
    }
    return res;
  }
  
  public DataTable getVevents(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    DataTable res = new SimpleDataTable(def.getFormat());
    for (EventDefinition ed : getEventDefinitions(caller))
    {
      res.addRecord(evtDefToDataRecord(ed, caller));
    }
    return res;
  }
  
  public DataTable getVactions(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    DataTable res = new SimpleDataTable(def.getFormat());
    for (ActionDefinition ad : getActionDefinitions(caller))
    {
      // Hidden actions are included, since getActionDefinitions(caller) passes includeHidden true.
      res.addRecord(actDefToDataRecord(ad));
    }
    return res;
  }
  
  public DataTable getVchildren(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    DataTable res = new SimpleDataTable(def.getFormat());
    for (C child : getChildren(caller))
    {
      // Lists only names, and only of the children the caller may see.
      res.addRecord().setValue("child", child.getName());
    }
    return res;
  }
  
  protected String encodeFormat(TableFormat format, CallerController caller)
  {
    return format != null ? format.encode(false) : null;
  }
  
  protected TableFormat decodeFormat(String source, CallerController caller)
  {
    return source != null ? new TableFormat(source, new ClassicEncodingSettings(false)) : null;
  }
  
  public DataRecord varDefToDataRecord(VariableDefinition vd)
  {
    return varDefToDataRecord(vd, null);
  }
  
  public DataRecord varDefToDataRecord(VariableDefinition vd, CallerController caller)
  {
    DataRecord rec = new DataRecord(VARIABLE_DEFINITION_FORMAT);
    rec.setValue("name", vd.getName());
    rec.setValue("format", encodeFormat(vd.getFormat(), caller));
    rec.setValue("description", vd.getDescription());
    rec.setValue("readable", vd.isReadable());
    rec.setValue("writable", vd.isWritable());
    rec.setValue("help", vd.getHelp());
    rec.setValue("group", vd.getGroup());
    rec.setValue("iconId", vd.getIconId());
    rec.setValue("helpId", vd.getHelpId());
    return rec;
  }
  
  public VariableDefinition varDefFromDataRecord(DataRecord rec)
  {
    // Only the fields varDefToDataRecord writes are read back; permissions, getters and setters
    // are not part of the record.
    VariableDefinition vd = new VariableDefinition(rec.getString("name"), decodeFormat(rec.getString("format"), null), rec.getBoolean("readable"), rec.getBoolean("writable"), rec.getString("description"), rec.getString("group"));
    vd.setHelp(rec.getString("help"));
    vd.setIconId(rec.getString("iconId"));
    vd.setHelpId(rec.getString("helpId"));
    return vd;
  }
  
  public DataRecord funcDefToDataRecord(FunctionDefinition fd)
  {
    return funcDefToDataRecord(fd, null);
  }
  
  public DataRecord funcDefToDataRecord(FunctionDefinition fd, CallerController caller)
  {
    DataRecord rec = new DataRecord(FUNCTION_DEFINITION_FORMAT);
    rec.setValue("name", fd.getName());
    rec.setValue("inputformat", encodeFormat(fd.getInputFormat(), caller));
    rec.setValue("outputformat", encodeFormat(fd.getOutputFormat(), caller));
    rec.setValue("description", fd.getDescription());
    rec.setValue("help", fd.getHelp());
    rec.setValue("group", fd.getGroup());
    rec.setValue("iconId", fd.getIconId());
    rec.setValue("concurrent", fd.isConcurrent());
    return rec;
  }
  
  public FunctionDefinition funcDefFromDataRecord(DataRecord rec)
  {
    FunctionDefinition fd = new FunctionDefinition(rec.getString("name"), decodeFormat(rec.getString("inputformat"), null), decodeFormat(rec.getString("outputformat"), null), rec.getString("description"), rec.getString("group"));
    fd.setHelp(rec.getString("help"));
    fd.setIconId(rec.getString("iconId"));
    fd.setConcurrent(rec.getBoolean("concurrent"));
    return fd;
  }
  
  public DataRecord evtDefToDataRecord(EventDefinition ed)
  {
    return evtDefToDataRecord(ed, null);
  }
  
  public DataRecord evtDefToDataRecord(EventDefinition ed, CallerController caller)
  {
    DataRecord rec = new DataRecord(EVENT_DEFINITION_FORMAT);
    rec.setValue("name", ed.getName());
    rec.setValue("format", encodeFormat(ed.getFormat(), caller));
    rec.setValue("description", ed.getDescription());
    rec.setValue("help", ed.getHelp());
    rec.setValue("level", ed.getLevel());
    rec.setValue("group", ed.getGroup());
    rec.setValue("iconId", ed.getIconId());
    return rec;
  }
  
  public EventDefinition evtDefFromDataRecord(DataRecord rec)
  {
    EventDefinition ed = new EventDefinition(rec.getString("name"), decodeFormat(rec.getString("format"), null), rec.getString("description"), rec.getString("group"));
    ed.setHelp(rec.getString("help"));
    ed.setLevel(rec.getInt("level"));
    ed.setIconId(rec.getString("iconId"));
    return ed;
  }
  
  public DataRecord actDefToDataRecord(ActionDefinition def)
  {
    DataRecord rec = new DataRecord(ACTION_DEF_FORMAT);
    rec.setValue("name", def.getName());
    rec.setValue("description", def.getDescription());
    rec.setValue("help", def.getHelp());
    rec.setValue("group", def.getGroup());
    rec.setValue("iconId", def.getIconId());
    rec.setValue("index", def.getIndex());
    rec.setValue("enabled", def.isEnabled());
    rec.setValue("hidden", def.isHidden());
    rec.setValue("default", def.isDefault());
    rec.setValue("headless", def.isHeadless());
    // Execution group and accelerator travel as their toString text.
    rec.setValue("executionGroup", def.getExecutionGroup() != null ? def.getExecutionGroup().toString() : null);
    rec.setValue("accelerator", def.getAccelerator() != null ? def.getAccelerator().toString() : null);
    // Each drop source mask becomes one record of a nested DROP_SOURCES_FORMAT table; with no drop
    // sources the field is left unset.
    if (def.getDropSources() != null)
    {
      DataTable masks = new DataTable(DROP_SOURCES_FORMAT);
      for (ResourceMask mask : def.getDropSources())
      {
        masks.addRecord(mask.toString());
      }
      rec.setValue("dropSources", masks);
    }
    return rec;
  }
  
  public ActionDefinition actDefFromDataRecord(DataRecord rec)
  {
    // Always rebuilt as a BasicActionDefinition, whatever class the recorded definition had.
    BasicActionDefinition def = new BasicActionDefinition(rec.getString("name"));
    def.setDescription(rec.getString("description"));
    def.setHelp(rec.getString("help"));
    def.setGroup(rec.getString("group"));
    def.setIconId(rec.getString("iconId"));
    def.setIndex(rec.getInt("index"));
    def.setEnabled(rec.getBoolean("enabled"));
    def.setHidden(rec.getBoolean("hidden"));
    def.setDefault(rec.getBoolean("default"));
    def.setHeadless(rec.getBoolean("headless"));
    return def;
  }
  
  // Functions
  
  public DataTable callFunction(String name, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    FunctionData data = getFunctionData(name);
    
    if (data == null)
    {
      throw new ContextException(Cres.get().getString("conFuncNotAvail") + name);
    }
    
    FunctionDefinition def = data.getDefinition();
    
    // Checks run in order: permissions, input format, then counters and the execution lock; a
    // refused call leaves the counters untouched.
    checkPermissions(getPermissions(def), caller, def);
    
    DataTable input = parameters;
    
    if (input == null)
    {
      // A null input becomes a fresh table of the input format, or an empty table when the
      // function has none, so implementations never get null.
      input = def.getInputFormat() != null ? new SimpleDataTable(def.getInputFormat(), true) : new SimpleDataTable();
    }
    
    String message = checkFormat(def.getInputFormat(), input);
    if (message != null)
    {
      throw new ContextException(MessageFormat.format(Cres.get().getString("conIllegalInputFormat"), def.toString(), toString()) + message);
    }
    
    data.registerExecution();
    TOTAL_FUNCTION_CALLS.incrementAndGet();
    
    DataTable result;
    
    boolean locked = false;
    
    try
    {
      // A non-concurrent function runs one call at a time per context through its FunctionData
      // lock; concurrent functions skip the lock.
      if (!def.isConcurrent())
      {
        // A lock timeout from the request limits the wait; without one the wait has no limit but
        // can be interrupted.
        Long timeout = request != null ? request.getLockTimeout() : null;
        if (timeout != null)
        {
          // Example: a lock timeout of 500 waits up to 500 ms for the running call to finish, then
          // fails with the lock timeout message.
          locked = data.getExecutionLock().tryLock(timeout, TimeUnit.MILLISECONDS);
          if (!locked)
          {
            throw new ContextException(MessageFormat.format(Cres.get().getString("conFuncLockTimeout"), def.toString(), toString()));
          }
        }
        else
        {
          data.getExecutionLock().lockInterruptibly();
          locked = true;
        }
      }
      
      result = callFunctionImpl(def, caller, request, input);
    }
    catch (ContextException ex)
    {
      throw ex;
    }
    catch (InterruptedException ex)
    {
      // Restores the interrupt flag that the interrupted lock wait cleared.
      Thread.currentThread().interrupt();
      throw new ContextException(ex.getMessage(), ex);
    }
    catch (Exception ex)
    {
      throw new ContextException(MessageFormat.format(Cres.get().getString("conErrCallingFunc"), def.toString(), toString()) + ex.getMessage(), ex);
    }
    finally
    {
      // Unlocks only if this call got the lock, so a timed-out or interrupted wait never releases
      // a lock held by another thread.
      if (locked)
      {
        data.getExecutionLock().unlock();
      }
    }
    
    if (result == null)
    {
      // A null result becomes a table of the output format, or stays null for a function without
      // one, and skips the output check.
      return def.getOutputFormat() != null ? new SimpleDataTable(def.getOutputFormat(), true) : null;
    }
    
    message = checkFormat(def.getOutputFormat(), result);
    if (message != null)
    {
      throw new ContextException(MessageFormat.format(Cres.get().getString("conIllegalOutputFormat"), def.toString(), toString()) + message);
    }
    
    return result;
  }
  
  public DataTable callFunction(String name, CallerController caller, DataTable parameters) throws ContextException
  {
    return callFunction(name, caller, null, parameters);
  }
  
  /**
   * Builds a one-record input of the function's format from the given field values.
   */
  public DataTable callFunction(String name, CallerController caller, Object... parameters) throws ContextException
  {
    FunctionDefinition def = getFunctionDefinition(name);
    
    if (def == null)
    {
      throw new ContextException(Cres.get().getString("conFuncNotAvail") + name);
    }
    
    DataTable input = null;
    
    if (parameters != null && parameters.length > 0)
    {
      // Given parameters but no input format, input stays null and callFunction builds an empty
      // table instead.
      input = def.getInputFormat() != null ? new SimpleDataTable(def.getInputFormat(), parameters) : null;
    }
    
    return callFunction(name, caller, null, input);
  }
  
  public DataTable callFunction(String name, CallerController caller) throws ContextException
  {
    // The cast picks the DataTable overload, so null means no parameters rather than a null
    // varargs array.
    return callFunction(name, caller, null, (DataTable) null);
  }
  
  public DataTable callFunction(String name, DataTable parameters) throws ContextException
  {
    return callFunction(name, getManagerCallerController(), null, parameters);
  }
  
  public DataTable callFunction(String name, Object... parameters) throws ContextException
  {
    return callFunction(name, getManagerCallerController(), parameters);
  }
  
  public DataTable callFunction(String name) throws ContextException
  {
    return callFunction(name, getManagerCallerController());
  }
  
  /**
   * Runs the function: its implementation, or a "callF<name>" method of this context.
   */
  protected DataTable callFunctionImpl(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    FunctionImplementation implementation = def.getImplementation();
    
    if (implementation != null)
    {
      return implementation.execute(this, def, caller, request, parameters);
    }
    
    FunctionData data = getFunctionData(def.getName());
    
    if (data != null)
    {
      if (!data.isImplementationCached())
      {
        data.setImplementationMethod(findMethod(FUNCTION_PREFIX + def.getName(), 4));
      }
      
      Method method = data.getImplementationMethod();
      
      if (method != null)
      {
        // callF methods must take the definition, caller, request and parameters and return a
        // DataTable, which the cast here enforces at call time.
        return (DataTable) invoke(method, def, caller, request, parameters);
      }
    }
    
    // A function with neither an implementation nor a method fails when called, not when defined.
    throw new ContextException(MessageFormat.format(Cres.get().getString("conFuncNotImpl"), def.toString(), toString()));
  }
  
  /**
   * Searches only public methods, inherited ones included, and takes the first match by name and
   * parameter count, whatever the parameter types; with overloads of the same count the one
   * getMethods lists first wins.
   */
  private Method findMethod(String methodName, int parameterCount)
  {
    for (Method method : getClass().getMethods())
    {
      if (method.getName().equals(methodName) && method.getParameterTypes().length == parameterCount)
      {
        method.setAccessible(true);
        return method;
      }
    }
    return null;
  }
  
  private Object invoke(Method method, Object... args) throws ContextException
  {
    try
    {
      return method.invoke(this, args);
    }
    catch (InvocationTargetException ex)
    {
      // Unwraps the reflective wrapper so callers see the method's own exception:
      // ContextException, runtime exceptions and errors are rethrown as they are, other checked
      // ones are wrapped.
      Throwable cause = ex.getCause();
      if (cause instanceof ContextException)
      {
        throw (ContextException) cause;
      }
      if (cause instanceof RuntimeException)
      {
        throw (RuntimeException) cause;
      }
      if (cause instanceof Error)
      {
        throw (Error) cause;
      }
      throw new ContextException(cause != null ? cause.getMessage() : ex.getMessage(), cause != null ? cause : ex);
    }
    catch (IllegalAccessException ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }
  
  // Replication
  
  /**
   * The writable variables of a group (all groups when none is given) that the caller may read,
   * with their values and fields, ready to be marked for replication.
   */
  public DataTable callFgetCopyData(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // An empty parameter table means all groups.
    String group = parameters.getRecordCount() > 0 ? parameters.rec().getString("group") : null;
    
    DataTable res = new SimpleDataTable(def.getOutputFormat());
    
    for (VariableDefinition vd : getVariableDefinitions(caller, group))
    {
      // Only writable, readable, visible variables with a format are offered, since copy writes
      // values back field by field.
      if (!vd.isWritable() || vd.isHidden() || !vd.isReadable() || vd.getFormat() == null)
      {
        continue;
      }
      
      DataTable value = getVariable(vd.getName(), caller);
      
      DataTable fields = new SimpleDataTable(FIFT_REPLICATE_FIELDS);
      for (int i = 0; i < vd.getFormat().getFieldCount(); i++)
      {
        String fieldName = vd.getFormat().getFieldName(i);
        String fieldDescription = vd.getFormat().getField(i).getDescription();
        // A field without a description shows its name instead.
        fields.addRecord(fieldName, fieldDescription != null ? fieldDescription : fieldName, true);
      }
      
      DataRecord rec = res.addRecord();
      rec.setValue("name", vd.getName());
      rec.setValue("description", vd.toString());
      // Every variable starts unmarked, so callFcopy skips it unless the caller sets replicate to
      // true.
      rec.setValue("replicate", false);
      rec.setValue("fields", fields);
      rec.setValue("value", value);
    }
    
    return res;
  }
  
  /**
   * Applies the records marked for replication to the variables of this context. When a record
   * lists fields, only the fields marked there are copied.
   */
  public DataTable callFcopy(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataTable res = new SimpleDataTable(def.getOutputFormat());
    
    for (DataRecord rec : parameters)
    {
      // Only an explicit TRUE counts; null or false skip the record without adding a result row.
      if (!Boolean.TRUE.equals(rec.getValue("replicate")))
      {
        continue;
      }
      
      String variable = rec.getString("name");
      String error = null;
      
      try
      {
        replicateVariable(variable, rec.getDataTable("fields"), rec.getDataTable("value"), caller);
      }
      catch (Exception ex)
      {
        // A failing variable is caught and reported in its result row, so it does not stop the
        // others.
        error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        Log.CONTEXT_VARIABLES.debug("Error replicating variable '" + variable + "' to context '" + getPath() + "'", ex);
      }
      
      // Values follow REPLICATE_OUTPUT_FORMAT: context path, variable, success flag and error
      // text, empty on success.
      res.addRecord(getPath(), variable, error == null, error != null ? error : "");
    }
    
    return res;
  }
  
  public DataTable callFcopyToChildren(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    // Only the children the caller may see receive the copy.
    return copyTo(def, caller, request, parameters, getChildren(caller));
  }
  
  /**
   * Runs "copy" on each of the contexts and gathers their results.
   */
  protected DataTable copyTo(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters, List<C> targets) throws ContextException
  {
    DataTable res = new SimpleDataTable(def.getOutputFormat());
    
    for (C target : targets)
    {
      try
      {
        // Each target runs its own copy function, with its own permission and format checks.
        DataTable result = target.callFunction(F_COPY, caller, request, parameters);
        if (result != null)
        {
          for (DataRecord rec : result)
          {
            res.addRecord(rec);
          }
        }
      }
      catch (ContextException ex)
      {
        // A target that fails as a whole gets one row with no variable name and the error message.
        res.addRecord(target.getPath(), null, false, ex.getMessage());
      }
    }
    
    return res;
  }
  
  private void replicateVariable(String variable, DataTable fields, DataTable source, CallerController caller) throws ContextException
  {
    if (source == null)
    {
      throw new ContextException(Cres.get().getString("conNoValue") + variable);
    }
    
    VariableDefinition vd = getVariableDefinition(variable);
    if (vd == null)
    {
      throw new ContextException(Cres.get().getString("conVarNotAvail") + variable);
    }
    
    // selected stays null when no fields table is given, which copies every field; a fields table
    // with nothing marked copies no field.
    List<String> selected = null;
    if (fields != null)
    {
      selected = new ArrayList<String>();
      for (DataRecord field : fields)
      {
        if (Boolean.TRUE.equals(field.getValue("replicate")))
        {
          selected.add(field.getString("name"));
        }
      }
    }
    
    // The target is a clone, so nothing changes until setVariable below accepts the whole table.
    DataTable target = getVariableClone(variable, caller);
    
    for (int i = 0; i < source.getRecordCount(); i++)
    {
      DataRecord from = source.getRecord(i);
      // Source records overwrite target records by position; extra source records are appended.
      DataRecord to = i < target.getRecordCount() ? target.getRecord(i) : target.addRecord();
      
      for (int f = 0; f < target.getFormat().getFieldCount(); f++)
      {
        String field = target.getFormat().getFieldName(f);
        // A field is copied only if it is selected, present in the source record and not marked as
        // not replicated in the target format.
        if ((selected == null || selected.contains(field)) && from.getFormat().hasField(field) && !target.getFormat().getField(f).isNotReplicated())
        {
          to.setValue(field, from.getValue(field));
        }
      }
    }
    
    // Surplus target records are trimmed from the end, but never below the format's minimum.
    // Example: a target of 5 records, a source of 2 and a minimum of 3 leave 3.
    while (target.getRecordCount() > source.getRecordCount() && target.getRecordCount() > target.getFormat().getMinRecords())
    {
      target.removeRecord(target.getRecordCount() - 1);
    }
    
    // Written back through setVariable, so the caller's write permission and the variable's format
    // are checked.
    setVariable(variable, caller, target);
  }
  
  // Events
  
  public boolean addEventListener(String name, ContextEventListener listener)
  {
    return addEventListener(name, listener, false);
  }
  
  public boolean addEventListener(String name, ContextEventListener listener, boolean weak)
  {
    EventData data = getEventData(name);
    
    if (data == null)
    {
      // Unlike removeEventListener, adding to an unknown event throws.
      throw new ContextRuntimeException(Cres.get().getString("conEvtNotAvail") + name);
    }
    
    return data.addListener(listener, weak);
  }
  
  public boolean removeEventListener(String name, ContextEventListener listener)
  {
    EventData data = getEventData(name);
    // An unknown event gives false instead of throwing.
    return data != null && data.removeListener(listener);
  }
  
  public List<Event> getEventHistory(String name)
  {
    EventData data = getEventData(name);
    
    if (data == null)
    {
      throw new ContextRuntimeException(Cres.get().getString("conEvtNotAvail") + name);
    }
    
    return data.getHistory();
  }
  
  public Event fireEvent(String name, DataTable data, int level, Long id, Date creationtime, Integer listener, CallerController caller, FireEventRequestController request)
  {
    EventDefinition ed = getEventDefinition(name);
    
    if (ed == null)
    {
      throw new ContextRuntimeException(Cres.get().getString("conEvtNotAvail") + name);
    }
    
    // Every name-based overload ends in the EventDefinition overload, which applies the fire
    // permissions and the format check.
    return fireEvent(ed, data, level, id, creationtime, listener, caller, request, null);
  }
  
  public Event fireEvent(String name, DataTable data, int level, Long id, Integer listener, CallerController caller, FireEventRequestController request)
  {
    return fireEvent(name, data, level, id, null, listener, caller, request);
  }
  
  public Event fireEvent(String name, DataTable data)
  {
    EventDefinition ed = getEventDefinition(name);
    
    if (ed == null)
    {
      throw new ContextRuntimeException(Cres.get().getString("conEvtNotAvail") + name);
    }
    
    // Uses the level the definition gives by default.
    return fireEvent(name, ed.getLevel(), data);
  }
  
  public Event fireEvent(String name, int level, DataTable data)
  {
    return fireEvent(name, data, level, null, null, null, null, null);
  }
  
  public Event fireEvent(String name, int level, CallerController caller, DataTable data)
  {
    return fireEvent(name, data, level, null, null, null, caller, null);
  }
  
  /**
   * Fires the event with the given permissions instead of the context's own.
   */
  public Event fireEvent(String name, int level, CallerController caller, FireEventRequestController request, Permissions permissions, DataTable data)
  {
    EventDefinition ed = getEventDefinition(name);
    
    if (ed == null)
    {
      throw new ContextRuntimeException(Cres.get().getString("conEvtNotAvail") + name);
    }
    
    return fireEvent(ed, data, level, null, null, null, caller, request, permissions);
  }
  
  public Event fireEvent(String name, int level, Object... data)
  {
    EventDefinition ed = getEventDefinition(name);
    
    if (ed == null)
    {
      throw new ContextRuntimeException(Cres.get().getString("conEvtNotAvail") + name);
    }
    
    return fireEvent(name, level, createEventData(ed, data));
  }
  
  public Event fireEvent(String name, CallerController caller, Object... data)
  {
    EventDefinition ed = getEventDefinition(name);
    
    if (ed == null)
    {
      throw new ContextRuntimeException(Cres.get().getString("conEvtNotAvail") + name);
    }
    
    return fireEvent(name, createEventData(ed, data), ed.getLevel(), null, null, null, caller, null);
  }
  
  public Event fireEvent(String name, Object... data)
  {
    EventDefinition ed = getEventDefinition(name);
    
    if (ed == null)
    {
      throw new ContextRuntimeException(Cres.get().getString("conEvtNotAvail") + name);
    }
    
    return fireEvent(name, ed.getLevel(), createEventData(ed, data));
  }
  
  private static DataTable createEventData(EventDefinition ed, Object[] data)
  {
    TableFormat format = ed.getFormat() != null ? ed.getFormat() : TableFormat.EMPTY_FORMAT;
    
    if (data == null || data.length == 0)
    {
      // With no values, the event gets a fresh table of its format, or of the empty format when it
      // has none.
      return new SimpleDataTable(format, true);
    }
    
    return new SimpleDataTable(format, data);
  }
  
  protected Event fireEvent(EventDefinition ed, DataTable data, int level, Long id, Date creationtime, Integer listener, CallerController caller, FireEventRequestController request, Permissions permissions)
  {
    return fireEvent(ed, data, level, id, creationtime, listener, caller, request, permissions, null);
  }
  
  /**
   * Only fireChangeEvent passes its own expiration period; every other path passes null and uses
   * the definition's.
   */
  private Event fireEvent(EventDefinition ed, DataTable data, int level, Long id, Date creationtime, Integer listener, CallerController caller, FireEventRequestController request, Permissions permissions, Long expirationPeriod)
  {
    // Fire permissions are checked only when the definition sets them, and a refusal throws
    // unchecked, unlike the entity checks above.
    if (ed.getFirePermissions() != null && !checkPermissions(ed.getFirePermissions(), caller, this, ed))
    {
      throw new ContextRuntimeException(MessageFormat.format(Cres.get().getString("conAccessDenied"), getPath() + ":" + ed.getName(), caller));
    }
    
    DataTable eventData = data;
    
    if (eventData == null)
    {
      // Null data becomes a table of the event format, or a table without format when the event
      // has none.
      eventData = ed.getFormat() != null ? new SimpleDataTable(ed.getFormat(), true) : new SimpleDataTable();
    }
    
    String message = checkFormat(ed.getFormat(), eventData);
    if (message != null)
    {
      throw new ContextRuntimeException(MessageFormat.format(Cres.get().getString("conIllegalEventFormat"), ed.toString(), toString()) + message);
    }
    
    // every fired event gets an id: it is the key of the event in storage and in acknowledgements
    Event event = new Event(getPath(), ed, level, eventData, id != null ? id : EventUtils.generateEventId(), creationtime != null ? creationtime : new Date(), permissions);
    event.setListener(listener);
    
    // Example: an expiration period of 3600000 ms sets the expiration one hour after now, counted
    // from the firing even when creationtime lies in the past; 0 or less sets none.
    long expiration = expirationPeriod != null ? expirationPeriod : ed.getExpirationPeriod();
    if (expiration > 0)
    {
      event.setExpirationtime(new Date(System.currentTimeMillis() + expiration));
    }
    
    return fireEvent(ed, event, listener, caller, request);
  }
  
  /**
   * Processes and stores the event, keeps it among the recent ones and hands it to the
   * listeners. Returns null when a processing rule dropped it.
   */
  protected Event fireEvent(EventDefinition ed, Event event, Integer listener, CallerController caller, FireEventRequestController request)
  {
    EventData data = getEventData(ed.getName());
    
    if (data == null)
    {
      throw new ContextRuntimeException(Cres.get().getString("conEvtNotAvail") + ed.getName());
    }
    
    EventProcessingRule rule = getEventProcessingRule(event);
    
    // A rule that rejects the event stops everything after it: no bindings, storage, counting or
    // delivery.
    if (rule != null && !rule.process(event))
    {
      return null;
    }
    
    try
    {
      // Bindings run before storage, so postEvent stores the event as the bindings leave it.
      processBindings(event);
      postEvent(event, ed, caller, request);
    }
    catch (ContextException ex)
    {
      // A storage failure aborts the firing unchecked, before counting and before any listener is
      // called.
      throw new ContextRuntimeException(ex.getMessage(), ex);
    }
    
    TOTAL_EVENTS.incrementAndGet();
    // Registered with EventData before any listener is called.
    data.registerFiredEvent(event);
    
    deliverEvent(data, event, false);
    
    return event;
  }
  
  /**
   * The rule that filters or throttles events like this one, if any.
   */
  protected EventProcessingRule getEventProcessingRule(Event event)
  {
    // Null means no rule, so every event passes.
    return null;
  }
  
  /**
   * Applies the bindings of the event data's format before the event is stored.
   */
  protected void processBindings(Event event)
  {
  }
  
  /**
   * Stores a fired event; contexts with storage override it.
   */
  protected void postEvent(Event event, EventDefinition ed, CallerController caller, FireEventRequestController request) throws ContextException
  {
  }
  
  /**
   * Stores a changed event again.
   */
  protected void updateEvent(Event event, EventDefinition ed, CallerController caller, FireEventRequestController request) throws ContextException
  {
  }
  
  /**
   * Delivers the event to the listeners of one phase: the ones called in the firing thread, or
   * (when async is true) the ones called from the manager's event queue. Listeners of the second
   * kind are queued at the manager when the synchronous phase runs.
   */
  void deliverEvent(EventData data, Event event, boolean async)
  {
    EventDefinition ed = data.getDefinition();
    boolean queueNeeded = false;
    
    for (ContextEventListener listener : data.getListeners())
    {
      // A definition set to concurrent makes every listener asynchronous; with the default
      // concurrency each listener chooses through isAsync(); any other setting keeps all of them
      // synchronous.
      boolean listenerAsync = ed.getConcurrency() == EventDefinition.CONCURRENCY_CONCURRENT || (ed.getConcurrency() == EventDefinition.CONCURRENCY_DEFAULT && listener.isAsync());
      
      if (listenerAsync != async)
      {
        // A skipped listener only marks a queue pass as needed, and only when it is an
        // asynchronous one skipped during the synchronous phase.
        queueNeeded |= listenerAsync;
        continue;
      }
      
      deliverEvent(data, event, listener);
    }
    
    if (queueNeeded)
    {
      if (contextManager != null)
      {
        // With a manager, the second phase is left to its queue, which gets the EventData and the
        // event together.
        contextManager.queue(data, event);
      }
      else
      {
        // Without a manager, the asynchronous listeners are called right away in this thread.
        deliverEvent(data, event, true);
      }
    }
  }
  
  private void deliverEvent(EventData data, Event event, ContextEventListener listener)
  {
    EventDefinition ed = data.getDefinition();
    // Every offer is counted, including ones the listener declines or is not allowed to get.
    data.registerHandleOffer();
    try
    {
      // The listener's own filter runs before any permission check.
      if (!listener.shouldHandle(event))
      {
        return;
      }
      
      CallerController listenerCaller = listener.getCallerController();
      
      // Each listener is checked with its own caller against the event's permissions, and again
      // against the permissions the event carries, if any.
      if (!checkPermissions(getPermissions(ed), listenerCaller, this, ed))
      {
        return;
      }
      
      if (event.getPermissions() != null && !checkPermissions(event.getPermissions(), listenerCaller, this, null))
      {
        return;
      }
      
      data.registerHandleExecution();
      listener.handle(event);
    }
    catch (Throwable ex)
    {
      Log.CONTEXT_EVENTS.warn("Error handling event '" + ed.getName() + "' of context '" + getPath() + "' by listener " + listener + ": " + ex.getMessage(), ex);
    }
  }
  
  public boolean isFireUpdateEvents()
  {
    return fireUpdateEvents;
  }
  
  protected void setFireUpdateEvents(boolean fireUpdateEvents)
  {
    this.fireUpdateEvents = fireUpdateEvents;
  }
  
  // Object
  
  /**
   * Orders contexts by index, higher first, then by description or name, ignoring case.
   */
  public int compareTo(Context other)
  {
    Integer i1 = getIndex() != null ? getIndex() : 0;
    // A context of another implementation counts as index 0.
    Integer i2 = other instanceof AbstractContext && ((AbstractContext) other).getIndex() != null ? ((AbstractContext) other).getIndex() : 0;
    int res = i2.compareTo(i1);
    if (res != 0)
    {
      return res;
    }
    
    // String.valueOf turns a null name into the text null instead of failing.
    String s1 = getDescription() != null ? getDescription() : String.valueOf(getName());
    String s2 = other.getDescription() != null ? other.getDescription() : String.valueOf(other.getName());
    res = s1.compareToIgnoreCase(s2);
    
    // Ties on description fall back to a case-sensitive name comparison, so two different names
    // never compare equal. Example: descriptions Pump and pump tie, then the names p1 and p2
    // decide.
    return res != 0 ? res : String.valueOf(getName()).compareTo(String.valueOf(other.getName()));
  }
  
  public String toDetailedString()
  {
    return getDescription() != null ? getDescription() + " (" + getPath() + ")" : getPath();
  }
  
  @Override
  public String toString()
  {
    return getDescription() != null ? getDescription() : getPath();
  }
}
