/*
 * Manages a container context whose children are editable contexts. The persisted "childList"
 * variable records each child's name, read-only flag and type. setupMyself registers the create,
 * delete and makeCopy functions and the related actions. setupChildren rebuilds the children from
 * childList. createChildren and destroyChild change the live children and rewrite childList while
 * holding that variable's write lock, using a clone-modify-set pattern. callFmakeCopy builds a new
 * child from another context's childInfo, then pulls copy data from the source and applies it to
 * the new child through its "copy" function.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableData;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.event.EventLevel;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.EditableChildrenContextConstants;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.Pair;
import com.renretec.aggregate.common.util.UniqueNameMaker;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.SearchFilterAction;
import com.renretec.linkserver.action.common.CreateAction;
import com.renretec.linkserver.action.common.CreateFromTemplateAction;
import com.renretec.linkserver.action.common.ExportAction;
import com.renretec.linkserver.action.common.ImportAction;
import com.renretec.linkserver.event.EventHelper;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.user.UserContext;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public abstract class EditableChildrenContext<C extends ServerContext, M extends ServerContextManager> extends BaseServerContext<C, M> implements EditableChildrenContextConstants {
  /**
   * Input format of the makeCopy function. Its fields are added in the static block below;
   * "context" holds the path of the source that callFmakeCopy resolves from the root.
   */
  public static final TableFormat FIFT_MAKE_COPY = new TableFormat(1, 1);
  private static final TableFormat FIFT_DELETE = new TableFormat(1, 1, "<name><S>");
  /**
   * Format of the persisted childList variable: one record per child, holding the name, read-only
   * flag and type that buildChild later receives.
   */
  private static final TableFormat VFT_CHILD_LIST = new TableFormat();
  /**
   * Single-field table that getMakeCopyData uses to name the paths which should receive a source's
   * copy data.
   */
  public static final TableFormat FORMAT_COPY_DATA_RECIPIENTS = FieldFormat.create("<recipient><S>").wrap();

  /**
   * Appended to the source name when a copy is made inside the same container, so that the new
   * name does not start out equal to the source's name.
   */
  public static final String COPY_SUFFIX = "_copy";

  static {
    FIFT_MAKE_COPY.addField("<context><S>");
    FIFT_MAKE_COPY.addField("<name><S><F=N>");
    FIFT_MAKE_COPY.addField("<description><S><F=N>");
    FIFT_MAKE_COPY.addField("<containerType><S><F=N>");
    FIFT_MAKE_COPY.addField("<containerTypeDescription><S><F=N>");
    FIFT_MAKE_COPY.addField("<containerName><S><F=N>");

    VFT_CHILD_LIST.addField("<name><S>");
    VFT_CHILD_LIST.addField("<readonly><B>");
    VFT_CHILD_LIST.addField("<type><S><F=N>");
  }

  private final String objectName;
  /**
   * Read only in setupMyself, so setAllowMakeCopy must be called before setup for it to change
   * which definitions are registered.
   */
  private boolean allowMakeCopy = true;
  /**
   * Non-null only after allowGrouping; setupChildren reads it to decide whether a sibling groups
   * context is created.
   */
  private String groupsContextDescription;

  private final TableFormat childInfoFormat;
  private final String childType;

  public EditableChildrenContext(String name, String objectName, Class<? extends EditableChildContext> childClass, TableFormat childInfoFormat) {
    this(name, objectName, ContextUtils.getTypeForClass(childClass), childInfoFormat);
  }

  public EditableChildrenContext(String name, String objectName, String childType, TableFormat childInfoFormat) {
    super(name);
    this.objectName = objectName;
    this.childType = childType;

    this.childInfoFormat = childInfoFormat;

    // Lets setupChildren hand its per-child build tasks to executeTasks with concurrency enabled.
    setChildrenConcurrencyEnabled(true);
  }

  @Override
  public void setupMyself() throws ContextException {
    super.setupMyself();

    // childList can change at runtime through create, delete and makeCopy, so the context is
    // marked dynamic.
    setDynamic(true);

    FunctionDefinition fd;

    // Without a child info format there is no parameter table for "create", so the function is
    // only offered when one is given.
    if (childInfoFormat != null) {
      fd = new FunctionDefinition("create", childInfoFormat, TableFormat.EMPTY_FORMAT, Cres.get().getString("create"), "default");
      fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
      addFunctionDefinition(fd);
    }

    fd = new FunctionDefinition("delete", FIFT_DELETE, TableFormat.EMPTY_FORMAT, Cres.get().getString("delete"), "default");
    fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addFunctionDefinition(fd);

    // Hidden, and writable only with admin permissions; setVchildList removes duplicate names
    // before the value is stored.
    VariableDefinition vd = new VariableDefinition("childList", VFT_CHILD_LIST, true, true);
    vd.setHidden(true);
    vd.setWritePermissions(ServerPermissionChecker.getAdminPermissions());
    addVariableDefinition(vd);

    // makeCopy and createFromTemplate are registered together, so setAllowMakeCopy(false) removes
    // both.
    if (allowMakeCopy) {
      fd = new FunctionDefinition("makeCopy", FIFT_MAKE_COPY, REPLICATE_OUTPUT_FORMAT, Lsres.get().getString("ecMakeCopy"), "default");
      fd.setPermissions(ServerPermissionChecker.getManagerPermissions());
      addFunctionDefinition(fd);

      ServerActionDefinition createFromTemplate = new ServerActionDefinition("createFromTemplate", CreateFromTemplateAction.class);
      createFromTemplate.setIconId("cm_make_copy");
      createFromTemplate.setDescription(Lsres.get().getString("ecCreateFromTemplate"));
      // The template action only accepts contexts of this container's child type.
      createFromTemplate.setAcceptedContextTypes(new String[] {getChildType()});
      createFromTemplate.setIndex(-200);
      createFromTemplate.setPermissions(ServerPermissionChecker.getManagerPermissions());
      addActionDefinition(createFromTemplate);
    }

    addReplicateAction(true, getChildType());

    setupImportAction();
    setupExportAction();
    setupFilterAction();
  }

  protected void setupImportAction() {
    ServerActionDefinition importAction = new ServerActionDefinition("import", Cres.get().getString("import"), ImportAction.class);
    importAction.setIconId("cm_import");
    importAction.setIndex(-300);
    importAction.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(importAction);
  }

  protected void setupExportAction() {
    ServerActionDefinition exportAction = new ServerActionDefinition("export", Cres.get().getString("export"), ExportAction.class);
    exportAction.setIconId("cm_export");
    exportAction.setIndex(-300);
    exportAction.setPermissions(ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(exportAction);
  }

  protected void setupFilterAction() {
    ServerActionDefinition filter = new ServerActionDefinition("filter", SearchFilterAction.class);
    filter.setIconId("cm_system_tree");
    filter.setDescription(Lsres.get().getString("ecSearchFilter"));
    filter.setIndex(-300);
    addActionDefinition(filter);
  }

  @Override
  public void setupChildren() throws ContextException {
    // Grouping must be enabled before children are built, because enableGrouping registers the
    // groups context's path as a visible child.
    setVisibleChildrenAutoManagement(true);

    if (groupsContextDescription != null) {
      enableGrouping(groupsContextDescription);
    }

    // The stored childList is the only source of the children rebuilt here; a name missing from it
    // is not restored.
    DataTable members = getVariable("childList", getContextManager().getCallerController());

    List<Callable<Object>> tasks = new LinkedList<Callable<Object>>();

    for (final DataRecord rec : members) {
      final String cname = rec.getString("name");

      Callable<Object> task = new Callable<Object>() {

        @Override
        public Object call() throws Exception {
          try {
            EditableChildContext child = buildChild(cname, rec.getBoolean("readonly"), rec.getString("type"));
            addChild((C) child);
          } catch (Throwable ex) {
            // A child that fails is logged and skipped, so one broken record does not stop the
            // rest of the children from loading.
            Log.CONTEXT_CHILDREN.error("Error creating child '" + cname + "' of context '" + getPath() + "': " + ex.getMessage(), ex);
          }

          return null;
        }
      };

      tasks.add(task);
    }

    executeTasks(tasks);
  }

  /**
   * Undoes enableGrouping. The groups context is removed from the parent only if it exists and is
   * still listed among this context's visible children.
   */
  public void teardown() {
    Context groupsContext = getParent().getChild(getGroupsContextName(), getContextManager().getCallerController());
    if (groupsContext != null && getVisibleChildren(getContextManager().getCallerController()).contains(groupsContext)) {
      getParent().removeChild(getGroupsContextName());
    }
  }

  public String getObjectName() {
    return objectName;
  }

  /**
   * The overloads below fill a null description, help ID and permissions. With null, the action
   * text falls back to the generic "create" string and the permissions to manager permissions.
   */
  protected void addCreateAction(boolean redirectToConfigure) {
    addCreateAction(redirectToConfigure, null, null);
  }

  protected void addCreateAction(boolean redirectToConfigure, String description) {
    addCreateAction(redirectToConfigure, description, null);
  }

  protected void addCreateAction(boolean redirectToConfigure, String description, String helpId) {
    addCreateAction(redirectToConfigure, description, helpId, null);
  }

  protected void addCreateAction(boolean redirectToConfigure, String description, String helpId, Permissions permissions) {
    String header = Cres.get().getString("properties") + " - " + getObjectName();

    CallFunctionAction addOp = new CallFunctionAction("create", description != null ? description : Cres.get().getString("create"), this, "create");
    addOp.setIconId("cm_create");

    addOp.setShowParamsDialog(true);
    addOp.setParamsDialogHeader(header);
    addOp.setHelpId(helpId);

    // With a redirect, the function call is wrapped in a CreateAction that also names "configure".
    // The wrapper becomes the default, permission-checked action and addOp is not registered by
    // itself.
    if (redirectToConfigure) {
      CreateAction ca = new CreateAction(addOp, "configure");
      ca.setDefault(true);
      ca.setPermissions(permissions != null ? permissions : ServerPermissionChecker.getManagerPermissions());
      addActionDefinition(ca);
    } else {
      addOp.setDefault(true);
      addOp.setPermissions(permissions != null ? permissions : ServerPermissionChecker.getManagerPermissions());
      addActionDefinition(addOp);
    }
  }

  /**
   * The groups context is added to the parent, as a sibling of this context, and is then exposed
   * here as a visible child by its path.
   */
  protected void enableGrouping(String groupsContextDescription) {
    String name = getGroupsContextName();
    UserContext userContext = getUserContext();

    GroupsContext groups = buildGroupsContext(name, groupsContextDescription, userContext);
    getParent().addChild(groups);
    addVisibleChild(groups.getPath(), true);
  }

  protected UserContext getUserContext() {
    // Returns null when the parent is absent or is not a user context; buildGroupsContext then
    // receives that null.
    return getParent() != null && getParent() instanceof UserContext ? (UserContext) getParent() : null;
  }

  protected GroupsContext buildGroupsContext(String name, String description, UserContext userContext) {
    return new GroupsContext(userContext, name, description, this, getChildType());
  }

  public String getGroupsContextName() {
    return ContextUtils.groupsContextName(getName());
  }

  public String getChildType() {
    return childType;
  }

  protected abstract EditableChildContext buildChild(String cname, boolean readOnly, String type) throws ContextException;

  /**
   * Resolves the type through getChildTypeByChildInfo, which returns null unless overridden, and
   * starts the child once it has been created.
   */
  public EditableChildContext createChild(CallerController caller, String cname, boolean readOnly, final DataTable childInfo) throws ContextException {
    return createChild(caller, cname, readOnly, getChildTypeByChildInfo(childInfo), childInfo, true);
  }

  public EditableChildContext createChild(CallerController caller, String cname, boolean readOnly, String type, final DataTable childInfo, boolean start) throws ContextException {
    // get(0) is reached only on success. If the single task failed, createChildren throws before
    // returning, so the list is never empty here.
    return createChildren(caller, Collections.singletonMap(cname, childInfo), readOnly, type, start).get(0);
  }

  /**
   * Each task runs one after another on the calling thread and returns a pair of created child or
   * error. Failures therefore do not stop the other entries. Example: for names a, b and c where b
   * already exists, a and c are built, added to childList and started, and then the error for b is
   * thrown.
   */
  public List<EditableChildContext> createChildren(CallerController caller, Map<String, DataTable> children, boolean readOnly, String type, boolean start) throws ContextException {
    List<Callable<Pair<EditableChildContext, Throwable>>> tasks = new LinkedList<Callable<Pair<EditableChildContext, Throwable>>>();

    for (final Map.Entry<String, DataTable> entry : children.entrySet()) {
      final String cname = entry.getKey();
      final DataTable childInfo = entry.getValue();

      Callable<Pair<EditableChildContext, Throwable>> task = new Callable<Pair<EditableChildContext, Throwable>>() {

        @Override
        public Pair<EditableChildContext, Throwable> call() {
          try {
            // A null or empty name, or one already used by a live child, fails only that entry.
            if (cname == null || cname.length() == 0) {
              throw new ContextException(Lsres.get().getString("ecNameIsRequired"));
            }

            Context existing = getChild(cname, getContextManager().getCallerController());

            if (existing != null) {
              throw new ContextException(MessageFormat.format(Lsres.get().getString("ecAlreadyExists"), getObjectName()) + cname);
            }

            EditableChildContext child = buildChild(cname, readOnly, type);
            // The creation flag is set on the child before addChild and before its childInfo
            // settings are applied.
            child.setCreationInProgress(true);

            // The description is taken only when childInfo has a first record and a "description"
            // field; otherwise the child keeps whatever buildChild gave it.
            if (childInfo != null && childInfo.rec() != null && childInfo.getFormat().hasField("description")) {
              child.setDescription(childInfo.rec().getString("description"));
            }

            addChild((C) child);

            VariableDefinition vd = child.getVariableDefinition("childInfo");

            if (vd != null) {
              DataTable settings = new SimpleDataTable(vd.getFormat());
              // The incoming parameters are copied into a table of the child's own childInfo
              // format, so fields that the two formats do not share are left out of the settings.
              DataTableReplication.copy(childInfo, settings, true, true, true);

              child.setVariable(vd.getName(), getContextManager().getCallerController(), settings);
            }

            return new Pair<EditableChildContext, Throwable>(child, null);
          } catch (Throwable ex) {
            return new Pair<EditableChildContext, Throwable>(null, ex);
          }
        }
      };

      tasks.add(task);
    }

    List<EditableChildContext> created = new LinkedList<EditableChildContext>();
    List<Throwable> errors = new LinkedList<Throwable>();

    for (Callable<Pair<EditableChildContext, Throwable>> task : tasks) {
      Pair<EditableChildContext, Throwable> result;

      try {
        result = task.call();
      } catch (Exception ex) {
        throw new ContextException("Unexpected task exception: " + ex.getMessage(), ex);
      }

      if (result.getFirst() != null) {
        created.add(result.getFirst());
      } else if (result.getSecond() != null) {
        errors.add(result.getSecond());
      } else {
        // A pair that holds neither a child nor an error breaks the task contract, and the whole
        // batch is aborted.
        throw new ContextException("Neither new context nor error was produced");
      }
    }

    VariableData vdata = getVariableData("childList");

    // childList is cloned, extended and stored back under its write lock, so parallel creates or
    // deletes cannot lose each other's records.
    vdata.getReadWriteLock().writeLock().lock();
    try {
      // Setting child list variable
      DataTable childList = getVariableClone("childList", getContextManager().getCallerController());

      for (EditableChildContext child : created) {
        // Every record gets the same readOnly flag and type, taken from this call's arguments, not
        // from each child.
        childList.addRecord().addString(child.getName()).addBoolean(readOnly).addString(type);
      }

      if (isChildrenSortingEnabled()) {
        childList.sort("name", true);
      }

      setVariable("childList", getContextManager().getCallerController(), childList);
    } finally {
      vdata.getReadWriteLock().writeLock().unlock();
    }

    // Start and events happen only after childList is saved, so a started child is already in the
    // persisted list.
    for (EditableChildContext child : created) {
      if (start) {
        child.start();
      }

      EventHelper.fireInfoEvent(this, EventLevel.INFO, MessageFormat.format(Lsres.get().getString("ecCreatedNew"), getObjectName()) + child.toString());
      EventHelper.fireInfoEvent(child, EventLevel.INFO, Cres.get().getString("creation"));

      // Firing only if the root defines the event
      if (getRoot().getEventDefinition("contextCreated") != null) {
        getRoot().fireEvent("contextCreated", new Object[] {child.getPath()});
      }
    }

    // Only the first error is rethrown. The others are dropped, and the successfully created
    // children stay in place.
    if (errors.size() > 0) {
      Throwable th = errors.get(0);
      throw new ContextException(th.getMessage(), th);
    }

    return created;
  }

  @Override
  protected void reorderChild(C child, int index) {
    try {
      index--;

      VariableData vdata = getVariableData("childList");

      vdata.getReadWriteLock().writeLock().lock();
      try {
        DataTable mv = getVariableClone("childList", getContextManager().getCallerController());
        DataRecord record = mv.select("name", child.getName());
        if (record == null) {
          // A live child with no childList record is reported as an illegal state instead of being
          // reordered silently.
          throw new IllegalStateException("Record not found for child: " + child.getName());
        }
        mv.reorderRecord(record, index);
        setVariable("childList", getContextManager().getCallerController(), mv);
      } finally {
        vdata.getReadWriteLock().writeLock().unlock();
      }
    } catch (ContextException ex) {
      throw new IllegalStateException(ex);
    }
    // We call reorderChild after the save to variable value
    super.reorderChild(child, index);
  }

  /**
   * A name with no childList record does nothing and fires no event. A read-only record throws,
   * and the error is wrapped as a ContextRuntimeException because this method declares no checked
   * exceptions.
   */
  public void destroyChild(String cname) {
    try {
      C child = null;

      VariableData vdata = getVariableData("childList");

      vdata.getReadWriteLock().writeLock().lock();
      try {
        DataTable childList = getVariableClone("childList", getContextManager().getCallerController());

        DataRecord rec = childList.select("name", cname);

        if (rec != null) {
          // The child is looked up while the lock is held. If the record exists but there is no
          // live child, the record is still removed and no events are fired.
          child = getChild(cname, getContextManager().getCallerController());

          if (!rec.getBoolean("readonly")) {
            childList.removeRecords(rec);
            setVariable("childList", getContextManager().getCallerController(), childList);
          } else {
            throw new ContextException(Lsres.get().getString("ecUnableToDeleteReadonlyCon") + child.toString());
          }
        }
      } finally {
        vdata.getReadWriteLock().writeLock().unlock();
      }

      if (child != null) {
        // A child that has already been detached from its parent is not destroyed again; only the
        // event is fired for it.
        if (child.getParent() != null) {
          super.destroyChild(child, false);
        }

        EventHelper.fireInfoEvent(this, EventLevel.INFO, MessageFormat.format(Lsres.get().getString("ecDestroyed"), getObjectName()) + child.toString());

        // Firing only if the root defines context events
        if (getRoot().getEventDefinition("contextCreated") != null) {
          getRoot().fireEvent("contextDestroyed", new Object[] {child.getPath()});
        }
      }
    } catch (ContextException ex) {
      throw new ContextRuntimeException(ex.getMessage(), ex);
    }
  }

  /**
   * Duplicate names are dropped, keeping the first occurrence, before the default setter stores
   * the table. For example, names a, b and a keep a and b. The i-- step re-checks the record that
   * moves into the removed slot.
   */
  public void setVchildList(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    Set<String> children = new LinkedHashSet<String>();
    for (int i = 0; i < value.getRecordCount(); i++) {
      DataRecord rec = value.getRecord(i);
      String cname = rec.getString("name");

      if (children.contains(cname)) {
        Log.CONTEXT_CHILDREN.error("Fixing duplicate child '" + cname + "' of " + getPath());
        value.removeRecord(i);
        i--;
      } else {
        children.add(cname);
      }
    }

    executeDefaultSetter(def, caller, value);
  }

  public DataTable callFcreate(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    // The new child is always writable and started. Its name comes from the first parameter
    // record, and the full parameter table is passed as its childInfo.
    createChild(caller, parameters.rec().getString("name"), false, getChildTypeByChildInfo(parameters), parameters, true);

    return null;
  }

  public DataTable callFdelete(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    destroyChild(parameters.rec().getString("name"));
    return null;
  }

  /**
   * A copy is made in this order: create the clone from the source's childInfo, copy runtimeData
   * if the source defines it, fetch copy data from the source, finish the clone, and apply the
   * data through the clone's "copy" function, whose result is returned.
   */
  public DataTable callFmakeCopy(FunctionDefinition def, CallerController caller, RequestController request, DataTable parameters) throws ContextException {
    String cname = parameters.rec().getString("context");

    Context source = getRoot().get(cname, caller);

    if (source == null) {
      throw new ContextException(Cres.get().getString("conNotAvail") + cname);
    }

    // The source must be of the child type or a type derived from it, or the copy is refused.
    if (!ContextUtils.isDerivedFrom(source.getType(), getChildType())) {
      throw new ContextException("Type mismatch: " + getChildType() + " and " + source.getType());
    }

    String newName = parameters.rec().getString("name");

    // The suffix is added only when the source lives in this container. Example: copying "dev1"
    // from here gives the base "dev1_copy", which generateChildName then makes unique. A source
    // from another container keeps its own name as the base.
    String newNameSource = getPath().equals(source.getParent().getPath()) ? source.getName() + COPY_SUFFIX : source.getName();

    // An explicit name from the parameters is used as given and is not made unique; a clash then
    // fails in createChild.
    newName = newName != null ? newName : generateChildName(newNameSource);

    String newDescription = parameters.rec().getString("description");

    // A source from another container keeps its description unchanged; only a copy made in the
    // same container gets the "copy of" wording.
    String newDescSource = getPath().equals(source.getParent().getPath()) ? MessageFormat.format(Lsres.get().getString("ecCopyOf"), source.getDescription()) : source.getDescription();

    newDescription = newDescription != null ? newDescription : newDescSource;

    // The container fields are passed as null, so makeCopy leaves those childInfo fields as the
    // source had them.
    EditableChildContext clone = makeCopy(source, newName, newDescription, null, null, null, caller);

    if (source.getVariableDefinition("runtimeData", caller) != null) {
      DataTable runTimeData = source.getVariableClone("runtimeData", caller);
      clone.setVariable("runtimeData", caller, runTimeData);
    }

    DataTable copyData = getMakeCopyData(source, clone, caller, newName, newDescription);

    clone.finishMakeCopy(newName, newDescription);

    DataTable res = clone.callFunction("copy", caller, copyData);

    EventHelper.fireInfoEvent(this, EventLevel.INFO, MessageFormat.format(Lsres.get().getString("ecCreatedCopy"), source.toString()));

    return res;
  }

  /**
   * Asks the source for its copy data, naming the new child's path as the only recipient, and
   * marks every returned record for replication.
   */
  protected DataTable getMakeCopyData(Context source, EditableChildContext target, CallerController caller, String newName, String newDescription) throws ContextException {
    DataTable recipients = new SimpleDataTable(FORMAT_COPY_DATA_RECIPIENTS);

    recipients.addRecord().addString(target.getPath());

    DataTable copyData = source.callFunction("getCopyData", caller, new Object[] {null, recipients});

    for (DataRecord rec : copyData) {
      rec.setValue("replicate", Boolean.valueOf(true));
    }

    return copyData;
  }

  /**
   * Works on a clone of the source's childInfo, so the source is not changed. Name and description
   * are overwritten whenever the fields exist. The container fields are overwritten only when a
   * non-null value is given.
   */
  protected EditableChildContext makeCopy(Context context, String newName, String newDescription, String newContainerType, String newContainerTypeDescription, String newContainerName, CallerController caller) throws ContextException {
    DataTable childInfo = context.getVariableClone("childInfo", caller);

    if (childInfo.getFormat().hasField("name")) {
      childInfo.rec().setValue("name", newName);
    }

    if (childInfo.getFormat().hasField("description")) {
      childInfo.rec().setValue("description", newDescription);
    }

    if (childInfo.getFormat().hasField("containerType") && newContainerType != null) {
      childInfo.rec().setValue("containerType", newContainerType);
    }

    if (childInfo.getFormat().hasField("containerTypeDescription") && newContainerTypeDescription != null) {
      childInfo.rec().setValue("containerTypeDescription", newContainerTypeDescription);
    }

    if (childInfo.getFormat().hasField("containerName") && newContainerName != null) {
      childInfo.rec().setValue("containerName", newContainerName);
    }

    // The copy is created as a writable child and started at once, before its runtime data and
    // copy data are applied.
    return createChild(caller, newName, false, getChildTypeByChildInfo(childInfo), childInfo, true);
  }

  public String generateChildName() {
    // With no base given, the child type string is used as the base of the generated name.
    return generateChildName(getChildType());
  }

  public String generateChildName(String base) {
    return new UniqueChildNameMaker().makeUniqueName(base);
  }

  /**
   * The default returns null, so createChild and makeCopy pass a null type to buildChild and store
   * it in childList, unless a subclass overrides this.
   */
  protected String getChildTypeByChildInfo(DataTable childInfo) {
    return null;
  }

  protected void setAllowMakeCopy(boolean allowMakeCopy) {
    this.allowMakeCopy = allowMakeCopy;
  }

  /**
   * Must be called before setupChildren, which is where grouping takes effect; a null description
   * is rejected at once.
   */
  protected void allowGrouping(String groupsContextDescription) {
    if (groupsContextDescription == null) {
      throw new IllegalArgumentException("Groups node description must be specified");
    }

    this.groupsContextDescription = groupsContextDescription;
  }

  /**
   * A name counts as taken only if a live child with it exists; childList is not consulted.
   */
  private class UniqueChildNameMaker extends UniqueNameMaker {

    @Override
    protected boolean exists(String name) {
      if (getChild(name, getContextManager().getCallerController()) != null) {
        return true;
      }

      return false;
    }
  }
}
