/*
 * Implements the server-side base for contexts in the tree. Setup registers a fixed set of
 * variables, functions, events and actions, and reports later additions or removals to the root as
 * contextEntityAdded or contextEntityRemoved events. Variable values live in variableCache, backed
 * by the property DAO. Events go to the event DAO and to any configured custom writers. Per-caller
 * format caching shortens encoded formats, and an ordered set of visible child paths is kept.
 * Several tasks are handed to a ServerContextDelegate: group membership, alerts and hiding. A
 * child stays in creation mode, which pre-seeds its cache and forces dedicated event storage,
 * until its parent's addChild clears the flag.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionExecutionMode;
import com.renretec.aggregate.common.action.ActionIdentifier;
import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.action.BasicActionDefinition;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.ProtocolHandler;
import com.renretec.aggregate.common.action.ResourceMask;
import com.renretec.aggregate.common.action.ServerActionContext;
import com.renretec.aggregate.common.action.ServerActionHelper;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.action.TreeMask;
import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextSecurityException;
import com.renretec.aggregate.common.context.ContextStatus;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityDefinition;
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.context.WatchDog;
import com.renretec.aggregate.common.context.WatchDogReference;
import com.renretec.aggregate.common.dao.DaoException;
import com.renretec.aggregate.common.dao.DaoFactory;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.PersistentEvent;
import com.renretec.aggregate.common.data.User;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableUtils;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.ClassicEncodingSettings;
import com.renretec.aggregate.common.datatable.field.DataTableFieldFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.event.EventProcessingRule;
import com.renretec.aggregate.common.event.EventWriter;
import com.renretec.aggregate.common.event.FireEventRequestController;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.security.DefaultPermissionChecker;
import com.renretec.aggregate.common.security.LevelInfo;
import com.renretec.aggregate.common.security.Permission;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.GroupContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextConstants;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.server.ServerRuntimeConfig;
import com.renretec.aggregate.common.util.Holder;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.action.common.EditPropertiesAction;
import com.renretec.linkserver.action.common.MonitorRelatedEventsAction;
import com.renretec.linkserver.action.common.ReplicateAction;
import com.renretec.linkserver.action.common.ShowHelpAction;
import com.renretec.linkserver.plugin.ServerPluginDirector;
import com.renretec.linkserver.statistics.ChannelData;
import com.renretec.linkserver.statistics.ChannelProperties;
import com.renretec.linkserver.statistics.ContextStatistics;
import com.renretec.linkserver.statistics.Statistics;
import com.renretec.linkserver.user.UserContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.Reference;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * Joins the AbstractContext engine to the server's DAO, security, statistics and action services.
 * It also listens to its own action definitions so that changes to them can be republished as
 * actionStateChanged events.
 */
public class BaseServerContext<C extends ServerContext, M extends ServerContextManager> extends AbstractContext<C, M> implements ServerContext<C, M>, ServerContextConstants, PropertyChangeListener
{

  /**
   * Key of the persistence binding added by getChangeEventDefinition, so that change events are
   * stored with the changed variable's name in a string column.
   */
  public static final String KEY_CHANGE_VARIABLE = "variable";

  /**
   * One string column holding a full context path; getVvisibleChildren emits one row per visible
   * child.
   */
  private static final TableFormat VFT_VISIBLE_CHILDREN = new TableFormat();
  private static final TableFormat VFT_VISIBLE_INFO;
  public static final TableFormat VFT_ACTIVE_ALERTS;
  public static final TableFormat VFT_GROUP_MEMBERSHIP;
  private static final TableFormat FIFT_INIT_ACTION;
  private static final TableFormat FOFT_INIT_ACTION;
  private static final TableFormat FIFT_STEP_ACTION;
  private static final TableFormat FOFT_STEP_ACTION;
  public static final TableFormat FIFT_RAW_STATISTICS_SPECIFIC;
  private static final TableFormat FOFT_RAW_STATISTICS_SPECIFIC;
  private static TableFormat EFT_VISIBLE_CHILD_ADDED, EFT_VISIBLE_CHILD_REMOVED;
  private static final TableFormat FIFT_REORDER;
  private static final TableFormat VFT_CONTEXT_STATUS;
  private static final TableFormat EFT_CONTEXT_STATUS_CHANGED;
  private static final VariableDefinition VD_VISIBLE_CHILDREN;
  private static final VariableDefinition VD_VISIBLE_INFO;
  private static final VariableDefinition VD_GROUP_MEMBERSHIP;
  private static final VariableDefinition VD_ACTIVE_ALERTS;
  private static final VariableDefinition VD_PERMS;
  private static final FunctionDefinition FD_INIT_ACTION;
  private static final FunctionDefinition FD_STEP_ACTION;
  private static final FunctionDefinition FD_RAW_STATISTICS_SPECIFIC;
  private static final EventDefinition ED_VISIBLE_INFO_CHANGED;
  private static final EventDefinition ED_VISIBLE_CHILD_ADDED;
  private static final EventDefinition ED_VISIBLE_CHILD_REMOVED;
  private static final String ICON_STATUS_SEPARATOR = "_";

  /**
   * Builds every shared table format and definition once per class load; all instances add these
   * same definition objects in setupMyself.
   */
  static
  {
    VFT_VISIBLE_CHILDREN.addField("<path><S>");

    // The field order here must match the order of the add calls in getVvisibleInfo, which fills
    // the record positionally.
    VFT_VISIBLE_INFO = new TableFormat(1, 1);
    VFT_VISIBLE_INFO.addField("<dynamic><B>");
    VFT_VISIBLE_INFO.addField("<childrenReorderable><B>");
    VFT_VISIBLE_INFO.addField("<expanded><B>");
    VFT_VISIBLE_INFO.addField("<owner><S><F=N>");
    VFT_VISIBLE_INFO.addField("<memberCount><I><F=N>");

    VFT_ACTIVE_ALERTS = new TableFormat();
    // Location selector used by alert rows: 0 is shown with the "local" label and 1 with the
    // "remote" label.
    FieldFormat ff = FieldFormat.create("<location><I><H=" + Cres.get().getString("locationHelp") + "><D=" + Cres.get().getString("location") + ">");
    ff.addSelectionValue(0, Cres.get().getString("local"));
    ff.addSelectionValue(1, Cres.get().getString("remote"));
    VFT_ACTIVE_ALERTS.addField(ff);
    VFT_ACTIVE_ALERTS.addField(FieldFormat.create("<event><L><F=H><D=" + Cres.get().getString("event") + ">"));
    VFT_ACTIVE_ALERTS.addField(FieldFormat.create("<alert><S><H=" + Cres.get().getString("alertHelp") + "><D=" + Cres.get().getString("alert") + "><E=" + "context" + ">"));
    ff = FieldFormat.create("<type><I><A=0><H=" + Cres.get().getString("typeHelp") + "><D=" + Cres.get().getString("type") + ">");
    ff.addSelectionValue(0, Lsres.get().getString("alTypePending"));
    ff.addSelectionValue(1, Lsres.get().getString("alTypeActive"));
    VFT_ACTIVE_ALERTS.addField(ff);
    VFT_ACTIVE_ALERTS.addField(FieldFormat.create("<time><D><H=" + Cres.get().getString("timeHelp") + "><D=" + Cres.get().getString("time") + ">"));
    VFT_ACTIVE_ALERTS.addField(FieldFormat.create("<level><I><H=" + Cres.get().getString("levelHelp") + "><D=" + Cres.get().getString("level") + "><E=" + "eventLevel" + ">"));
    VFT_ACTIVE_ALERTS.addField(FieldFormat.create("<message><S><F=N><H=" + Cres.get().getString("messageHelp") + "><D=" + Cres.get().getString("message") + ">"));
    VFT_ACTIVE_ALERTS.addField(FieldFormat.create("<trigger><S><F=N><H=" + Cres.get().getString("triggerHelp") + "><D=" + Cres.get().getString("trigger") + ">"));
    VFT_ACTIVE_ALERTS.addField(FieldFormat.create("<cause><S><H=" + Cres.get().getString("causeHelp") + "><D=" + Cres.get().getString("cause") + "><E=" + "textarea" + "><O=40>"));
    VFT_ACTIVE_ALERTS.addField(FieldFormat.create("<data><T><F=N><H=" + Cres.get().getString("dataHelp") + "><D=" + Cres.get().getString("data") + "><O=" + DataTableFieldFormat.encodeEditorOptions(false) + ">"));

    VFT_GROUP_MEMBERSHIP = new TableFormat();
    // Same location selector as for alerts, rebuilt as its own FieldFormat instance for the group
    // membership table.
    FieldFormat ff1 = FieldFormat.create("<location><I><H=" + Cres.get().getString("locationHelp") + "><D=" + Cres.get().getString("location") + ">");
    ff1.addSelectionValue(0, Cres.get().getString("local"));
    ff1.addSelectionValue(1, Cres.get().getString("remote"));
    VFT_GROUP_MEMBERSHIP.addField(ff1);
    VFT_GROUP_MEMBERSHIP.addField("<group><S><H=" + Cres.get().getString("groupHelp") + "><D=" + Cres.get().getString("group") + "><E=" + "context" + ">");

    // Input of the initAction function; callFinitAction reads these four fields and turns
    // executionMode into an ActionExecutionMode.
    FIFT_INIT_ACTION = new TableFormat(1, 1);
    FIFT_INIT_ACTION.addField("<actionName><S><F=N>");
    FIFT_INIT_ACTION.addField("<initialParameters><T><F=N>");
    FIFT_INIT_ACTION.addField("<inputData><T><F=N>");
    FIFT_INIT_ACTION.addField("<executionMode><I>");
    FOFT_INIT_ACTION = new TableFormat(1, 1, "<actionId><S>");
    // Input of the stepAction function: the action id returned by initAction, plus the client's
    // response table that is passed to the action manager.
    FIFT_STEP_ACTION = new TableFormat(1, 1);
    FIFT_STEP_ACTION.addField("<actionId><S>");
    FIFT_STEP_ACTION.addField("<actionResponse><T>");
    FOFT_STEP_ACTION = new TableFormat(1, 1, "<actionCommand><T>");

    // Parameters read by callFrawStatisticsSpecific and forwarded to getStatistics; the output
    // format holds one date/value row per statistics point.
    FIFT_RAW_STATISTICS_SPECIFIC = new TableFormat(1, 1);
    FIFT_RAW_STATISTICS_SPECIFIC.addField("<channel><S>");
    FIFT_RAW_STATISTICS_SPECIFIC.addField("<key><S>");
    FIFT_RAW_STATISTICS_SPECIFIC.addField("<fromDate><D><F=N>");
    FIFT_RAW_STATISTICS_SPECIFIC.addField("<toDate><D><F=N>");
    FIFT_RAW_STATISTICS_SPECIFIC.addField("<grouping><I>");
    FIFT_RAW_STATISTICS_SPECIFIC.addField("<aggregation><I>");
    FIFT_RAW_STATISTICS_SPECIFIC.addField("<channelType><I>");
    FOFT_RAW_STATISTICS_SPECIFIC = new TableFormat();
    FOFT_RAW_STATISTICS_SPECIFIC.addField("<date><D>");
    FOFT_RAW_STATISTICS_SPECIFIC.addField("<value><F>");

    EFT_VISIBLE_CHILD_ADDED = new TableFormat(1, 1);
    EFT_VISIBLE_CHILD_ADDED.addField("<path><S>");
    EFT_VISIBLE_CHILD_REMOVED = new TableFormat(1, 1);
    EFT_VISIBLE_CHILD_REMOVED.addField("<path><S>");

    // Input of the "reorder" function, which exists only while children are reorderable (see
    // setChildrenReorderable) and is handled by callFreorder.
    FIFT_REORDER = new TableFormat(1, 1);
    FIFT_REORDER.addField("<child><S>");
    FIFT_REORDER.addField("<index><I>");

    // Shared by getVcontextStatus and by the synthetic "updated" event in fireStatusChanged, so
    // both report the status in the same shape.
    VFT_CONTEXT_STATUS = new TableFormat(1, 1);
    VFT_CONTEXT_STATUS.addField("<status><I><F=N><D=" + Cres.get().getString("status") + ">");
    VFT_CONTEXT_STATUS.addField("<comment><S><F=N><D=" + Cres.get().getString("comment") + ">");

    // Same status and comment fields as the variable, plus the previous status, so listeners can
    // see the transition.
    EFT_CONTEXT_STATUS_CHANGED = new TableFormat(1, 1);
    EFT_CONTEXT_STATUS_CHANGED.addField("<status><I><D=" + Cres.get().getString("status") + ">");
    EFT_CONTEXT_STATUS_CHANGED.addField("<comment><S><F=N><D=" + Cres.get().getString("comment") + ">");
    EFT_CONTEXT_STATUS_CHANGED.addField("<oldStatus><I><F=H>");

    // Readable with null permissions, so any caller may read the list; getVisibleChildren then
    // filters each entry by permission.
    VD_VISIBLE_CHILDREN = new VariableDefinition("visibleChildren", VFT_VISIBLE_CHILDREN, true, false);
    VD_VISIBLE_CHILDREN.setReadPermissions(DefaultPermissionChecker.getNullPermissions());

    // Not persistent: getVvisibleInfo rebuilds the value from in-memory flags on every read.
    VD_VISIBLE_INFO = new VariableDefinition("visibleInfo", VFT_VISIBLE_INFO, true, false);
    VD_VISIBLE_INFO.setReadPermissions(DefaultPermissionChecker.getNullPermissions());
    VD_VISIBLE_INFO.setPersistent(false);

    // Only added for non-root contexts (see setupMyself); its value comes from the delegate.
    VD_GROUP_MEMBERSHIP = new VariableDefinition("groupMembership", VFT_GROUP_MEMBERSHIP, true, false, Lsres.get().getString("ecGroupMembership"), "status");
    VD_GROUP_MEMBERSHIP.setIconId("st_group");
    VD_GROUP_MEMBERSHIP.setHelpId("ls_internals_variables_group_membership");
    VD_GROUP_MEMBERSHIP.setHelp(Lsres.get().getString("ecHelpGroupMembership"));

    VD_ACTIVE_ALERTS = new VariableDefinition("activeAlerts", VFT_ACTIVE_ALERTS, true, false, Lsres.get().getString("sqlActiveAlerts"), "status");
    VD_ACTIVE_ALERTS.setIconId("st_alert");
    VD_ACTIVE_ALERTS.setHelpId("ls_internals_variables_active_alerts");
    VD_ACTIVE_ALERTS.setHelp(Lsres.get().getString("sqlHelpActiveAlerts"));

    // Declared without a format because getVperms builds one per call from the current user list;
    // both reading and writing require admin permissions.
    VD_PERMS = new VariableDefinition("perms", null, true, true, Lsres.get().getString("conContextPermissions"));
    VD_PERMS.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
    VD_PERMS.setWritePermissions(ServerPermissionChecker.getAdminPermissions());
    VD_PERMS.setHelpId("ls_actions_editperms");
    VD_PERMS.setHelp(Lsres.get().getString("conHelpContextPermissions"));

    // Marked concurrent so that several action sessions can be started and stepped in parallel.
    FD_INIT_ACTION = new FunctionDefinition("initAction", FIFT_INIT_ACTION, FOFT_INIT_ACTION);
    FD_INIT_ACTION.setConcurrent(true);

    FD_STEP_ACTION = new FunctionDefinition("stepAction", FIFT_STEP_ACTION, FOFT_STEP_ACTION);
    FD_STEP_ACTION.setConcurrent(true);

    FD_RAW_STATISTICS_SPECIFIC = new FunctionDefinition("rawStatisticsSpecific", FIFT_RAW_STATISTICS_SPECIFIC, FOFT_RAW_STATISTICS_SPECIFIC);

    // Carries no data; it only tells clients to re-read visibleInfo, and the setters for icon,
    // dynamic, expanded and reorderable fire it.
    ED_VISIBLE_INFO_CHANGED = new EventDefinition("visibleInfoChanged", TableFormat.EMPTY_FORMAT);
    ED_VISIBLE_INFO_CHANGED.setPermissions(DefaultPermissionChecker.getNullPermissions());
    ED_VISIBLE_CHILD_ADDED = new EventDefinition("visibleChildAdded", EFT_VISIBLE_CHILD_ADDED);
    ED_VISIBLE_CHILD_ADDED.setPermissions(DefaultPermissionChecker.getNullPermissions());
    ED_VISIBLE_CHILD_REMOVED = new EventDefinition("visibleChildRemoved", EFT_VISIBLE_CHILD_REMOVED);
    ED_VISIBLE_CHILD_REMOVED.setPermissions(DefaultPermissionChecker.getNullPermissions());
  }

  /**
   * Keeps group membership, active alerts and hidden-state logic; it is bound to this instance at
   * construction.
   */
  private final ServerContextDelegate delegate;
  /**
   * Permissions handed to the constructor, held until setupPermissions applies them.
   */
  private Permissions tempPermissions;
  /**
   * While true, addVariableDefinition seeds the cache with NO_TABLE and addEventDefinition always
   * creates dedicated event storage. A parent's addChild resets it to false.
   */
  private boolean creationInProgress;
  /**
   * Maps a variable name to a holder of its last value. A holder of NO_TABLE means "known to have
   * no stored value". A ReferencedHolder may return null once its referent is cleared, and the
   * getter then reloads.
   */
  private final Map<String, Holder<DataTable>> variableCache = new ConcurrentHashMap<>();
  /**
   * Sentinel compared by identity, never by equality; it is made immutable in the second static
   * block.
   */
  private static final DataTable NO_TABLE;
  /**
   * Static, so setVperms calls on every context run one at a time while they rewrite users'
   * permission tables.
   */
  private static final ReentrantLock PERMISSION_LOCK;

  /**
   * Explicitly listed child paths, ordered by contextComparator. The set is replaced wholesale by
   * updateVisibleChildrenPath, which is why the field is not final.
   */
  private Set<String> visibleChildren = Collections.synchronizedSet(new TreeSet<>(contextComparator()));
  private boolean visibleChildrenAutoManagement;

  /**
   * These three flags are only reported through visibleInfo; their setters fire visibleInfoChanged
   * when a value actually changes.
   */
  private boolean dynamic;
  private boolean childrenReorderable;
  private boolean expanded;

  /**
   * Stays null until enableContextStatistics runs; every statistics method checks for null first.
   */
  private ContextStatistics contextStatistics;

  // A lock object for the duration of format encoding/decoding - to make sure
  // that the format cache information stays consistent
  private final ReentrantLock formatEncodingLock = new ReentrantLock();

  /**
   * Creates the delegate immediately, so delegate-backed methods work even before setup.
   */
  public BaseServerContext(String name)
  {
    super(name);

    delegate = new ServerContextDelegate(this);
  }

  /**
   * Permissions are only stored here; they take effect when setupPermissions is called.
   */
  public BaseServerContext(String name, Permissions permissions)
  {
    this(name);

    tempPermissions = permissions;
  }

  /**
   * Falls back to observer permissions when none were given to the constructor; viewing children
   * is always allowed with null permissions.
   */
  public void setupPermissions()
  {
    setPermissions(tempPermissions != null ? tempPermissions : ServerPermissionChecker.getObserverPermissions());
    setChildrenViewPermissions(DefaultPermissionChecker.getNullPermissions());
  }

  @Override
  public void setupMyself() throws ContextException
  {
    Server.setStartupSubStatus(getPath());

    super.setupMyself();
    Server.getSecurityDirector().registerContext(this);
    setGroup("default");
    setPermissionChecker(Server.getPermissionChecker());

    addVariableDefinition(VD_VISIBLE_CHILDREN);
    addVariableDefinition(VD_VISIBLE_INFO);
    addVariableDefinition(VD_PERMS);
    if (!"".equals(getPath()))
    {
      addVariableDefinition(VD_GROUP_MEMBERSHIP);
      addVariableDefinition(VD_ACTIVE_ALERTS);
    }

    addFunctionDefinition(FD_INIT_ACTION);
    addFunctionDefinition(FD_STEP_ACTION);
    addFunctionDefinition(FD_RAW_STATISTICS_SPECIFIC);

    addEventDefinition(ED_VISIBLE_INFO_CHANGED);
    addEventDefinition(ED_VISIBLE_CHILD_ADDED);
    addEventDefinition(ED_VISIBLE_CHILD_REMOVED);

    // Edits only the "perms" variable and needs admin permissions, matching VD_PERMS.
    EditPropertiesAction editPerms = new EditPropertiesAction("perms", Lsres.get().getString("conContextPermissions"), Lsres.get().getString("conEditContextPermissions"), this, Collections.singletonList("perms"));
    editPerms.setIconId("cm_permissions");
    editPerms.setPermissions(ServerPermissionChecker.getAdminPermissions());
    editPerms.setIndex(-300);
    addActionDefinition(editPerms);

    // Opens the "custom" variable group read-only for observers, as a dynamic dockable window
    // rather than a single shared one.
    EditPropertiesAction ac = new EditPropertiesAction("editCustomProperties", Lsres.get().getString("cdataCustomProperties"), Lsres.get().getString("cdataEditCustomProperties"), this, "custom");
    ac.setIconId("cm_custom_properties");
    ac.setIndex(-300);
    ac.setPermissions(ServerPermissionChecker.getObserverPermissions());
    ac.setReadOnly(true);
    ac.setSingleWindowMode(false);
    ac.setDynamic(true);
    ac.setUseDockableFrame(true);
    addActionDefinition(ac);

    addActionDefinition(new MonitorRelatedEventsAction());
  }

  @Override
  public void addVariableDefinition(VariableDefinition def)
  {
    super.addVariableDefinition(def);
    if (creationInProgress)
    {
      variableCache.put(def.getName(), new Holder<DataTable>(NO_TABLE));
    }

    if (def.isLocalCachingEnabled() && def.getValueClass() != null)
    {
      // Only logs when both local caching and a value class are set; the caching itself is
      // arranged by createHolderFor.
      Log.CONTEXT_VARIABLES.debug("Two-level caching is enabled for variable '" + def.toDetailedString() + "' in context: " + toDetailedString());
    }

    if (isSetupComplete())
    {
      fireContextEntityAdded(def.getName(), 1);
    }
  }

  @Override
  public void addEventDefinition(EventDefinition def)
  {
    def.setQueueLength(Server.getConfig().getExtEventQueuesLength());

    super.addEventDefinition(def);

    try
    {
      if (def.getPersistenceOptions().isDedicatedTablePreferred())
      {
        DaoFactory daoFactory = getDaoFactory();
        if (daoFactory != null)
        {
          ServerRuntimeConfig rc = Server.getRuntimeConfig();
          boolean create = creationInProgress || rc.isCommandLineCreateDatabase() || rc.isFirstLaunch() ||
                  rc.isCommandLineUpdateDatabase() || rc.isUpgradeMode() || Server.isTesting();
          daoFactory.getEventDao().getStorageManager().prepareDedicatedStorage(this, def, create);
        }
        else
        {
          Log.DATABASE.warn("Skipping dedicated storage creation since DAO factory was not initialized");
        }
      }
    }
    catch (Exception ex)
    {
      Log.DATABASE.error("Error creating dedicated event tables for " + getPath() + ":" + def.getName(), ex);
    }

    if (isSetupComplete())
    {
      fireContextEntityAdded(def.getName(), 4);
    }
  }

  @Override
  public void addFunctionDefinition(FunctionDefinition def)
  {
    super.addFunctionDefinition(def);
    if (isSetupComplete())
    {
      fireContextEntityAdded(def.getName(), 2);
    }
  }

  @Override
  public void removeActionDefinition(String name)
  {
    super.removeActionDefinition(name);
    fireContextEntityRemoved(name, 8);
  }

  @Override
  public void removeVariableDefinition(String name)
  {
    super.removeVariableDefinition(name);
    fireContextEntityRemoved(name, 1);
    // Drops any cached value, so a later definition with the same name cannot see the old one.
    variableCache.remove(name);
  }

  @Override
  public void removeFunctionDefinition(String name)
  {
    super.removeFunctionDefinition(name);
    fireContextEntityRemoved(name, 2);
  }

  @Override
  public void removeEventDefinition(String name)
  {
    super.removeEventDefinition(name);
    fireContextEntityRemoved(name, 4);
  }

  @Override
  protected Event fireEvent(EventDefinition ed, DataTable data, int level, Long id, Date creationtime, Integer listener, CallerController caller, FireEventRequestController request, Permissions permissions)
  {
    if (ed.getName().equals("info"))
    {
      Log.CONTEXT_INFO.debug("Info event in context '" + getPath() + "': " + data.rec().getString("info"));
    }

    return super.fireEvent(ed, data, level, id, creationtime, listener, caller, request, permissions);
  }

  /**
   * Stores the event in the DAO only when it has an expiration time, then offers it to each custom
   * writer. Any storage failure, including a null DAO factory, is rethrown only when a request
   * exists and does not ignore storage errors; otherwise it is logged. Interrupt-caused failures
   * are logged at debug level. In the writer loop, the ContextException thrown for events without
   * an id is caught by that same loop's catch and rethrown wrapped with the writer's name.
   */
  protected void postEvent(Event event, EventDefinition ed, CallerController caller, FireEventRequestController request) throws ContextException
  {
    try
    {
      if (event.getExpirationtime() != null)
        getDaoFactory().getEventDao().postEvent(ed, event);
    }
    catch (Exception ex)
    {
      String message = "Error saving event '" + event + "': " + ex.getMessage();
      if (request != null && !request.isIgnoreStorageErrors())
        throw new ContextException(message, ex);

      if (ExceptionUtils.getRootCause(ex) instanceof InterruptedException)
        Log.CONTEXT_EVENTS.debug(message, ex);
      else
        Log.CONTEXT_EVENTS.error(message, ex);
    }

    // Copies the configured writers first, so the loop runs over a fixed snapshot.
    List<EventWriter> writers = new LinkedList<>(Server.getRuntimeConfig().getEventWriters());
    if (writers.size() > 0)
    {
      for (EventWriter writer : writers)
      {
        try
        {
          if (writer.shouldWrite(event))
          {
            // Custom writers only get events with an id; an event without one is not persistent by
            // its definition.
            if (event.getId() != null)
              writer.write(event);
            else
            {
              String message = "Cannot save event '" + event + "' to custom storage as is it not persistent according to its definition";
              if (request != null && !request.isIgnoreStorageErrors())
                throw new ContextException(message);
              Log.CONTEXT_EVENTS.warn(message);
            }
          }
        }
        catch (Exception ex)
        {
          String message = "Error saving event to custom storage '" + writer + "': " + ex.getMessage();
          if (request != null && !request.isIgnoreStorageErrors())
            throw new ContextException(message, ex);
          Log.CONTEXT_EVENTS.warn(message, ex);
        }
      }
    }
  }

  /**
   * Same expiration and error rules as postEvent, but custom writers are not involved.
   */
  protected void updateEvent(Event event, EventDefinition ed, CallerController caller, FireEventRequestController request) throws ContextException
  {
    try
    {
      if (event.getExpirationtime() != null)
        getDaoFactory().getEventDao().updateEvent(event, ed);
    }
    catch (Exception ex)
    {
      String message = "Error updating event '" + event + "': " + ex.getMessage();
      if (request != null && !request.isIgnoreStorageErrors())
        throw new ContextException(message, ex);

      if (ExceptionUtils.getRootCause(ex) instanceof InterruptedException)
        Log.CONTEXT_EVENTS.debug(message, ex);
      else
        Log.CONTEXT_EVENTS.error(message, ex);
    }
  }

  protected EventProcessingRule getEventProcessingRule(Event event)
  {
    return Server.getEventProcessingManager().getEventProcessingRule(event);
  }

  @Override
  public void start()
  {
    Server.setStartupSubStatus(getPath());
    super.start();
  }

  /**
   * Property DAO key: the pair of this context's current path and the variable name. A move
   * therefore requires moveInternal to move the stored tables.
   */
  private EntityReference createVariableKey(String name)
  {
    return new EntityReference(getPath(), name);
  }

  /**
   * Serves a cache hit directly; a NO_TABLE hit means "no value" and returns null. Otherwise it
   * loads from the property DAO (persistent) or creates an empty table in the definition's format.
   * Only persistent variables can yield null, and a null result is always cached as NO_TABLE. The
   * cached copy is an immutable clone, while the caller gets the loaded table itself.
   */
  protected DataTable executeDefaultGetterImpl(VariableDefinition vd, CallerController caller) throws ContextException
  {
    try
    {
      boolean hasKey = variableCache.containsKey(vd.getName());

      if (hasKey)
      {
        DataTable cached = variableCache.get(vd.getName()).get();
        // A null here means a reference-backed holder lost its value; the code falls through and
        // reloads rather than returning null.
        if (cached != null)
        {
          if (cached != NO_TABLE)
            ServerContextUtils.makeDataBlockIdsAvailableForController(cached, caller);

          return cached != NO_TABLE ? cached : null;
        }
      }

      EntityReference key = createVariableKey(vd.getName());

      DataTable data;

      if (vd.isPersistent())
      {
        data = getDaoFactory().getPropertyDao().getDataTable(key);

        // Replaces the format stored with the value by the definition's format instance when they
        // differ, so the value carries the current definition's format.
        if (data != null && data.substituteFormat(vd.getFormat()))
          Log.CONTEXT_VARIABLES.debug("Substituting persistent value format by definition's instance for: " + key);
      }
      else
      {
        TableFormat rf = vd.getFormat();
        data = new SimpleDataTable(rf);
      }

      if (vd.isLocalCachingEnabled() || data == null)
      {
        DataTable dataToCache;

        if (data != null)
        {
          dataToCache = data.clone();

          // If an update date exists and is later than the table's own timestamp, the cached clone
          // takes it. For example, data stamped 10:00 and an update date of 10:05 give a clone
          // stamped 10:05; the returned table keeps 10:00.
          Date timestamp = getLastVariableUpdateDate(vd.getName());
          if (timestamp != null)
          {
            Date dataTimestamp = data.getTimestamp();
            if (dataTimestamp == null || dataTimestamp.before(timestamp))
              dataToCache.setTimestamp(timestamp);
          }

          dataToCache.makeImmutable();
        }
        else
        {
          dataToCache = NO_TABLE;
        }


        Holder<DataTable> holder = createHolderFor(vd, dataToCache);
        variableCache.put(vd.getName(), holder);
      }

      if (data != null)
        ServerContextUtils.makeDataBlockIdsAvailableForController(data, caller);

      return data;
    }
    catch (Exception ex)
    {
      throw new ContextException(MessageFormat.format(Lsres.get().getString("conErrGettingPersistentProperty"), vd.getName()) + ex.getMessage(), ex);
    }
  }

  /**
   * Always null here, so the timestamp adjustment in the getter only happens in subclasses that
   * override this.
   */
  public Date getLastVariableUpdateDate(String variableName)
  {
    return null;
  }

  /**
   * Compares against the cached value, only when local caching is on, to skip redundant writes. An
   * equal value with an equal timestamp returns at once. An equal value whose timestamp differs
   * skips the DAO save but still replaces the cache entry. The passed table is made immutable when
   * cached, so the caller must not change it afterwards. A variable that is neither persistent nor
   * locally cached fails.
   */
  protected void executeDefaultSetterImpl(VariableDefinition vd, CallerController caller, DataTable value) throws ContextException
  {
    try
    {
      DataTable currentValue = vd.isLocalCachingEnabled() && variableCache.get(vd.getName()) != null ? variableCache.get(vd.getName()).get() : null;
      boolean needToSaveDataTable = true;

      // NO_TABLE is excluded so a "no value" marker never counts as equal to the incoming table.
      if (currentValue != NO_TABLE && Util.equals(currentValue, value))
      {
        if (currentValue == null || Util.equals(currentValue.getTimestamp(), value.getTimestamp()))
          return;

        // Only the timestamp differs, so the stored table stays as is
        needToSaveDataTable = false;
      }

      boolean stored = false;
      if (vd.isPersistent() && needToSaveDataTable)
      {
        EntityReference key = createVariableKey(vd.getName());
        getDaoFactory().getPropertyDao().saveDataTable(key, value);

        stored = true;
      }

      if (vd.isLocalCachingEnabled())
      {
        value.makeImmutable();
        Holder<DataTable> holder = createHolderFor(vd, value);
        variableCache.put(vd.getName(), holder);

        stored = true;
      }
      else
      {
        // Without local caching, any stale entry (for example the creation-time NO_TABLE) is
        // dropped so the next get reads the DAO.
        variableCache.remove(vd.getName());
      }

      if (!stored)
        throw new ContextException("Unable to store value: variable is not persistent and value caching is disabled");

      ServerContextUtils.makeDataBlockIdsAvailableForController(value, caller);
    }
    catch (Exception ex)
    {
      throw new ContextException(MessageFormat.format(Lsres.get().getString("conErrSettingPersistentProperty"), vd.getName()) + ex.getMessage(), ex);
    }
  }

  /**
   * Local caching mode 2 wraps the value in a WatchDogReference registered with WatchDog; its
   * holder can later return null and force a reload. Any other mode keeps a strong reference.
   */
  private Holder<DataTable> createHolderFor(VariableDefinition vd, DataTable value)
  {
    if (vd.getLocalCachingMode() == 2)
    {
      WatchDogReference<DataTable> valueReference = new WatchDogReference<>(value);
      WatchDog.addValueToReferenceList(valueReference);

      return new ReferencedHolder(valueReference);
    }
    else
    {
      return new Holder<>(value);
    }
  }

  /**
   * Removes the cache entry and deletes the stored table. The cached value, or null, is passed
   * along to the DAO. Failures become an unchecked ContextRuntimeException.
   */
  public void removeVariableValue(String name)
  {
    try
    {
      Holder<DataTable> valueReference = variableCache.remove(name);
      DataTable existing = valueReference != null ? valueReference.get() : null;

      EntityReference key = createVariableKey(name);
      getDaoFactory().getPropertyDao().removeDataTable(key, existing);

    }
    catch (Exception ex)
    {
      throw new ContextRuntimeException(MessageFormat.format(Lsres.get().getString("conErrRemovingPersistentProperty"), name) + ex.getMessage(), ex);
    }
  }

  @Override
  public void destroy(boolean moving)
  {
    if (!moving)
    {
      Server.getSecurityDirector().unregisterContext(this);
      // Iterates a copy because removeMember can call back into removedFromGroup and change the
      // delegate's group set.
      for (GroupContext gc : new LinkedList<>(getGroups()))
      {
        try
        {
          gc.removeMember(getPath(), false);
        }
        catch (ContextException ex)
        {
          Log.CONTEXT_VARIABLES.warn("Error removing context '" + getPath() + "' from group '" + gc.getPath() + "'", ex);
        }
      }
    }

    // The path is captured before super.destroy so the DAO cleanup below targets the path the data
    // was stored under.
    String fullNameBackup = getPath();

    super.destroy(moving);

    if (!moving)
    {
      variableCache.clear();

      DaoFactory daoFactory = getDaoFactory();

      if (daoFactory != null)
      {
        try
        {
          daoFactory.getPropertyDao().deleteDataTables(fullNameBackup);
        }
        catch (Exception ex)
        {
          Log.CONTEXT_VARIABLES.warn("Error removing persistent properties from context '" + getPath() + "'", ex);
        }

        try
        {
          getDaoFactory().getEventDao().deleteEvents(fullNameBackup);
        }
        catch (Exception ex)
        {
          Log.CONTEXT_EVENTS.warn("Error removing persistent events from context '" + getPath() + "'", ex);
        }

        try
        {
          getDaoFactory().getEventDao().getStorageManager().removeStorages(fullNameBackup);
        }
        catch (Exception ex)
        {
          Log.CONTEXT_EVENTS.warn("Error cleaning up event storages for context '" + getPath() + "'", ex);
        }
      }
      else
      {
        Log.DATABASE.warn("Skipping database cleanup since DAO factory was not yet initialized");
      }

      if (contextStatistics != null)
        contextStatistics.destroy();
    }
  }

  /**
   * Uses the format cache to send an id instead of the full encoding when the caller already knows
   * the format. For example, a format given id 17 goes out first as "17" followed by its encoding.
   * Once the caller's collector reports 17 as known and marked (markFormatsAsKnown marks all after
   * listings), only "17" is sent. Empty formats and callers without caller data always get the
   * full encoding. The lock keeps the cache and the collector in step.
   */
  protected String encodeFormat(TableFormat format, CallerController caller)
  {
    formatEncodingLock.lock();
    try
    {
      if (format == null)
        return null;

      if (format.getFieldCount() > 0 && caller != null && caller.getCallerData() != null)
      {
        // Casts without checking the caller data type; only ServerCallerData carries a
        // known-format collector.
        ServerCallerData cd = (ServerCallerData) caller.getCallerData();

        Integer formatId = Server.getFormatCache().addIfNotExists(format);
        Logger logger = Log.PROTOCOL_CACHING;

        if (cd.getKnownFormatCollector().isKnown(formatId) && cd.getKnownFormatCollector().isMarked(formatId))
        {
          if (logger.isDebugEnabled())
            logger.debug("Using format ID " + formatId + " instead of format: " + format.encode(true));

          return String.valueOf(formatId);
        }

        // else
        if (logger.isDebugEnabled())
          logger.debug("Learning format with ID '" + formatId + "': " + format.encode(true));

        String res = formatId + format.encode(false);
        cd.getKnownFormatCollector().makeKnown(formatId, false);

        return res;
      }

      // else
      return format.encode(false);
    }
    finally
    {
      formatEncodingLock.unlock();
    }
  }

  /**
   * Parses under the same lock as encoding. When the cache returns the very instance just parsed,
   * that instance is frozen and added to the cache. Otherwise the cache's instance is returned
   * instead of the parsed one. A null source yields null.
   */
  protected TableFormat decodeFormat(String source, CallerController caller)
  {
    formatEncodingLock.lock();
    try
    {
      TableFormat format = source != null ? new TableFormat(source, new ClassicEncodingSettings(false), false) : null;
      TableFormat cached = format != null ? Server.getFormatCache().getCachedVersion(format) : null;

      if (format != null && cached == format)
      {
        format.makeImmutable(null);
        Server.getFormatCache().add(format);
      }

      return cached != null ? cached : format;
    }
    finally
    {
      formatEncodingLock.unlock();
    }
  }

  /**
   * Skips events without data or without format bindings. Otherwise it evaluates the bindings
   * against the event data with this context as default and the event-processing caller
   * controller.
   */
  protected void processBindings(Event event)
  {
    if (event.getData() == null)
      return;
    if (event.getData().getFormat().getBindings().size() == 0)
      return;

    Evaluator evaluator = new Evaluator(getContextManager(), this, event.getData(), getEventProcessingCallerController());
    DataTableUtils.processBindings(event.getData(), evaluator);
  }

  /**
   * Clones the shared ED_CHANGE so the persistence binding added here does not change the
   * definition other contexts use.
   */
  protected EventDefinition getChangeEventDefinition()
  {
    EventDefinition ed = ED_CHANGE.clone();
    ed.getPersistenceOptions().addPersistenceBinding(PersistentEvent.createPersistenceBinding(KEY_CHANGE_VARIABLE, "string", "s1", KEY_CHANGE_VARIABLE));

    return ed;
  }

  @Override
  public void addActionDefinition(ActionDefinition def)
  {
    super.addActionDefinition(def);
    ((BasicActionDefinition) def).addPropertyChangeListener(this);
    if (isSetupComplete())
    {
      fireContextEntityAdded(def.getName(), 8);
    }
  }

  /**
   * Declares the hidden persistent contextStatistics variable first, because
   * createContextStatistics reads its current value.
   */
  protected void enableContextStatistics(String group, TableFormat statisticsPropertiesFormat) throws ContextException
  {
    VariableDefinition vd = new VariableDefinition("contextStatistics", ContextStatistics.FORMAT, true, true);
    vd.setHidden(true);
    addVariableDefinition(vd);
    contextStatistics = createContextStatistics(statisticsPropertiesFormat);
  }

  public ContextStatistics getContextStatistics()
  {
    return contextStatistics;
  }

  /**
   * Builds statistics from this context's path, the given properties format and the currently
   * stored contextStatistics value.
   */
  protected ContextStatistics createContextStatistics(TableFormat statisticsPropertiesFormat) throws ContextException
  {
    return new ContextStatistics(getPath(), statisticsPropertiesFormat, getVariable("contextStatistics", getContextManager().getCallerController()));
  }

  /**
   * Returns null both when statistics are disabled and when the named channel does not exist.
   */
  public ChannelProperties getStatisticsChannelProperties(String channel) throws ContextException
  {
    Statistics channelStatistics = contextStatistics != null ? contextStatistics.getStatisticsChannel(channel) : null;
    return channelStatistics != null ? channelStatistics.getProperties() : null;
  }

  /**
   * Returns null when statistics are disabled. An unknown channel raises IllegalStateException,
   * which the catch below wraps into ContextException together with any other failure.
   */
  public Map<Date, Number> getStatistics(String channel, String key, Date fromDate, Date toDate, int grouping, int aggregation, int changeType) throws ContextException
  {
    try
    {
      if (contextStatistics == null)
        return null;
      
      Statistics stats = contextStatistics.getStatisticsChannel(channel);
      if (stats == null)
        throw new IllegalStateException("Can not find statistics channel: " + channel);

      return stats.getRawStats(key, fromDate, toDate, grouping, aggregation, changeType);
    }
    catch (Exception ex)
    {
      throw new ContextException(ex.getMessage(), ex);
    }
  }

  /**
   * Writes the in-memory statistics back as a table; does nothing while statistics are disabled.
   */
  public void saveStatistics() throws ContextException
  {
    if (getContextStatistics() != null)
      setVariable("contextStatistics", getContextManager().getCallerController(), getContextStatistics().toDataTable());
  }
  
  /**
   * Looks up the statistics channels configured for this variable's name and adds each enabled one
   * that is not yet present. The flag collects, with |=, whether any call actually added a
   * channel, so the save runs at most once. Missing statistics are logged with a fresh exception
   * to capture the stack.
   */
  public void createDefaultStatisticsChannels(VariableDefinition vd)
  {
    boolean needToSave = false;
    
    if (vd == null)  return;
    
    Map<String, ChannelData> statisticsChannels = Server.getStatisticsManager().getStatisticsChannels(vd.getName());
    if (statisticsChannels != null)
    {
      ContextStatistics statistics = getContextStatistics();
      if (statistics == null)
      {
        Log.STATISTICS.error("Statistics is not enabled for context: " + toDetailedString(), new Exception());
        return;
      }

      for (Map.Entry<String, ChannelData> entry : statisticsChannels.entrySet())
      {
        if (entry.getValue().getDefinition().isEnabled())
        {
          needToSave |= statistics.addStatisticsChannelIfAbsent(entry.getKey(), vd.getName(), entry.getValue().getProperties(), getContextManager());
        }
      }

      try
      {
        if (needToSave)
          saveStatistics();
      }
      catch (ContextException ex)
      {
        Log.STATISTICS.error("Error while saving statistics", ex);
      }
    }
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt)
  {
    Object source = evt.getSource();

    if (!(source instanceof ActionDefinition))
      return;

    ActionDefinition aDef = (ActionDefinition) source;

    if (super.isSetupComplete() && super.isFireUpdateEvents())
    {
      EventDefinition ed = getEventDefinition("actionStateChanged");

      if (ed != null)
      {
        fireEvent(ed.getName(), new SimpleDataTable(actDefToDataRecord(aDef)));
      }
    }
  }

  /**
   * Builds the per-user permission table for this context. Every entry under "users" becomes a
   * selection value. Admin, the caller, and users over whom the caller lacks admin level are
   * removed from the selection and skipped. Users with no level on this path are skipped but stay
   * selectable. Each remaining user contributes one row per distinct effective permission among
   * the permissions whose mask matches this path.
   */
  public DataTable getVperms(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    Map<Object, String> userSelVals = new LinkedHashMap<>();
    List<ServerContext> userContexts = Server.getContextManager().get("users", caller).getChildren(caller);
    UserContext uc;
    for (Context con : userContexts)
    {
      userSelVals.put(con.getName(), con.getDescription());
    }

    TableFormat rf = getContextPermissionsTableFormat(userSelVals);
    DataTable result = new SimpleDataTable(rf);

    for (Context con : userContexts)
    {
      if (con.isDistributed() || !(con instanceof UserContext))
        continue;

      uc = (UserContext) con;

      if (uc.getName().equals("admin"))
      {
        userSelVals.remove(uc.getName());
        continue;
      }

      if (uc.getName().equals(caller.getUsername()))
      {
        userSelVals.remove(uc.getName());
        continue;
      }

      // An empty level string means the user has no access to this context, so no rows are
      // produced.
      String type = Server.getPermissionChecker().getLevel(uc.getUserPermissions(), getPath(), null, null, null, getContextManager());

      if (type.equals(""))
        continue;

      String accessToPermsTableType = Server.getPermissionChecker().getLevel(caller.getPermissions(), uc.getPath(), null, null, null, getContextManager());

      if (!accessToPermsTableType.equals("admin"))
      {
        userSelVals.remove(uc.getName());
        continue;
      }

      DataRecord accountSettings = uc.getVariable("settings", caller).rec();
      boolean inheritPermissions = accountSettings.getBoolean("inheritPermissions");

      //Set for checking duplicates
      Set<Permission> addedSet = new HashSet<>();

      // Only permissions whose context mask matches this path are considered; each is resolved to
      // the permission that actually decides access, and duplicates collapse via addedSet.
      Permissions permissionsByContext =  getPermissionsByContext(uc.getUserPermissions(), getPath());
      for (Permission permission : permissionsByContext)
      {
        int entityType = permission.getEntityType();
        String entity = permission.getEntity();

        //get entity group
        String entityGroup = ContextUtils.getBaseGroup(getGroupNameForEntity(entityType, entity));

        //get effective permission and if already added then skip
        DefaultPermissionChecker defaultPermissionChecker = (DefaultPermissionChecker) Server.getPermissionChecker();
        LevelInfo levelInfo = defaultPermissionChecker.getLevelInfo(permissionsByContext, getPath(), entityType, entity, entityGroup, getContextManager());
        Permission effectivePermission = levelInfo.getPermission();

        boolean alreadyAdded = addedSet.contains(effectivePermission);

        // Set.add() returns true if not contain element
        alreadyAdded = alreadyAdded || !addedSet.add(effectivePermission);

        if(!alreadyAdded)
        {
          DataRecord record = new DataRecord(rf);

          record.setValueSmart("user", uc.getName());
          record.setValueSmart("inheritPermissions", inheritPermissions);
          record.setValueSmart("entityType", effectivePermission.getEntityType());
          record.setValueSmart("entity", effectivePermission.getEntity());
          record.setValueSmart("type", effectivePermission.getLevel());

          result.addRecord(record);
        }

        // Entity type 0 is the case where the format forces an empty entity. After handling it,
        // the rest of this user's permissions are ignored.
        if(entityType == 0)
          break;
      }
    }

    return result;
  }

  /**
   * Resolves the group of the definition named by an entity: type 1 variable, 8 action, 2
   * function, 4 event. For example (1, "status") returns the group of variable "status" if it is
   * defined, else null. Type 0, types above 200, other codes and an empty entity also give null.
   */
  private String getGroupNameForEntity(int entityType, String entity)
  {
    if(entityType <= 200 && entityType != 0 && !Objects.equals(entity, ""))
    {
      CallerController caller = Server.getContextManager().getCallerController();
      Object variableDefinition;

      switch (entityType)
      {
        case 1:
          variableDefinition = getVariableDefinition(entity, caller);
          break;
        case 8:
          variableDefinition = getActionDefinition(entity, caller);
          break;
        case 2:
          variableDefinition = getFunctionDefinition(entity, caller);
          break;
        case 4:
          variableDefinition = getEventDefinition(entity, caller);
          break;
        default:
          variableDefinition = null;
          break;
      }

      return variableDefinition != null ? ((EntityDefinition) variableDefinition).getGroup() : null;
    }
    return null;
  }

  /**
   * User, entity type and entity are key fields, so TableKeyFieldsValidator rejects two rows with
   * the same combination. The bindings disable the editable columns when the user inherits
   * permissions, blank the entity when its type is 0, and fill entity choices from the entity type
   * and this context.
   */
  private TableFormat getContextPermissionsTableFormat(Map<Object, String> userSelVals)
  {
    TableFormat rf = new TableFormat();
    rf.addTableValidator(new TableKeyFieldsValidator());
    rf.addField(FieldFormat.create("user", 'S', Cres.get().getString("user")).setHelp(Cres.get().getString("userHelp")).setSelectionValues(userSelVals).setKeyField(true));
    rf.addField(FieldFormat.create("inheritPermissions", 'B', Lsres.get().getString("userInheritPermissions")).setHelp(Lsres.get().getString("userHelpInheritPermissions")).setReadonly(true));
    rf.addField(FieldFormat.create("entityType", 'I', Lsres.get().getString("userEntityType")).setSelectionValues(Permission.getUserEntitiesSelectionValues()).setKeyField(true).setHelp(Lsres.get().getString("userHelpPermEntityType")));
    rf.addField(FieldFormat.create("entity", 'S', Lsres.get().getString("userEntity")).setDefault("").setExtendableSelectionValues(true).setKeyField(true).setHelp(Lsres.get().getString("userHelpPermEntity")));
    rf.addField(FieldFormat.create("type", 'S', Lsres.get().getString("userPermissions")).setHelp(Lsres.get().getString("userHelpPermPermissions")).setSelectionValues(Server.getPermissionChecker().getPermissionLevels()));

    String ref = "type#enabled";
    String exp = "!{inheritPermissions}";
    rf.addBinding(ref, exp);


    ref = "entityType#enabled";
    exp = "!{inheritPermissions}";
    rf.addBinding(ref, exp);

    ref = "entity#enabled";
    exp = "!{inheritPermissions}";
    rf.addBinding(ref, exp);

    ref = "entity";
    exp = "{entityType}!=0?{entity}:\"\"";
    rf.addBinding(ref, exp);

    ref = "entity#choices";
    exp = "{utilities:entitiesByMask({entityType},{.:})}";
    rf.addBinding(ref, exp);
    return rf;
  }

  /**
   * Returns a new Permissions holding, in original order, those whose context mask matches the
   * given path.
   */
  public Permissions getPermissionsByContext(Permissions permissions, String context)
  {
    Permissions permissionsByMask = new Permissions();

    for(Permission permission : permissions)
    {
      String mask = permission.getContext();
      if(ContextUtils.matchesToMask(mask, context, true, false))
        permissionsByMask.add(permission);
    }
    return permissionsByMask;
  }

  /**
   * Applies edited rows under the global permission lock. Rows are grouped by user, and rows for
   * the caller are dropped. Each row whose type differs from the user's current effective level
   * either updates the user's row with this exact mask and entity, or inserts a new one. The table
   * is written back after each change. Permissions absent from value are left unchanged.
   */
  public void setVperms(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
  {
    PERMISSION_LOCK.lock();
    try
    {
      //Get Map with permission table for user
      Map<String, DataTable> permissionTablesByUser = getPermissionTableByUser(caller, value);
      UserContext uc;

      DefaultPermissionChecker defaultPermissionChecker = (DefaultPermissionChecker) Server.getPermissionChecker();

      for (DataTable contextPermissionTableForUser : permissionTablesByUser.values())
      {
        String user = contextPermissionTableForUser.rec().getString("user");
        String userContextName = ContextUtils.userContextPath(user);

        uc = (UserContext) Server.getContextManager().get(userContextName, caller);
        DataTable permsTable = uc.getVariableClone("permissions", caller);

        // Insertion point for new rows: after the last row matched or added for this user, or at 0
        // when none yet. For example, two new rows with no earlier match go to indices 0 and 1.
        Integer previousPermissionIndex = null;

        for (DataRecord rec : contextPermissionTableForUser)
        {
          String type = rec.getString("type");
          int newEntityType = rec.getInt("entityType");
          String newEntity = rec.getString("entity");
          String newEntityGroup = ContextUtils.getBaseGroup(getGroupNameForEntity(newEntityType, newEntity));

          LevelInfo levelInfo = defaultPermissionChecker.getLevelInfo(uc.getUserPermissions(), getPath(), newEntityType, newEntity, newEntityGroup, getContextManager());
          String curType = levelInfo.getLevel();

          if (!curType.equals(type))
          {
            boolean found = false;
            int recordIndex = 0;

            for (DataRecord ptrec : permsTable)
            {
              String mask = ptrec.getString("mask");
              int oldEntityType = ptrec.getInt("entityType");
              String oldEntity = ptrec.getString("entity");

              if (mask.equals(getPath())
                  && Objects.equals(oldEntityType, newEntityType)
                  && Objects.equals(oldEntity, newEntity))
              {
                // Only a row whose mask equals this path exactly is updated; rows with wider masks
                // stay as they are, and the new level overrides them through ordering.
                ptrec.setValue("type", type);
                previousPermissionIndex = recordIndex;
                found = true;
                break;
              }
              recordIndex++;
            }

            if (!found)
            {
              DataRecord newPtRec = new DataRecord(permsTable.getFormat());
              newPtRec.setValueSmart("mask", getPath());
              newPtRec.setValueSmart("entityType", newEntityType);
              newPtRec.setValueSmart("entity", newEntity);
              newPtRec.setValueSmart("type", type);
              //Add before first neighboring path
              int newPermissionIndex = previousPermissionIndex == null ? 0 : previousPermissionIndex + 1;
              permsTable.addRecord(newPermissionIndex, newPtRec);
              uc.setVariable("permissions", caller, permsTable);
              Log.CONTEXT_EVENTS.debug("Adding new permission " + newPtRec + " to user " + user);
              // After a new row is added, the next new row for this user goes right after it.
              previousPermissionIndex = newPermissionIndex;
              continue;
            }
            uc.setVariable("permissions", caller, permsTable);
            // After an update, and for unchanged rows, the insertion point follows the index the
            // permission checker reports for the deciding permission.
            previousPermissionIndex = levelInfo.getPermissionIndex(); //Set index after last neighboring path
          }
          else
          {
            previousPermissionIndex = levelInfo.getPermissionIndex();
          }
        }
      }
    }
    finally
    {
      PERMISSION_LOCK.unlock();
    }
  }

  /**
   * Splits the submitted table into one table per user; the first row of each user starts a table
   * via wrap and later rows are appended. An unknown user aborts the whole edit before any change.
   * Map order is unspecified.
   */
  private Map<String, DataTable> getPermissionTableByUser(CallerController caller, DataTable value) throws ContextException
  {
    Map<String, DataTable> contextPermissionTableByUser = new HashMap<>();
    for (DataRecord rec : value)
    {
      String user = rec.getString("user");
      String userContextName = ContextUtils.userContextPath(user);

      UserContext uc = (UserContext) Server.getContextManager().get(userContextName, caller);
      if (uc == null)
        throw new ContextException(Cres.get().getString("conNotAvail") + userContextName);

      if (uc.getName().equals(caller.getUsername()))
        continue;

      DataTable contextPermissionTableForUser = contextPermissionTableByUser.get(user);
      if (contextPermissionTableForUser == null)
        contextPermissionTableByUser.put(user, rec.wrap());
      else
        contextPermissionTableForUser.addRecord(rec);
    }

    return contextPermissionTableByUser;
  }

  /**
   * Only contexts whose parent is this one are moved; any other child path is silently ignored.
   * The function always returns null.
   */
  public DataTable callFreorder(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    if (!isChildrenReorderable())
      throw new ContextException("Children reordering not allowed");

    String child = parameters.rec().getString("child");
    int index = parameters.rec().getInt("index");
    C con = (C) getRoot().get(child, caller);
    if (con != null && con.getParent() == this)
      reorderChild(con, index);

    return null;
  }

  /**
   * Unpacks the initAction parameters and starts the action through ServerActionHelper; the result
   * is the new action id as a table.
   */
  public DataTable callFinitAction(FunctionDefinition def, CallerController<ServerCallerData> caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord rec = parameters.rec();
    String actionName = rec.getString("actionName");
    DataTable initialParameters = rec.getDataTable("initialParameters");
    DataTable inputData = rec.getDataTable("inputData");
    ActionExecutionMode mode = new ActionExecutionMode(rec.getInt("executionMode"));

    ActionIdentifier actionId = ServerActionHelper.initAction(this, actionName, caller, initialParameters, inputData, null, mode, null);

    return ProtocolHandler.actionIdToDataTable(actionId);
  }

  /**
   * A parameters table with no rows steps the action with an empty response. The resulting command
   * is wrapped into the single actionCommand field of the output format.
   */
  public DataTable callFstepAction(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException
  {
    ActionIdentifier actionId = ProtocolHandler.actionIdFromDataTable(parameters);
    if (actionId == null) throw new IllegalArgumentException("Action ID is null");

    GenericActionResponse actionResponse = null;
    if (parameters.getRecordCount() > 0)
    {
      actionResponse = ProtocolHandler.actionResponseFromDataTable(parameters.rec().getDataTable("actionResponse"));
    }
    else
    {
      actionResponse = new GenericActionResponse(null);
    }

    GenericActionCommand actionCommand = stepAction(actionId, actionResponse, caller);

    DataTable result = new SimpleDataTable(def.getOutputFormat());

    result.addRecord().setValue("actionCommand", ProtocolHandler.actionCommandToDataTable(actionCommand));

    return result;
  }

  /**
   * Converts each statistics value to float, keeping nulls. Disabled statistics produce an empty
   * table rather than an error.
   */
  public DataTable callFrawStatisticsSpecific(FunctionDefinition def, CallerController<ServerCallerData> caller, RequestController request, DataTable parameters) throws ContextException
  {
    DataRecord rec = parameters.rec();
    String channel = rec.getString("channel");
    String key = rec.getString("key");
    Date fromDate = rec.getDate("fromDate");
    Date toDate = rec.getDate("toDate");
    Integer grouping = rec.getInt("grouping");
    Integer aggregation = rec.getInt("aggregation");
    Integer type = rec.getInt("channelType");

    Map<Date, Number> statistics = getStatistics(channel, key, fromDate, toDate, grouping, aggregation, type);

    DataTable dataRecords = new SimpleDataTable(FOFT_RAW_STATISTICS_SPECIFIC);

    // Statistics are null when they are not enabled for this context
    if (statistics != null)
    {
      for (Map.Entry<Date, Number> entry : statistics.entrySet())
      {
        dataRecords.addRecord(new Object[]{entry.getKey(), entry.getValue() == null ? null : entry.getValue().floatValue()});
      }
    }

    return dataRecords;
  }

  /**
   * Checks the action's own permissions, or the context's if it has none, and reports a denial as
   * a ContextException. It then starts the action in the caller's own action manager, so action
   * ids are tied to that caller.
   */
  public ActionIdentifier initAction(ActionDefinition def, ServerActionInput actionInput, ActionExecutionMode mode, CallerController caller) throws ContextException
  {
    Permissions perms = def.getPermissions();
    try
    {
      checkPermissions(perms != null ? perms : getPermissions(), caller, def);
    }
    catch (ContextSecurityException ex)
    {
      throw new ContextException(MessageFormat.format(Lsres.get().getString("conErrExecutingAction"), def.toString(), toString()) + ex.getMessage(), ex);
    }

    Log.CONTEXT_ACTIONS.debug("Trying to init action '" + def.getName() + "' of context '" + getPath() + "'");

    ActionManager actionManager = caller.getCallerData().getActionManager();

    ServerActionContext actionContext = createActionContext(def, caller);
    return actionManager.initAction(actionContext, actionInput, mode);
  }

  protected ServerActionContext createActionContext(ActionDefinition def, CallerController<ServerCallerData> caller) throws ContextException
  {
    return new ServerActionContext(def, this, caller);
  }

  /**
   * An id unknown to the caller's action manager yields null. Permissions are checked again on
   * every step, so revoking them stops an action that is already running.
   */
  public GenericActionCommand stepAction(ActionIdentifier actionId, GenericActionResponse response, CallerController<ServerCallerData> caller) throws ContextException
  {

    ActionManager actionManager = caller.getCallerData().getActionManager();
    ServerActionContext actionContext = (ServerActionContext) actionManager.getActionContext(actionId);

    if (actionContext == null)
      return null;

    ActionDefinition def = actionContext.getActionDefinition();

    try
    {
      checkPermissions(def.getPermissions() != null ? def.getPermissions() : getPermissions(), caller, def);
    }
    catch (ContextSecurityException ex)
    {
      throw new ContextException(MessageFormat.format(Lsres.get().getString("conErrExecutingAction"), def.toString(), toString()) + ex.getMessage(), ex);
    }

    Log.CONTEXT_ACTIONS.debug("Trying to step action '" + actionId + "'");
    ActionCommand cmd = actionManager.service(actionId, response);
    return (GenericActionCommand) cmd;
  }

  /**
   * Each context type becomes a TreeMask drop source; the action needs manager permissions and
   * sits at index -200.
   */
  protected void addReplicateAction(boolean toChildren, String... contextTypes)
  {
    ReplicateAction replicateAction = new ReplicateAction("replicate", toChildren ? Lsres.get().getString("conReplicateToChildren") : Cres.get().getString("replicate"), toChildren);
    List<ResourceMask> dropSources = new LinkedList<>();
    for (String contextType : contextTypes)
    {
      dropSources.add(new TreeMask(contextType));
    }
    replicateAction.setDropSources(dropSources);
    replicateAction.setIndex(-200);
    replicateAction.setPermissions(ServerPermissionChecker.getManagerPermissions());

    addActionDefinition(replicateAction);
  }

  @Override
  public void addChild(C child)
  {
    super.addChild(child);
    if (isVisibleChildrenAutoManagement() || hasVisibleChild(child.getPath()))
      fireVisibleChildAdded(child.getPath());
    if (child instanceof BaseServerContext)
    {
      ((BaseServerContext) child).setCreationInProgress(false);
    }

  }

  @Override
  public void removeChild(C child)
  {
    // The removal event is fired before the superclass detaches the child.
    if (isVisibleChildrenAutoManagement() || hasVisibleChild(child.getPath()))
      fireVisibleChildRemoved(child.getPath());
    super.removeChild(child);
  }

  public DataTable getVvisibleChildren(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    DataTable res = new SimpleDataTable(def.getFormat());
    for (Context con : getVisibleChildren(caller))
    {
      res.addRecord().addString(con.getPath());
    }

    return res;
  }

  /**
   * Values are added positionally and must follow VFT_VISIBLE_INFO's field order. Owner and member
   * count default to null here.
   */
  public DataTable getVvisibleInfo(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    DataRecord rec = new DataRecord(def.getFormat());

    rec.addBoolean(dynamic);
    rec.addBoolean(childrenReorderable);
    rec.addBoolean(expanded);
    rec.addString(getOwner() != null ? getOwner().getName() : null);
    rec.addInt(getMemberCount(caller));

    return rec.wrap();
  }
  public Integer getMemberCount(CallerController cc)
  {
    return null;
  }

  @Override
  public boolean hasVisibleChild(String path)
  {
    return visibleChildren.contains(path);
  }

  /**
   * Copies the explicit set while holding its monitor, as iterating a synchronized set requires.
   * Auto-managed children that are not hidden for the caller come after it; the LinkedHashSet
   * keeps that order and drops repeats.
   */
  protected Collection<String> getVisibleChildrenImpl(CallerController caller)
  {
    Collection<String> children = new LinkedHashSet<>();

    synchronized (visibleChildren)
    {
      children.addAll(visibleChildren);
    }

    if (isVisibleChildrenAutoManagement())
    {
      for (Context con : getChildren(caller))
      {
        if (con instanceof ServerContext)
        {
          if (!((ServerContext) con).shouldBeHidden(caller))
          {
            children.add(con.getPath());
          }
        }
      }
    }

    return children;
  }

  /**
   * Resolves each path; unresolved paths are dropped.
   */
  @Override
  public List<C> getVisibleChildren(CallerController caller)
  {
    List<C> children = new LinkedList<>();

    for (String child : getVisibleChildrenImpl(caller))
    {
      C cur = get(child, caller);
      // A child is listed if the caller passes its permission check, or if the permission checker
      // lets the caller see that path. A child that does not resolve is skipped.
      if (cur != null && (checkPermissions(cur.getPermissions(), caller, cur, null) || (caller != null && getPermissionChecker().canSee(caller.getPermissions(), child, getContextManager()))))
        children.add(cur);
    }

    return children;
  }
  public void addVisibleChild(String path)
  {
    addVisibleChild(path, true);
  }

  /**
   * A short name is joined to this context's path. The path must resolve or an
   * IllegalStateException is thrown, and the event fires only when the path was not yet listed.
   */
  public void addVisibleChild(String name, boolean isFull)
  {
    String path = isFull ? name : ContextUtils.createName(getPath(), name);
    Context context = getRoot().get(path, getContextManager().getCallerController());
    if (context == null)
      throw new IllegalStateException(Cres.get().getString("conNotAvail") + path);

    if (visibleChildren.add(path))
      fireVisibleChildAdded(path);
  }

  /**
   * Lists of 10000 or more entries are left in their given order, because each comparison resolves
   * two contexts.
   */
  protected void sortVisibleChildrenIfNeed(List<String> list)
  {
    if (list.size() < 10000)
    {
      Collections.sort(list, contextComparator());
    }
  }

  /**
   * Resolves both paths with the server caller controller on every comparison and uses the
   * contexts' own ordering; if either path does not resolve, the result is 0.
   */
  protected Comparator<String> contextComparator()
  {
    return new Comparator<String>()
    {
      public int compare(String r1, String r2)
      {
        Context c1 = get(r1, getContextManager().getCallerController());
        Context c2 = get(r2, getContextManager().getCallerController());

        return c1 != null && c2 != null ? c1.compareTo(c2) : 0;
      }
    };
  }

  /**
   * Events are suppressed before setup completes or while update events are off; the path fills
   * the event's single field.
   */
  public void fireVisibleChildAdded(String path)
  {
    if (isSetupComplete() && isFireUpdateEvents())
      fireEvent(ED_VISIBLE_CHILD_ADDED.getName(), path);
  }

  public void removeVisibleChild(String path)
  {
    removeVisibleChild(path, true);
  }

  public void removeVisibleChild(String name, boolean isFull)
  {
    String path = isFull ? name : ContextUtils.createName(getPath(), name);
    if (visibleChildren.remove(path))
      fireVisibleChildRemoved(path);
  }

  public void fireVisibleChildRemoved(String path)
  {
    if (isSetupComplete() && isFireUpdateEvents())
      fireEvent(ED_VISIBLE_CHILD_REMOVED.getName(), path);
  }

  @Override
  protected void setIconId(String iconId)
  {
    super.setIconId(iconId);
    fireEvent(ED_VISIBLE_INFO_CHANGED.getName());
  }

  protected void addHelpAction(String helpId) throws ContextException
  {
    addActionDefinition(new ShowHelpAction(helpId));
  }

  protected void setDynamic(boolean dynamic) throws ContextException
  {
    boolean old = this.dynamic;
    this.dynamic = dynamic;

    if (old != dynamic)
      fireEvent(ED_VISIBLE_INFO_CHANGED.getName());
  }

  public void setExpanded(boolean expanded) throws ContextException
  {
    boolean old = this.expanded;
    this.expanded = expanded;

    if (old != expanded)
      fireEvent(ED_VISIBLE_INFO_CHANGED.getName());
  }

  /**
   * Reordering cannot coexist with children sorting or children concurrency; those checks throw
   * before any state changes. The "reorder" function is added or removed to follow the flag.
   */
  protected void setChildrenReorderable(boolean childrenReorderable) throws ContextException
  {
    if (childrenReorderable && isChildrenSortingEnabled())
      throw new IllegalStateException("Cannot enable children reordering if children sorting enabled");

    if (childrenReorderable && isChildrenConcurrencyEnabled())
      throw new IllegalStateException("Cannot enable children reordering is children concurrency enabled");

    boolean old = this.childrenReorderable;
    this.childrenReorderable = childrenReorderable;

    if (old != childrenReorderable)
      fireEvent(ED_VISIBLE_INFO_CHANGED.getName());

    if (childrenReorderable)
    {
      if (getFunctionDefinition("reorder") == null)
        addFunctionDefinition(new FunctionDefinition("reorder", FIFT_REORDER, TableFormat.EMPTY_FORMAT));
    }
    else
    {
      if (getFunctionDefinition("reorder") != null)
        removeFunctionDefinition("reorder");
    }
  }

  protected boolean isChildrenReorderable() throws ContextException
  {
    return childrenReorderable;
  }

  protected void setCreationInProgress(boolean creationInProgress)
  {
    this.creationInProgress = creationInProgress;
  }

  @Override
  protected void enableStatus() throws ContextException
  {
    super.enableStatus();

    VariableDefinition vd = new VariableDefinition("contextStatus", VFT_CONTEXT_STATUS, true, false, Lsres.get().getString("conContextStatus"), "system");
    vd.setReadPermissions(DefaultPermissionChecker.getNullPermissions());
    addVariableDefinition(vd);

    EventDefinition ed = new EventDefinition("contextStatusChanged", EFT_CONTEXT_STATUS_CHANGED, Lsres.get().getString("conStatusChanged"), "default");
    ed.setLevel(EventLevel.NOTICE);
    ed.setPermissions(DefaultPermissionChecker.getNullPermissions());
    addEventDefinition(ed);
  }

  /**
   * Both fields are null when the context has no status.
   */
  public DataTable getVcontextStatus(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    ContextStatus status = getStatus();

    return new SimpleDataTable(def.getFormat(), status != null ? status.getStatus() : null, status != null ? status.getComment() : null);
  }

  /**
   * Fires an "updated" event for contextStatus carrying the new value, then contextStatusChanged
   * with the new status, comment and old status.
   */
  protected void fireStatusChanged(int status, String comment, int oldStatus)
  {
    DataTable statusVariableValue = new SimpleDataTable(VFT_CONTEXT_STATUS, status, comment);
    fireEvent("updated", "contextStatus", statusVariableValue);
    fireEvent("contextStatusChanged", (Object) status, comment, oldStatus);
  }

  /**
   * Only fires if the root defines contextEntityAdded; the numeric type tells listeners which kind
   * of entity changed.
   */
  private void fireContextEntityAdded(String entity, int entityType)
  {
    if (getRoot().getEventDefinition("contextEntityAdded") != null)
    {
      getRoot().fireEvent("contextEntityAdded", getPath(), entity, entityType);
    }
  }

  private void fireContextEntityRemoved(String entity, int entityType)
  {
    if (getRoot().getEventDefinition("contextEntityRemoved") != null)
    {
      getRoot().fireEvent("contextEntityRemoved", getPath(), entity, entityType);
    }
  }

  /**
   * Reads through the default getter with the server caller controller; the write below uses the
   * context manager's caller controller.
   */
  protected DataTable fetchVariableStatuses() throws ContextException
  {
    return executeDefaultGetter("variableStatuses", Server.getCallerController());
  }

  protected void persistVariableStatuses(DataTable statuses) throws ContextException
  {
    setVariable("variableStatuses", getContextManager().getCallerController(), statuses);
  }

  protected User getOwner()
  {
    return null;
  }


  /**
   * Returns null when the context manager is not a ServerContextManager; addEventDefinition and
   * destroy check for that.
   */
  protected DaoFactory getDaoFactory()
  {
    if (getContextManager() instanceof ServerContextManager)
      return getContextManager().getDaoFactory();

    return null;
  }

  protected ServerPluginDirector getPluginDirector()
  {
    if (getContextManager() instanceof ServerContextManager)
      return ((DefaultServerContextManager) getContextManager()).getPluginDirector();

    return null;
  }

  public String getPluginId()
  {
    return null;
  }

  /**
   * Rebuilds the whole set, because entries are path strings ordered by resolved context. For
   * example, oldPath "a.b" and newPath "a.c" turn "a.b.x" into "a.c.x" but leave "a.bx". The same
   * rewrite is applied to every BaseServerContext child.
   */
  private void updateVisibleChildrenPath(String oldPath, String newPath)
  {
    synchronized (visibleChildren)
    {
      Set<String> updatedVisibleChildren = Collections.synchronizedSet(new TreeSet<>(contextComparator()));
      for (String path : visibleChildren)
      {
        if (path.startsWith(oldPath + '.'))
          updatedVisibleChildren.add(path.replaceFirst(oldPath, newPath));
        else
          updatedVisibleChildren.add(path);
      }
      visibleChildren = updatedVisibleChildren;
    }

    for (Context ctx : getChildren(Server.getCallerController()))
    {
      if (ctx instanceof BaseServerContext)
        ((BaseServerContext) ctx).updateVisibleChildrenPath(oldPath, newPath);
    }
  }

  @Override
  public void move(C newParent, String newName) throws ContextException
  {
    String oldPath = getPath();
    String newPath = ContextUtils.createName(newParent.getPath(), newName);
    super.move(newParent, newName);
    for (GroupContext gc : new LinkedList<>(getGroups()))
      gc.renameMember(oldPath, newPath);
  }

  @Override
  protected void moveInternal(String oldPath, String oldName, String newPath, String newName) throws ContextException
  {
    super.moveInternal(oldPath, oldName, newPath, newName);
    try
    {
      getDaoFactory().getPropertyDao().moveDataTables(oldPath, newPath);
      getDaoFactory().getEventDao().moveEvents(oldPath, newPath);
      getDaoFactory().getEventDao().getStorageManager().saveEventStorages();
    }
    catch (DaoException ex)
    {
      throw new ContextException(ex);
    }

    if (contextStatistics != null)
      contextStatistics.moveTo(newPath);
  }

  /**
   * Rewrites visible-child paths here and below, then tells the root via contextRelocated if it
   * defines that event.
   */
  protected void moveFinalize(String oldPath, String oldName, String newPath, String newName) throws ContextException
  {
    updateVisibleChildrenPath(oldPath, newPath);

    if (getRoot().getEventDefinition("contextRelocated") != null)
    {
      getRoot().fireEvent("contextRelocated", oldPath, newPath);
    }

  }

  /**
   * After the listing has been produced, every format known to the caller is marked, so later
   * encodeFormat calls can send bare ids.
   */
  @Override
  public DataTable getVvariables(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    DataTable res = super.getVvariables(def, caller, request);

    markFormatsAsKnown(caller);

    return res;
  }

  @Override
  public DataTable getVfunctions(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    DataTable res = super.getVfunctions(def, caller, request);

    markFormatsAsKnown(caller);

    return res;
  }

  @Override
  public DataTable getVevents(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    DataTable res = super.getVevents(def, caller, request);

    markFormatsAsKnown(caller);

    return res;
  }

  /**
   * Only ServerCallerData has a known-format collector; other callers are left as they are.
   */
  private void markFormatsAsKnown(CallerController caller)
  {
    if (caller != null && caller.getCallerData() != null && caller.getCallerData() instanceof ServerCallerData)
    {
      ServerCallerData scd = (ServerCallerData) caller.getCallerData();
      scd.getKnownFormatCollector().markAll();
    }
  }

  @Override
  public void eventAcknowledged(Event ev, Date date, String author, String comment) throws ContextException
  {
    // Do nothing
  }

  /**
   * A plain context counts as its own single member; subgroups do not apply.
   */
  @Override
  public Collection<String> getMembers(boolean includeSubgroups, CallerController cc)
  {
    return Collections.singleton(getPath());
  }

  @Override
  public Collection<String> getMembers(boolean includeSubgroups, boolean detectNestedLoop, CallerController cc)
  {
    // Group contexts can override this method to prevent endless recursion
    return getMembers(includeSubgroups, cc);
  }

  public DataTable getVgroupMembership(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    return delegate.getGroupMembershipTable();
  }

  public DataTable getVactiveAlerts(VariableDefinition def, CallerController caller, RequestController request) throws ContextException
  {
    return delegate.getActiveAlertsTable();
  }

  /**
   * Adds the status code to the icon id when a status exists. For example, icon "device" with
   * status 2 gives "device_2".
   */
  public String getCurrentIconId() throws ContextException
  {
    ContextStatus cs = getStatus();

    if (cs != null)
      return getIconId() + ICON_STATUS_SEPARATOR + cs.getStatus();

    return getIconId();
  }

  protected void setVisibleChildrenAutoManagement(boolean visibleChildrenAutoManagement)
  {
    this.visibleChildrenAutoManagement = visibleChildrenAutoManagement;
  }

  public boolean isVisibleChildrenAutoManagement()
  {
    return visibleChildrenAutoManagement;
  }

  @Override
  public boolean shouldBeHidden(CallerController callerController)
  {
    return delegate.shouldBeHidden(callerController);
  }

  /**
   * Whether the context is hidden for any caller: groups of every user count.
   */
  public boolean shouldBeHidden()
  {
    return delegate.shouldBeHidden();
  }

  /**
   * Always false in this class.
   */
  public boolean isMapped()
  {
    return false;
  }

  @Override
  public void addedToGroup(GroupContext groupContext, CallerController callerController)
  {
    delegate.addedToGroup(groupContext, callerController);
  }

  @Override
  public void removedFromGroup(GroupContext groupContext, CallerController callerController)
  {
    delegate.removedFromGroup(groupContext, callerController);
  }

  @Override
  public Set<GroupContext> getGroups()
  {
    return delegate.getGroups();
  }

  public void alertActivated(Event alert, Integer type)
  {
    delegate.alertActivated(alert, type);
  }

  public void alertDeactivated(Event alert)
  {
    delegate.alertDeactivated(alert);
  }

  @Override
  public String getShortDescription()
  {
    return getDescription();
  }

  /**
   * Holder whose value lives in a Reference; get returns null after the referent is cleared, which
   * executeDefaultGetterImpl treats as a cache miss.
   */
  private class ReferencedHolder extends Holder<DataTable>
  {
    private Reference<DataTable> reference;

    public ReferencedHolder(Reference<DataTable> reference)
    {
      this.reference = reference;
    }

    @Override
    public DataTable get()
    {
      return reference.get();
    }
  }

  /**
   * Runs after the first static block, in textual order; NO_TABLE and PERMISSION_LOCK are used
   * only by instance code, never by that earlier block.
   */
  static
  {
    NO_TABLE = new SimpleDataTable();
    NO_TABLE.makeImmutable();

    PERMISSION_LOCK = new ReentrantLock();
  }
}
