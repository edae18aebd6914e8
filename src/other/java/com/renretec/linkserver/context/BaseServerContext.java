/*
 * Provides the server-side context base that other contexts extend, adding storage, visibility,
 * permissions and action plumbing on top of AbstractContext. Variable values pass through an
 * in-memory cache backed by the DAO layer, and events are persisted, optionally into dedicated
 * tables, then handed to configured event writers. A set of weakly held explicit children, plus
 * optional automatic inclusion of real children, decides which children clients see, and parents
 * are told when group membership hides or reveals a context. The initAction and stepAction
 * functions drive actions through the caller's ActionManager. setupMyself must run to register the
 * definitions that later methods fire or read by name.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionContext;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionIdentifier;
import com.renretec.aggregate.common.action.ActionManager;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.ProtocolHandler;
import com.renretec.aggregate.common.action.ResourceMask;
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
import com.renretec.aggregate.common.context.EntityReference;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.data.ActionHistoryItem;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.data.Event;
import com.renretec.aggregate.common.data.PersistentEvent;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.validator.TableKeyFieldsValidator;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.DefaultPermissionChecker;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.GroupContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.util.UniqueNameMaker;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.EditPropertiesAction;
import com.renretec.linkserver.action.MonitorRelatedEventsAction;
import com.renretec.linkserver.action.ReplicateAction;
import com.renretec.linkserver.action.ServerActionContext;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.action.ServerActionHelper;
import com.renretec.linkserver.action.ShowHelpAction;
import com.renretec.linkserver.config.EventExpirationTime;
import com.renretec.linkserver.dao.DaoException;
import com.renretec.linkserver.dao.EventStorage;
import com.renretec.linkserver.event.EventWriter;
import com.renretec.linkserver.spc.ContextStatistics;
import com.renretec.linkserver.spc.ContextStatisticsSetter;
import com.renretec.linkserver.spc.Statistics;
import com.renretec.linkserver.spc.StatisticsChannelProperties;
import com.renretec.linkserver.user.UserContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class BaseServerContext extends AbstractContext implements ServerContext, PropertyChangeListener {

  /**
   * Name of the persistence binding added to the change event definition in
   * getChangeEventDefinition.
   */
  public static final String KEY_CHANGE_VARIABLE = "variable";

  public static final String V_PERMS = "perms";

  public static final String A_PERMS = "perms";

  public static final String A_REPLICATE = "replicate";

  /**
   * Field names of the perms variable table built in getVperms and read back in setVperms.
   */
  private static final String VF_PERMS_TYPE = "type";
  private static final String VF_PERMS_USER = "user";

  public static final String FIF_STEP_ACTION_ACTION_RESPONSE = "actionResponse";
  public static final String FIF_STEP_ACTION_ACTION_ID = "actionId";
  public static final String FIF_REORDER_INDEX = "index";
  public static final String FIF_REORDER_CHILD = "child";

  /**
   * One string column holding the full path of each visible child, filled by getVvisibleChildren.
   */
  private static final TableFormat VFT_VISIBLE_CHILDREN = FieldFormat.create("<path><S>").wrap();

  /**
   * Single-record table of three booleans; setDynamic, setExpanded and setChildrenReorderable each
   * write one field and fire visibleInfoChanged only when the value changes.
   */
  private static final TableFormat VFT_VISIBLE_INFO = new TableFormat(1, 1);

  static {
    VFT_VISIBLE_INFO.addField(FieldFormat.create("<dynamic><B>"));
    VFT_VISIBLE_INFO.addField(FieldFormat.create("<childrenReorderable><B>"));
    VFT_VISIBLE_INFO.addField(FieldFormat.create("<expanded><B>"));
  }

  /**
   * Input and output of the initAction function: the action name (null selects the default
   * action), start parameters and input data go in, and the new action ID comes out.
   */
  private static final TableFormat FIFT_INIT_ACTION = new TableFormat(1, 1);
  private static final TableFormat FOFT_INIT_ACTION = new TableFormat(1, 1, FieldFormat.create("<actionId><S>"));
  static {
    FIFT_INIT_ACTION.addField(FieldFormat.create("<actionName><S><F=N>"));
    FIFT_INIT_ACTION.addField(FieldFormat.create("<initialParameters><T><F=N>"));
    FIFT_INIT_ACTION.addField(FieldFormat.create("<inputData><T><F=N>"));
  }

  /**
   * Input and output of the stepAction function: an action ID plus the client's response go in,
   * and the next command comes out as a nested table.
   */
  private static final TableFormat FIFT_STEP_ACTION = new TableFormat(1, 1);
  private static final TableFormat FOFT_STEP_ACTION = new TableFormat(1, 1, FieldFormat.create("<actionCommand><T>"));
  static {
    FIFT_STEP_ACTION.addField("<" + FIF_STEP_ACTION_ACTION_ID + "><S>");
    FIFT_STEP_ACTION.addField("<" + FIF_STEP_ACTION_ACTION_RESPONSE + "><T>");
  }

  private static final TableFormat EFT_VISIBLE_CHILD_ADDED = new TableFormat(1, 1, FieldFormat.create("<path><S>"));
  private static final TableFormat EFT_VISIBLE_CHILD_REMOVED = new TableFormat(1, 1, FieldFormat.create("<path><S>"));

  /**
   * Parameters of the reorder function that setChildrenReorderable adds: the child path and its
   * new index.
   */
  private static final TableFormat FIFT_REORDER = new TableFormat(1, 1);

  static {
    FIFT_REORDER.addField("<" + FIF_REORDER_CHILD + "><S>");
    FIFT_REORDER.addField("<" + FIF_REORDER_INDEX + "><I>");
  }

  /**
   * Value format of the contextStatus variable added by enableStatus; both fields may be empty
   * when no status is set.
   */
  private static final TableFormat VFT_CONTEXT_STATUS = new TableFormat(1, 1);

  static {
    VFT_CONTEXT_STATUS
        .addField(FieldFormat.create("<status><I><F=N><D=" + Cres.get().getString("status") + ">"));
    VFT_CONTEXT_STATUS
        .addField(FieldFormat.create("<comment><S><F=N><D=" + Cres.get().getString("comment") + ">"));
  }

  /**
   * Payload of contextStatusChanged, which carries the previous status next to the new status and
   * comment.
   */
  private static final TableFormat EFT_CONTEXT_STATUS_CHANGED = new TableFormat(1, 1);

  static {
    EFT_CONTEXT_STATUS_CHANGED
        .addField(FieldFormat.create("<status><I><D=" + Cres.get().getString("status") + ">"));
    EFT_CONTEXT_STATUS_CHANGED
        .addField(FieldFormat.create("<comment><S><F=N><D=" + Cres.get().getString("comment") + ">"));
    EFT_CONTEXT_STATUS_CHANGED.addField(FieldFormat.create("<oldStatus><I><F=H>"));
  }

  /**
   * Read permissions are null permissions, so any caller may read the list of visible children.
   */
  private static final VariableDefinition VD_VISIBLE_CHILDREN = new VariableDefinition("visibleChildren",
      VFT_VISIBLE_CHILDREN, true, false);

  static {
    VD_VISIBLE_CHILDREN.setReadPermissions(DefaultPermissionChecker.getNullPermissions());
  }

  private static final VariableDefinition VD_VISIBLE_INFO = new VariableDefinition("visibleInfo", VFT_VISIBLE_INFO,
      true, false);

  static {
    VD_VISIBLE_INFO.setReadPermissions(DefaultPermissionChecker.getNullPermissions());
    // Not persistent, so executeDefaultGetterImpl builds a fresh empty table from the format
    // rather than loading one from the DAO.
    VD_VISIBLE_INFO.setPersistent(false);
  }

  /**
   * Format is null here; getVperms builds the format on each read because the user choice list
   * depends on the current users.
   */
  private static final VariableDefinition VD_PERMS = new VariableDefinition(V_PERMS, null,
      true, true, Lsres.get().getString("conContextPermissions"));

  static {
    VD_PERMS.setReadPermissions(ServerPermissionChecker.getAdminPermissions());
    VD_PERMS.setWritePermissions(ServerPermissionChecker.getAdminPermissions());
    VD_PERMS.setHelpId("ls_actions_editperms");
  }

  /**
   * These two functions let a client start an action and then exchange responses and commands with
   * it, see callFinitAction and callFstepAction.
   */
  private static final FunctionDefinition FD_INIT_ACTION = new FunctionDefinition("initAction", FIFT_INIT_ACTION,
      FOFT_INIT_ACTION);

  private static final FunctionDefinition FD_STEP_ACTION = new FunctionDefinition("stepAction", FIFT_STEP_ACTION,
      FOFT_STEP_ACTION);

  private static final EventDefinition ED_VISIBLE_INFO_CHANGED =
      new EventDefinition("visibleInfoChanged", TableFormat.EMPTY_FORMAT);

  static {
    ED_VISIBLE_INFO_CHANGED.setPermissions(DefaultPermissionChecker.getNullPermissions());
    // An expiration period of zero is used for all three visibility events, which matters in
    // postEvent: persistence runs only for events whose expiration time is non-null.
    ED_VISIBLE_INFO_CHANGED.setExpirationPeriod(0);
  }

  private static final EventDefinition ED_VISIBLE_CHILD_ADDED =
      new EventDefinition("visibleChildAdded", EFT_VISIBLE_CHILD_ADDED);

  static {
    ED_VISIBLE_CHILD_ADDED.setPermissions(DefaultPermissionChecker.getNullPermissions());
    ED_VISIBLE_CHILD_ADDED.setExpirationPeriod(0);
  }

  private static final EventDefinition ED_VISIBLE_CHILD_REMOVED =
      new EventDefinition("visibleChildRemoved", EFT_VISIBLE_CHILD_REMOVED);

  static {
    ED_VISIBLE_CHILD_REMOVED.setPermissions(DefaultPermissionChecker.getNullPermissions());
    ED_VISIBLE_CHILD_REMOVED.setExpirationPeriod(0);
  }

  /**
   * Maps a variable name to its cached value; a key present with a null value means the value is
   * known to be absent, so the DAO is not asked again.
   */
  private final Map<String, DataTable> variableCache = new HashMap<String, DataTable>();
  /**
   * Explicitly added visible children, held by WeakReference; cleared references are pruned when
   * the set is walked in getVisibleChildrenImpl.
   */
  private final Set<WeakReference<Context>> visibleChildren = new LinkedHashSet<WeakReference<Context>>();
  private boolean visibleChildrenAutoManagement;
  /**
   * Groups this context belongs to, kept in insertion order; shouldBeHidden scans it.
   */
  private final Set<GroupContext> groups = new LinkedHashSet<GroupContext>();
  private ContextStatistics contextStatistics;

  /**
   * Permissions passed to a constructor, applied later by setupPermissions; observer permissions
   * are used when none were given.
   */
  private Permissions tempPermissions;


  /**
   * While true, every added variable definition is pre-cached as absent; addChild on the parent
   * sets it back to false.
   */
  private boolean creationInProgress;


  private static final String ICON_STATUS_SEPARATOR = "_";

  public BaseServerContext(String name) {
    super(name);
  }

  /**
   * Registers the given variable definitions right away, before setupMyself adds the standard
   * ones.
   */
  public BaseServerContext(String name, Permissions permissions, VariableDefinition... properties) {
    this(name);
    tempPermissions = permissions;
    for (VariableDefinition pd : properties) {
      addVariableDefinition(pd);
    }
  }

  public BaseServerContext(String name, VariableDefinition... properties) {
    this(name, null, properties);
  }

  public BaseServerContext(String name, Permissions permissions) {
    this(name, permissions, new VariableDefinition[0]);
  }


  /**
   * Children-view permissions are set to null permissions; the own permissions fall back to
   * observer level when the constructor got none.
   */
  public void setupPermissions() {
    setPermissions(tempPermissions != null ? tempPermissions : ServerPermissionChecker.getObserverPermissions());
    setChildrenViewPermissions(DefaultPermissionChecker.getNullPermissions());
  }

  /**
   * Order matters: the superclass setup runs first, then the group, permission checker and the
   * standard variables, functions, events and actions are registered for use by name elsewhere in
   * this class.
   */
  public void setupMyself() throws ContextException {
    LinkServer.setStartupSubStatus(getPath());

    super.setupMyself();

    setGroup("default");
    setPermissionChecker(LinkServer.getPermissionChecker());

    addVariableDefinition(VD_VISIBLE_CHILDREN);
    addVariableDefinition(VD_VISIBLE_INFO);
    addVariableDefinition(VD_PERMS);
    addFunctionDefinition(FD_INIT_ACTION);
    addFunctionDefinition(FD_STEP_ACTION);
    addEventDefinition(ED_VISIBLE_INFO_CHANGED);
    addEventDefinition(ED_VISIBLE_CHILD_ADDED);
    addEventDefinition(ED_VISIBLE_CHILD_REMOVED);

    EditPropertiesAction editPerms = new EditPropertiesAction(A_PERMS, Lsres.get().getString("conContextPermissions"),
        Lsres.get().getString("conEditContextPermissions"), this, Collections.singletonList(V_PERMS));
    editPerms.setIcon("cm_permissions");
    editPerms.setPermissions(ServerPermissionChecker.getAdminPermissions());
    // Negative index positions the permissions action relative to others, such as the replicate
    // action at -200.
    editPerms.setIndex(-300);
    addActionDefinition(editPerms);

    addActionDefinition(new MonitorRelatedEventsAction());
  }

  /**
   * During creation, no value can exist yet in storage, so each new variable is cached as absent
   * and its first read skips the DAO.
   */
  public void addVariableDefinition(VariableDefinition vd) {
    super.addVariableDefinition(vd);

    if (creationInProgress) {
      variableCache.put(vd.getName(), null);
    }
  }

  /**
   * Dedicated storage failures are logged and swallowed, so the definition stays registered even
   * if its table could not be made.
   */
  public void addEventDefinition(EventDefinition ed) {
    super.addEventDefinition(ed);

    try {
      if (ed.isDedicatedTablePreferred()) {
        prepareDedicatedStorage(ed);
      }
    } catch (Exception ex) {
      Logger.getLogger("ag.database").error("Error creating dedicated event tables for " + getPath() +
          ":" + ed.getName(), ex);
    }
  }

  /**
   * Finds or creates the event table for a definition that prefers a dedicated table, per context
   * or shared, and returns early if the database layer has not started.
   */
  private void prepareDedicatedStorage(EventDefinition def) throws Exception {
    if (!LinkServer.getDaoFactory().isStarted()) {
      Logger.getLogger("ag.database").warn("Database not initialized, cannot prepare event persistent storage");
      return;
    }

    // The context path is passed only for per-context tables; null asks for a table shared by all
    // contexts for this event name.
    EventStorage storage = LinkServer.getDaoFactory().getEventDao().getStorage(
        def.isPerContextTablePreferred() ? getPath() : null, def.getName(), true);

    // A new storage is needed when only the default storage was found, or when a per-context one
    // is wanted but the found storage belongs to no context.
    boolean needToCreate = storage.isDefault() || (def.isPerContextTablePreferred() && (storage.getContext() == null));

    if (needToCreate) {
      UniqueNameMaker unm = new UniqueStorageNameMaker();
      // Builds "ag_" plus, for per-context tables, the context name and an underscore, then the
      // event name; for context "dev1" and event "alarm" this is "ag_dev1_alarm", made unique
      // against existing table names and cut to 27 characters.
      String table = StringUtils.truncate(unm.makeUniqueName("ag_" +
          (def.isPerContextTablePreferred() ?
          (getName() + "_") : "") + def.getName()), 27);
      storage = new EventStorage(table, def.isPerContextTablePreferred() ? getPath() : null, def.getName());
      storage.setBindings(def.getPersistenceBindings());

      // Shared tables get their mapping added and are marked created here; per-context ones stay
      // uncreated so the branch below moves events into them on a later call.
      if (!def.isPerContextTablePreferred()) {

        try {
          LinkServer.getDaoFactory().addMapping(
              LinkServer.getDaoFactory().getEventDao().createEventMapping(storage), true, true);
        } catch (Exception ex) {
          throw ex;
        }

        storage.setCreated(true);
      }

      LinkServer.getDaoFactory().getEventDao().addStorage(storage);
    } else {
      // A storage not yet created receives the events already kept in the common table for the
      // same event, then is marked created even if the move failed and was logged.
      if (!storage.isCreated()) {
        EventStorage common = LinkServer.getDaoFactory().getEventDao().getStorage(null, storage.getEvent());
        try {
          LinkServer.getDaoFactory().getEventDao().moveEvents(common.getTable(), storage.getTable(),
              storage.getContext(), storage.getEvent(), def.getFormat(), def.getPersistenceBindings());
        } catch (Exception ex) {
          Logger.getLogger("ag.database").error("Error moving events into a newly created storage", ex);
        }

        storage.setCreated(true);
      }

      // A storage marked deleted is revived for reuse instead of being replaced.
      if (storage.isDeleted()) {
        storage.setDeleted(false);
      }

      // Bindings from the definition are copied only if the storage has none and the definition
      // has at least one.
      if ((storage.getBindings() == null) && (def.getPersistenceBindings() != null) && (def.getPersistenceBindings().size() > 0)) {
        storage.setBindings(def.getPersistenceBindings());
      }
    }
  }

  /**
   * Only adds debug logging of the "info" event's text; everything else is delegated unchanged.
   */
  protected Event fireEvent(EventDefinition ed, DataTable data, int level, Long id, Integer listener,
      CallerController caller, RequestController request) {

    if (ed.getName().equals("info")) {
      Logger.getLogger("ag.context.info").debug("Info event in context '" + getPath() + "': " +
          data.rec().getString("info"));
    }

    return super.fireEvent(ed, data, level, id, listener, caller, request);
  }

  /**
   * Saves the event through the DAO only if it has an expiration time, then offers it to each
   * configured writer; errors are logged per step so one failing writer does not stop the rest.
   */
  protected void postEvent(Event event, EventDefinition ed) {
    try {
      if (event.getExpirationtime() != null) {
        LinkServer.getDaoFactory().getEventDao().postEvent(event, ed);
      }
    } catch (Exception ex) {
      Logger.getLogger("ag.context.events").error("Error saving event '" + event + "': " + ex.getMessage(), ex);
    }

    // A snapshot copy of the runtime writer list is iterated.
    List<EventWriter> writers = new LinkedList<EventWriter>(LinkServer.getRuntimeConfig().getEventWriters());
    if (writers.size() > 0) {
      for (EventWriter writer : writers) {
        try {
          if (writer.shouldWrite(event)) {
            // Writers receive only events that have an ID; an event without one is logged as not
            // persistent.
            if (event.getId() != null) {
              writer.write(event);
            } else {
              Logger.getLogger("ag.context.events").warn("Cannot save event '" + event +
                  "' to custom storage as is it not persistent according to its definition");
            }
          }
        } catch (Exception ex) {
          Logger.getLogger("ag.context.events").warn("Error saving event to custom storage: " + writer, ex);
        }
      }
    }
  }

  /**
   * Returns the period of the first configured entry whose context mask matches the event's
   * context and whose event name equals the event's name; later matches are ignored, and null
   * means no override.
   */
  protected Long getUserDefinedExpirationPeriod(Event event) {
    for (EventExpirationTime et : LinkServer.getRuntimeConfig().getEventExpirationTimes()) {
      if (ContextUtils.matchesToMask(et.getMask(), event.getContext())
          && et.getEvent().equals(event.getName())) {
        return et.getPeriod();
      }
    }

    return null;
  }

  public void start() {
    LinkServer.setStartupSubStatus(getPath());

    super.start();
  }

  /**
   * Variable values are stored under the pair of context path and variable name, so a move or
   * destroy addresses all values by path.
   */
  private EntityReference createVariableKey(VariableDefinition vd) {
    return new EntityReference(getPath(), vd.getName());
  }

  /**
   * Reads a variable: cache first, then the DAO for persistent variables, or an empty table built
   * from the format otherwise; the caller always gets a clone, so changing it never changes the
   * cache.
   */
  protected DataTable executeDefaultGetterImpl(VariableDefinition vd, CallerController caller) throws ContextException {
    try {
      boolean hasCached = variableCache.containsKey(vd.getName());

      if (hasCached) {
        DataTable cached = variableCache.get(vd.getName());
        if (cached != null) {
          makeDataBlockIdsAvailableForController(cached, caller);
        }

        // A cached null is returned as null, meaning no stored value exists.
        return cached != null ? cached.clone() : null;
      }

      EntityReference key = createVariableKey(vd);
      DataTable data = null;

      if (vd.isPersistent()) {
        data = LinkServer.getDaoFactory().getDataTableDao().getDataTable(key);
        if (data != null) {
          // When the stored format equals the definition's format, the definition's own instance
          // replaces it so both share one object.
          if (Util.equals(vd.getFormat(), data.getFormat())) {
            Logger.getLogger("ag.context.variables").debug("Substituting persistent value format by definition's " +
                "instance for: " + key);
            data.setFormat(vd.getFormat());
          }
        }
      } else {
        TableFormat rf = vd.getFormat();
        if (rf == null) {
          // A non-persistent variable needs a fixed format to build an empty value; a null format
          // means the format is dynamic.
          throw new ContextException("Unable to instantiate variable with dynamic format");
        }

        data = new DataTable(rf);
      }

      // A missing value is cached as null even when caching is off, so later reads of an absent
      // persistent value do not reach the DAO again.
      if (vd.isValueCachingEnabled() || (data == null)) {
        variableCache.put(vd.getName(), (data != null ? data.clone() : null));
      }

      if (data != null) {
        makeDataBlockIdsAvailableForController(data, caller);
      }

      return data;
    } catch (Exception ex) {
      throw new ContextException(MessageFormat.
          format(Lsres.get().getString("conErrGettingPersistentProperty"), vd.getName()) + ex.getMessage(), ex);
    }
  }

  /**
   * Writes a value to the DAO if persistent and to the cache if caching is on; disabling caching
   * also drops any old cached value.
   */
  protected void executeDefaultSetterImpl(VariableDefinition vd, CallerController caller, DataTable value)
      throws ContextException {
    try {
      EntityReference key = createVariableKey(vd);
      boolean stored = false;

      if (vd.isPersistent()) {
        LinkServer.getDaoFactory().getDataTableDao().saveDataTable(key, value);
        stored = true;
      }

      if (vd.isValueCachingEnabled()) {
        variableCache.put(vd.getName(), value.clone());
        stored = true;
      } else {
        variableCache.remove(vd.getName());
      }

      // A value that is neither persisted nor cached would be lost, so this case is rejected and
      // wrapped in the catch below.
      if (!stored) {
        throw new ContextException("Unable to store value: variable is not persistent and value caching is disabled");
      }

      // Data block IDs are registered only after the value has been stored without error.
      makeDataBlockIdsAvailableForController(value, caller);
    } catch (Exception ex) {
      throw new ContextException(MessageFormat.
          format(Lsres.get().getString("conErrSettingPersistentProperty"), vd.getName()) + ex.getMessage(), ex);
    }
  }

  /**
   * Clears the cached value and hands the removed value, possibly null, to the DAO along with the
   * key.
   */
  public void removeVariableValue(VariableDefinition vd) {
    try {
      DataTable existing = variableCache.remove(vd.getName());
      EntityReference key = createVariableKey(vd);

      LinkServer.getDaoFactory().getDataTableDao().removeDataTable(key, existing);
    } catch (Exception ex) {
      throw new ContextRuntimeException(MessageFormat.
          format(Lsres.get().getString("conErrRemovingPersistentProperty"), vd.getName()) + ex.getMessage(), ex);
    }
  }

  /**
   * Leaves every group first, then destroys the context; stored variables, events and statistics
   * are deleted only when the context is not being moved, since moveInternal carries them over on
   * a move.
   */
  public void destroy(boolean moving) {
    // A copy of the groups is iterated so changes to the set made while leaving a group do not
    // disturb the loop.
    for (GroupContext gc : new LinkedList<GroupContext>(getGroups())) {
      try {
        gc.removeMember(this, false);
      } catch (ContextException ex) {
        Logger.getLogger("ag.context.variables").warn("Error removing context '" + getPath() +
            "' from group '" + gc.getPath() + "'", ex);
      }
    }

    // The path is captured before super.destroy so the deletions use the path the data was stored
    // under.
    String fullNameBackup = getPath();
    super.destroy(moving);

    if (!moving) {
      try {
        variableCache.clear();
        LinkServer.getDaoFactory().getDataTableDao().deleteDataTables(fullNameBackup);
        LinkServer.getDaoFactory().getEventDao().deleteEvents(fullNameBackup);
      } catch (Exception ex) {
        Logger.getLogger("ag.context.variables").warn("Error removing persistent " +
            "properties and events from context '" + getPath() + "'", ex);
      }

      if (contextStatistics != null) {
        contextStatistics.destroy();
      }
    }
  }

  /**
   * Encodes a table format for a caller, sending a short numeric ID instead of the full text once
   * the caller's data marks that ID as known; synchronized around the shared format cache and the
   * caller's map.
   */
  protected synchronized String encodeFormat(TableFormat format, CallerController caller) {
    if (format == null) {
      return null;
    } else {
      if ((format.getFieldCount() > 0) && (caller != null) && (caller.getCallerData() != null)) {
        ServerCallerData cd = (ServerCallerData) caller.getCallerData();

        // Formats get a server-wide ID, added to the cache on first use.
        Integer formatId = LinkServer.getFormatCache().getId(format);
        if (formatId == null) {
          formatId = LinkServer.getFormatCache().add(format);
        }

        Logger logger = Logger.getLogger("ag.protocol.caching");

        // Only an entry holding true lets the bare ID be sent, for example "17"; this method
        // itself only records false, meaning the format was sent.
        if ((cd.getKnownTableFormatIds().containsKey(formatId)) && (cd.getKnownTableFormatIds().get(formatId))) {
          if (logger.isDebugEnabled()) {
            logger.debug("Using format ID " + formatId + " instead of format: " + format.encode(true));
          }

          return String.valueOf(formatId);
        } else {
          if (logger.isDebugEnabled()) {
            logger.debug("Learning format with ID '" + formatId + "': " + format.encode(true));
          }

          // The first time, the result is the ID followed by the full encoding, for ID 17 "17"
          // then the format text, so the receiver can learn the pair.
          String res = formatId + format.encode(false);
          cd.getKnownTableFormatIds().put(formatId, false);
          return res;
        }
      } else {
        // Without caller data, or for a format with no fields, the full encoding is always sent.
        return format.encode(false);
      }
    }
  }

  /**
   * Adds the IDs of data blocks found in the table's 'A' type fields to the caller's set of
   * available data IDs; the server's own caller controller and callers without data are skipped.
   */
  private void makeDataBlockIdsAvailableForController(DataTable table, CallerController<ServerCallerData> caller) {
    if ((caller != null) && (caller != LinkServer.getCallerController()) && (caller.getCallerData() != null)) {
      for (DataRecord rec : table) {
        for (FieldFormat ff : rec.getFormat()) {
          if (ff.getType() == 'A') {
            Data db = rec.getData(ff.getName());
            if ((db != null) && (db.getId() != null)) {
              ((ServerCallerData) caller.getCallerData()).getAvailableDataIds().add(db.getId());
            }
          }
        }
      }
    }
  }

  /**
   * Registers a hidden persistent statistics variable with its own setter and builds the
   * statistics object from the variable's current value, so the variable must be defined before
   * getVariable is called.
   */
  protected void enableContextStatistics() throws ContextException {
    VariableDefinition vd = new VariableDefinition("contextStatistics", ContextStatistics.FORMAT, true, true);
    vd.setHidden(true);
    vd.setSetter(new ContextStatisticsSetter());
    addVariableDefinition(vd);

    contextStatistics = new ContextStatistics(getPath(),
        getVariable("contextStatistics", getContextManager().getCallerController()));
  }

  public ContextStatistics getContextStatistics() {
    return contextStatistics;
  }

  /**
   * Returns null when statistics are not enabled or the channel is unknown.
   */
  public StatisticsChannelProperties getStatisticsChannelProperties(String channel) throws ContextException {
    Statistics channelStatistics = contextStatistics != null ? contextStatistics.getChannelStatistics(channel) : null;
    return channelStatistics != null ? channelStatistics.getProperties() : null;
  }

  /**
   * Delegates to the statistics object, returning null if statistics were never enabled; any
   * failure is rewrapped as a ContextException.
   */
  public Map<Date, Number> getStatistics(String channel, String key, Expression expression, Evaluator evaluator,
      Date fromDate, int grouping,
      int aggregation, int changeType)
      throws ContextException
  {
    try {
      return contextStatistics != null ? contextStatistics.getStatistics(channel, key,
          expression,
          evaluator, fromDate,
          grouping,
          aggregation,
          changeType) : null;
    } catch (Exception ex) {
      throw new ContextException(ex.getMessage(), ex);
    }
  }

  /**
   * Precondition: enableContextStatistics must have run, because the statistics object is
   * dereferenced directly here.
   */
  public void saveStatistics() throws ContextException {
    executeDefaultSetter("contextStatistics", LinkServer.getCallerController(),
        getContextStatistics().toDataTable());
  }

  protected CallerController getEventBindingsCallerController() {
    return LinkServer.getCallerController();
  }

  protected EventDefinition getChangeEventDefinition() {
    // Clones the shared change definition so adding the binding does not alter ED_CHANGE for other
    // contexts.
    EventDefinition ed = ED_CHANGE.clone();
    ed.addPersistenceBinding(PersistentEvent.createPersistenceBinding(KEY_CHANGE_VARIABLE, "string", "s1", "variable"));
    return ed;
  }

  /**
   * Every action definition must be a ServerActionDefinition, since the cast registers this
   * context as its listener for state changes.
   */
  public void addActionDefinition(ActionDefinition def) {
    super.addActionDefinition(def);
    ((ServerActionDefinition) def).addPropertyChangeListener(this);
  }

  /**
   * Forwards an action definition change to clients as an actionStateChanged event, but only after
   * setup and while update events are on, and only if that event is defined.
   */
  public void propertyChange(PropertyChangeEvent evt) {
    Object source = evt.getSource();
    if (!(source instanceof ActionDefinition)) {
      return;
    }

    ActionDefinition aDef = (ActionDefinition) source;

    if (super.isSetupComplete() && super.isFireUpdateEvents()) {
      EventDefinition ed = getEventDefinition("actionStateChanged");

      if (ed != null) {
        fireEvent(ed.getName(), new DataTable(actDefToDataRecord(aDef)));
      }
    }
  }

  /**
   * Builds the perms value: one row per user holding a permission type on this path, with a user
   * column whose choices come from the users context and a type column whose choices come from the
   * permission checker.
   */
  public DataTable getVperms(VariableDefinition def, CallerController caller, RequestController request)
      throws ContextException {
    TableFormat rf = new TableFormat();
    rf.addTableValidator(new TableKeyFieldsValidator());
    FieldFormat ff = FieldFormat.create("<user><S><D=" + Cres.get().getString("user") + ">");
    Map<Object, String> userSelVals = new LinkedHashMap<Object, String>();
    List<Context> userContexts = ((ServerContext) LinkServer.getContextManager().get("users", caller)).
        getChildren(caller);

    for (Context con : userContexts) {
      userSelVals.put(con.getName(), con.getDescription());
    }

    ff.setSelectionValues(userSelVals);
    ff.setKeyField(true);
    rf.addField(ff);
    ff = FieldFormat.create("<type><S><D=" + Lsres.get().getString("userPermissions") + ">");
    ff.setSelectionValues(LinkServer.getPermissionChecker().getPermissions());
    rf.addField(ff);
    DataTable result = new DataTable(rf);

    // Distributed contexts are skipped; all others are treated as user contexts.
    for (Context con : userContexts) {
      if (con.isDistributed()) {
        continue;
      }

      UserContext uc = (UserContext) con;

      // The admin user and the caller are removed from the choices and never listed.
      if (uc.getName().equals("admin")) {
        userSelVals.remove(uc.getName());
        continue;
      }

      if (uc.getName().equals(caller.getUsername())) {
        userSelVals.remove(uc.getName());
        continue;
      }

      String type = LinkServer.getPermissionChecker().getType(uc.getUserPermissions(), getPath());
      // An empty type means the user has no permission on this path, so no row is added while the
      // user stays a choice.
      if (type.equals("")) {
        continue;
      }

      String accessToPermsTableType = LinkServer.getPermissionChecker().getType(caller.getPerms(), uc.getPath());

      // Users over whom the caller lacks admin rights are dropped from both the rows and the
      // choices.
      if (!accessToPermsTableType.equals("admin")) {
        userSelVals.remove(uc.getName());
        continue;
      }

      result.addRecord(new DataRecord(rf).addString(uc.getName()).addString(type));
    }

    return result;
  }

  /**
   * Applies each row by editing the named user's permissions table: an existing entry whose mask
   * equals this path gets the new type, otherwise a new entry is inserted first; rows for the
   * caller or with an unchanged type are skipped.
   */
  public void setVperms(VariableDefinition def, CallerController caller, RequestController request, DataTable value)
      throws ContextException {
    for (DataRecord rec : value) {
      String user = rec.getString(VF_PERMS_USER);
      String type = rec.getString(VF_PERMS_TYPE);
      String userContextName = ContextUtils.userContextName(user);
      UserContext uc = (UserContext) LinkServer.getContextManager().get(userContextName, caller);
      if (uc == null) {
        // A row naming an unknown user aborts the whole call; rows processed before it remain
        // saved.
        throw new ContextException(Cres.get().getString("conNotAvail") + userContextName);
      }

      if (uc.getName().equals(caller.getUsername())) {
        continue;
      }

      String curType = LinkServer.getPermissionChecker().getType(uc.getUserPermissions(), getPath());
      if (curType.equals(type)) {
        continue;
      }

      DataTable permsTable = uc.getVariable("permissions", caller);
      boolean found = false;

      for (Iterator iterator = permsTable.iterator(); iterator.hasNext();) {
        DataRecord ptrec = (DataRecord) iterator.next();
        String mask = ptrec.getString("mask");

        // Every entry whose mask equals this path is updated, not only the first.
        if (mask.equals(getPath())) {
          ptrec.setValue(VF_PERMS_TYPE, type);
          found = true;
        }
      }

      if (!found) {
        // The new entry fills the first two fields with this path and the type, in that order, and
        // goes at index 0.
        DataRecord newPtRec = new DataRecord(permsTable.getFormat()).addString(getPath()).addString(type);
        permsTable.addRecord(0, newPtRec);
      }

      uc.setVariable("permissions", caller, permsTable);
    }
  }

  /**
   * Moves a direct child to a new index; a path that does not resolve, or names a context that is
   * not a direct child, is silently ignored, and the result is always null.
   */
  public DataTable callFreorder(FunctionDefinition def, CallerController caller, RequestController request,
      DataTable parameters) throws ContextException {
    if (!isChildrenReorderable()) {
      throw new ContextException("Children reordering not allowed");
    }

    String child = parameters.rec().getString(FIF_REORDER_CHILD);
    int index = parameters.rec().getInt(FIF_REORDER_INDEX);
    Context con = getRoot().get(child, caller);

    if ((con != null) && (con.getParent() == this)) {
      reorderChild(con, index);
    }

    return null;
  }

  /**
   * Starts an action and returns its ID as a table; with no action name, the default action is
   * used, and if several are default the last one in the list wins.
   */
  public DataTable callFinitAction(FunctionDefinition def, CallerController<ServerCallerData> caller,
      RequestController request, DataTable parameters)
      throws ContextException {
    DataRecord rec = parameters.rec();

    String actionName = rec.getString("actionName");
    DataTable inputData = rec.getDataTable("inputData");
    DataTable initialParameters = rec.getDataTable("initialParameters");

    if (actionName == null) {
      for (ActionDefinition ad : getActionDefinitions(caller)) {
        if (ad.isDefault()) {
          actionName = ad.getName();
        }
      }

      if (actionName == null) {
        throw new ContextException("Default action not available in context '" + toDetailedString() + "'");
      }
    }

    ActionDefinition actionDef = getActionDefinition(actionName, caller);

    if (actionDef == null) {
      throw new ContextException("Action '" + actionName + "' not available in context '" + toDetailedString() + "'");
    }

    ActionIdentifier actionId = initAction(actionDef, new ServerActionInput(initialParameters), caller);
    // The new action's context is fetched back from the caller's action manager so the input data
    // can be applied to it before the first step.
    ActionContext actionContext = ((ServerCallerData) caller.getCallerData()).getActionManager().
        getActionContext(actionId);

    ServerActionHelper.setupInitParameters(actionContext, inputData, caller);

    ((ServerCallerData) caller.getCallerData()).addToActionHistory(
        new ActionHistoryItem(new Date(),
            getPath(), actionName, initialParameters));

    return ProtocolHandler.actionIdToDataTable(actionId);


  }

  /**
   * Steps an action; parameters with no records produce a response carrying null, as for the first
   * step after init.
   */
  public DataTable callFstepAction(FunctionDefinition def, CallerController caller, RequestController request,
      DataTable parameters) throws ContextException {
    ActionIdentifier actionId = ProtocolHandler.actionIdFromDataTable(parameters);

    if (actionId == null) {
      // A missing ID is a programming error here, so it throws IllegalArgumentException rather
      // than ContextException.
      throw new IllegalArgumentException("Action ID is null");
    }

    GenericActionResponse actionResponse = null;
    if (parameters.getRecordCount() > 0) {
      actionResponse = ProtocolHandler.actionResponseFromDataTable(
          parameters.rec().getDataTable(FIF_STEP_ACTION_ACTION_RESPONSE));
    } else {
      actionResponse = new GenericActionResponse(null);
    }

    GenericActionCommand actionCommand = stepAction(actionId, actionResponse, caller);
    DataTable result = new DataTable(def.getOutputFormat());
    result.addRecord()
        .setValue("actionCommand", ProtocolHandler.actionCommandToDataTable(actionCommand));

    return result;
  }

  /**
   * Checks the action's own permissions, or the context's if it has none, then registers a new
   * action context with the caller's action manager and returns its ID.
   */
  public ActionIdentifier initAction(ActionDefinition def, ServerActionInput actionInput,
      CallerController<ServerCallerData> caller) throws ContextException {
    Permissions perms = def.getPermissions();
    try {
      checkPermissions(perms != null ? perms : getPermissions(), caller);
    } catch (ContextSecurityException ex) {
      throw new ContextException(MessageFormat.format(Lsres.get().
          getString("conErrExecutingAction"), def.toString(), toString()) +
          ex.getMessage(), ex);
    }

    Logger.getLogger("ag.context.actions").debug("Trying to init action '" + def.getName() + "' of context '"
        + getPath() + "'");

    ActionManager actionManager = ((ServerCallerData) caller.getCallerData()).getActionManager();
    ServerActionContext actionContext = new ServerActionContext(def, this, caller);
    return actionManager.initAction(actionContext, actionInput);
  }

  /**
   * Returns null for an unknown action ID; otherwise repeats the permission check on each step and
   * passes the response to the action manager, whose command is cast to GenericActionCommand.
   */
  public GenericActionCommand stepAction(ActionIdentifier actionId, GenericActionResponse response,
      CallerController<ServerCallerData> caller) throws ContextException {
    ActionManager actionManager = ((ServerCallerData) caller.getCallerData()).getActionManager();
    ServerActionContext actionContext = (ServerActionContext) actionManager.getActionContext(actionId);

    if (actionContext == null) {
      return null;
    }

    ActionDefinition def = actionContext.getActionDefinition();

    try {
      checkPermissions(def.getPermissions() != null ? def.getPermissions() : getPermissions(),
          caller);
    } catch (ContextSecurityException ex) {
      throw new ContextException(MessageFormat.format(Lsres.get().
          getString("conErrExecutingAction"), def.toString(), toString()) +
          ex.getMessage(), ex);
    }

    Logger.getLogger("ag.context.actions").debug("Trying to step action '" + actionId + "'");

    ActionCommand cmd = actionManager.service(actionId, response);

    return (GenericActionCommand) cmd;
  }

  /**
   * Adds a replicate action accepting drops from each given context type, for example "device"
   * giving one TreeMask; the label depends on whether replication targets children.
   */
  protected void addReplicateAction(boolean toChildren, String ... contextTypes) {
    ReplicateAction replicateAction = new ReplicateAction(A_REPLICATE,
        toChildren ? Lsres.get().getString("conReplicateToChildren") : Cres.get().getString("replicate"),
        toChildren);
    List<ResourceMask> dropSources = new LinkedList<ResourceMask>();
    for (String contextType : contextTypes) {
      dropSources.add(new TreeMask(contextType));
    }
    replicateAction.setDropSources(dropSources);
    replicateAction.setIndex(-200);
    replicateAction.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(replicateAction);
  }

  /**
   * Tells clients about the child when it is visible, then clears the child's creation flag so its
   * later variable definitions no longer start as cached absent values.
   */
  public void addChild(Context child) {
    super.addChild(child);

    if (isVisibleChildrenAutoManagement() || isVisibleChild(child.getPath())) {
      fireVisibleChildAdded(child.getPath());
    }

    if (child instanceof BaseServerContext) {
      ((BaseServerContext) child).setCreationInProgress(false);
    }
  }

  /**
   * The removal event is fired before the child is detached, while its path and place are still
   * valid.
   */
  public void removeChild(Context child) {
    if (isVisibleChildrenAutoManagement() || isVisibleChild(child.getPath())) {
      fireVisibleChildRemoved(child.getPath());
    }

    super.removeChild(child);
  }

  /**
   * After the superclass move, stored variables and events are moved from the old path to the new
   * one, followed by statistics, so data stays keyed by the current path.
   */
  protected void moveInternal(String oldPath, String oldName, String newPath, String newName) throws ContextException {
    super.moveInternal(oldPath, oldName, newPath, newName);

    try {
      LinkServer.getDaoFactory().getDataTableDao().moveDataTables(oldPath, newPath);
      LinkServer.getDaoFactory().getEventDao().moveEvents(oldPath, newPath);
    } catch (DaoException ex) {
      throw new ContextException(ex);
    }

    if (contextStatistics != null) {
      contextStatistics.moveTo(newPath);
    }
  }

  public DataTable getVvisibleChildren(VariableDefinition def, CallerController caller, RequestController request)
      throws ContextException {
    DataTable res = new DataTable(def.getFormat());
    for (Context con : getVisibleChildren(caller)) {
      res.addRecord().addString(con.getPath());
    }

    return res;
  }

  /**
   * Resolves each visible path and keeps contexts the caller has permissions for or is allowed to
   * see; paths that no longer resolve are dropped.
   */
  public List<Context> getVisibleChildren(CallerController caller) {
    List<Context> children = new LinkedList<Context>();
    for (String child : getVisibleChildrenImpl(caller)) {
      ServerContext cur = (ServerContext) LinkServer.getContextManager().get(child, caller);
      if (cur != null && (checkPermissionsMessage(cur.getPermissions(), caller, cur) == null ||
          getPermissionChecker().canSee(caller.getPerms(), child))) {
        children.add(cur);
      }
    }

    return children;
  }

  /**
   * The set keeps first insertion order and removes duplicates: explicit children come first,
   * then, if auto management is on, each real child not hidden by a group.
   */
  protected Collection<String> getVisibleChildrenImpl(CallerController caller) {
    Collection<String> children = new LinkedHashSet<String>();

    // Explicitly added children are held weakly; references to collected contexts are dropped here
    Iterator<WeakReference<Context>> iterator = visibleChildren.iterator();
    while (iterator.hasNext()) {
      WeakReference<Context> ref = iterator.next();
      Context context = ref.get();
      if (context != null) {
        children.add(context.getPath());
      } else {
        iterator.remove();
      }
    }

    if (isVisibleChildrenAutoManagement()) {
      for (Context con : getChildren(caller)) {
        if (con instanceof ServerContext && !(((ServerContext) con).shouldBeHidden())) {
          children.add(con.getPath());
        }
      }
    }

    return children;
  }

  /**
   * Compares by path, so two references to contexts with the same path count as one; cleared
   * references are skipped but not removed here.
   */
  private boolean isVisibleChild(String path) {
    for (WeakReference<Context> ref : visibleChildren) {
      Context context = ref.get();
      if (context != null && context.getPath().equals(path)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Hidden when at least one group it belongs to hides its members.
   */
  public boolean shouldBeHidden() {
    for (GroupContext gc : getGroups()) {
      if (gc.isHidesMembers()) {
        return true;
      }
    }

    return false;
  }

  public void addVisibleChild(String path) {
    addVisibleChild(path, true);
  }

  /**
   * isFull tells whether the argument is already a full path or a name relative to this context;
   * an unknown path throws IllegalStateException, and an already visible path fires no event.
   */
  public void addVisibleChild(String name, boolean isFull) {
    String path = isFull ? name : ContextUtils.createName(getPath(), name);
    Context context = getRoot().get(path, LinkServer.getCallerController());
    if (context == null) {
      throw new IllegalStateException(Cres.get().getString("conNotAvail") + path);
    }

    if (!isVisibleChild(context.getPath()) && visibleChildren.add(new WeakReference<Context>(context))) {
      fireVisibleChildAdded(path);
    }
  }

  /**
   * Events are suppressed until setup completes and while update events are off.
   */
  public void fireVisibleChildAdded(String path) {
    if (isSetupComplete() && isFireUpdateEvents()) {
      fireEvent("visibleChildAdded", new Object[]{path});
    }
  }

  public void removeVisibleChild(String path) {
    removeVisibleChild(path, true);
  }

  /**
   * Removes every reference whose context has the given path and fires one removal event only if
   * something was removed.
   */
  protected void removeVisibleChild(String name, boolean isFull) {
    String path = isFull ? name : ContextUtils.createName(getPath(), name);

    boolean removed = false;
    Iterator<WeakReference<Context>> iterator = visibleChildren.iterator();
    while (iterator.hasNext()) {
      Context context = iterator.next().get();
      if (context != null && context.getPath().equals(path)) {
        iterator.remove();
        removed = true;
      }
    }

    if (removed) {
      fireVisibleChildRemoved(path);
    }
  }

  public void fireVisibleChildRemoved(String path) {
    if (isSetupComplete() && isFireUpdateEvents()) {
      fireEvent("visibleChildRemoved", new Object[]{path});
    }
  }

  /**
   * Any icon change is reported to clients as a visibleInfoChanged event.
   */
  protected void setIconId(String iconId) {
    super.setIconId(iconId);
    fireEvent("visibleInfoChanged");
  }

  protected void addHelpAction(String helpId) throws ContextException {
    addActionDefinition(new ShowHelpAction(helpId));
  }

  /**
   * setVariableField is expected to report true when the stored value changed, so an unchanged
   * value fires no event.
   */
  protected void setDynamic(boolean dynamic) throws ContextException {
    if (setVariableField("visibleInfo", "dynamic", dynamic, LinkServer.getCallerController())) {
      fireEvent("visibleInfoChanged");
    }
  }

  public void setExpanded(boolean dynamic) throws ContextException {
    if (setVariableField("visibleInfo", "expanded", dynamic, LinkServer.getCallerController())) {
      fireEvent("visibleInfoChanged");
    }
  }

  /**
   * Reordering cannot be turned on while sorting or concurrency of children is on; turning it on
   * adds the reorder function and turning it off removes it, each only when needed.
   */
  protected void setChildrenReorderable(boolean childrenReorderable) throws ContextException {
    if (childrenReorderable && isChildrenSortingEnabled()) {
      throw new IllegalStateException("Cannot enable children reordering if children sorting enabled");
    }

    if (childrenReorderable && isChildrenConcurrencyEnabled()) {
      throw new IllegalStateException("Cannot enable children reordering is children concurrency enabled");
    }

    if (setVariableField("visibleInfo", "childrenReorderable", childrenReorderable,
        LinkServer.getCallerController())) {
      fireEvent("visibleInfoChanged");
    }

    if (childrenReorderable) {
      if (getFunctionDefinition("reorder") == null) {
        addFunctionDefinition(new FunctionDefinition("reorder", FIFT_REORDER, TableFormat.EMPTY_FORMAT));
      }
    } else {
      if (getFunctionDefinition("reorder") != null) {
        removeFunctionDefinition("reorder");
      }
    }
  }

  /**
   * Reads the flag from the visibleInfo variable, so it reflects the last value set through
   * setChildrenReorderable.
   */
  protected boolean isChildrenReorderable() throws ContextException {
    return getVariable("visibleInfo", LinkServer.getCallerController()).rec().
        getBoolean("childrenReorderable");
  }

  protected void setCreationInProgress(boolean creationInProgress) {
    this.creationInProgress = creationInProgress;
  }

  /**
   * Lets UniqueNameMaker check a candidate table name against the tables of all known event
   * storages.
   */
  private static final class UniqueStorageNameMaker extends UniqueNameMaker {

    protected boolean exists(String name) {
      for (EventStorage es : LinkServer.getDaoFactory().getEventDao().getStorages()) {
        if (name.equals(es.getTable())) {
          return true;
        }
      }

      return false;
    }
  }

  /**
   * Adds the contextStatus variable, readable by anyone, and the contextStatusChanged event at
   * level 1 with the given expiration period, on top of the superclass status support.
   */
  protected void enableStatus(long statusChangeEventExpirationPeriod) throws ContextException {
    super.enableStatus(statusChangeEventExpirationPeriod);
    VariableDefinition vd = new VariableDefinition("contextStatus", VFT_CONTEXT_STATUS, true, false,
        Lsres.get().getString("conContextStatus"));
    vd.setReadPermissions(DefaultPermissionChecker.getNullPermissions());
    addVariableDefinition(vd);
    EventDefinition ed = new EventDefinition("contextStatusChanged", EFT_CONTEXT_STATUS_CHANGED,
        Lsres.get().getString("conStatusChanged"),
        "default");
    ed.setLevel(1);
    ed.setExpirationPeriod(statusChangeEventExpirationPeriod);
    ed.setPermissions(DefaultPermissionChecker.getNullPermissions());
    addEventDefinition(ed);
  }

  /**
   * With no status set, both fields are null.
   */
  public DataTable getVcontextStatus(VariableDefinition def, CallerController caller, RequestController request)
      throws ContextException {
    ContextStatus status = getStatus();
    return new DataTable(def.getFormat(),
        status != null ? status.getStatus() : null,
        status != null ? status.getComment() : null);
  }

  /**
   * Fires two events: an "updated" event carrying the new contextStatus value, then
   * contextStatusChanged with the old status included.
   */
  protected void fireStatusChanged(int status, String comment, int oldStatus) {
    DataTable statusVariableValue = new DataTable(VFT_CONTEXT_STATUS, status, comment);
    fireEvent("updated", "contextStatus", statusVariableValue);
    fireEvent("contextStatusChanged", status, comment, oldStatus);
  }

  protected DataTable fetchVariableStatuses() throws ContextException {
    return executeDefaultGetter("variableStatuses", LinkServer.getCallerController());
  }

  protected void persistVariableStatuses(DataTable statuses) throws ContextException {
    setVariable("variableStatuses", LinkServer.getCallerController(), statuses);
  }

  /**
   * Compares hidden state before and after joining, so the parent fires a removal event only when
   * this group is the first to hide the context.
   */
  public void addedToGroup(GroupContext groupContext) {
    boolean shouldBeHidden = shouldBeHidden();

    groups.add(groupContext);

    if (!shouldBeHidden && shouldBeHidden()) {
      Context parent = getParent();
      if (parent instanceof BaseServerContext) {
        ((BaseServerContext) parent).fireVisibleChildRemoved(getPath());
      }
    }
  }

  /**
   * The reverse of addedToGroup: the parent announces the context again only if leaving this group
   * makes it visible.
   */
  public void removedFromGroup(GroupContext groupContext) {
    boolean shouldBeHidden = shouldBeHidden();

    groups.remove(groupContext);

    if (shouldBeHidden && !shouldBeHidden()) {
      Context parent = getParent();
      if (parent instanceof BaseServerContext) {
        ((BaseServerContext) parent).fireVisibleChildAdded(getPath());
      }
    }
  }

  /**
   * Returns the live set, not a copy, so callers iterating it while membership changes must copy
   * it first, as destroy does.
   */
  public Set<GroupContext> getGroups() {
    return groups;
  }

  /**
   * Appends the status code to the base icon, for example icon "device" with status 2 gives
   * "device_2"; without a status the base icon is returned.
   */
  public String getCurrentIconId() throws ContextException {
    ContextStatus cs = getStatus();
    if (cs != null) {
      return getIconId() + ICON_STATUS_SEPARATOR + cs.getStatus();
    } else {
      return getIconId();
    }
  }

  protected void setVisibleChildrenAutoManagement(boolean visibleChildrenAutoManagement) {
    this.visibleChildrenAutoManagement = visibleChildrenAutoManagement;
  }

  public boolean isVisibleChildrenAutoManagement() {
    return visibleChildrenAutoManagement;
  }
}
