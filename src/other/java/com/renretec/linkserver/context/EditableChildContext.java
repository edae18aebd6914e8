/*
 * An abstract server context for a child object that users can edit, rename, copy and delete under
 * its parent. setupMyself registers a group-membership variable (except on group contexts), an
 * optional copy action and a status action. Subclasses add the childInfo variable and the
 * configure and delete actions through the protected helpers. A new childInfo value handled by
 * setVchildInfo is stored, refreshes the description, and triggers move when the name changed;
 * move then renames the entry in the parent's childList. destroy drops event storages bound to
 * this context's path before the base teardown runs.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ActionUtils;
import com.renretec.aggregate.common.action.KeyStroke;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableData;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.GroupContext;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.CallFunctionAction;
import com.renretec.linkserver.action.EditPropertiesAction;
import com.renretec.linkserver.action.ServerAction;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.dao.EventStorage;
import com.renretec.linkserver.group.DefaultGroupContext;

import java.text.MessageFormat;
import java.util.Iterator;

public abstract class EditableChildContext extends BaseServerContext {

  public static final String V_GROUP_MEMBERSHIP = "groupMembership";

  public static final String A_STATUS = "status";
  public static final String A_MAKE_COPY = "makeCopy";

  public static final String VF_CHILD_INFO_NAME = "name";
  public static final String VF_CHILD_INFO_DESCRIPTION = "description";

  /**
   * One string field "group", labelled from the resource bundle and edited with the "context"
   * editor; each row holds one group path.
   */
  public static final TableFormat VF_GROUP_MEMBERSHIP;

  static {
    VF_GROUP_MEMBERSHIP = new TableFormat();
    VF_GROUP_MEMBERSHIP.addField("<group><S><D=" + Cres.get().getString("group") + "><E=" + "context" + ">");
  }

  /**
   * When true, setupMyself registers the makeCopy action.
   */
  private final boolean allowMakeCopy;

  public EditableChildContext(String name, boolean allowMakeCopy) {
    super(name);
    this.allowMakeCopy = allowMakeCopy;
  }

  @Override
  public void setupMyself() throws ContextException {
    super.setupMyself();

    // Group contexts are excluded, so they carry no groupMembership variable of their own.
    if (!(this instanceof DefaultGroupContext)) {
      VariableDefinition vd = new VariableDefinition(V_GROUP_MEMBERSHIP, VF_GROUP_MEMBERSHIP, true, false, Lsres.get().getString("ecGroupMembership"), "status");
      vd.setIconId("st_group");
      this.addVariableDefinition(vd);
    }
    if (allowMakeCopy) {
      ServerActionDefinition makeCopy = new ServerActionDefinition(A_MAKE_COPY, MakeCopyAction.class);
      makeCopy.setIcon("cm_make_copy");
      makeCopy.setDescription(Lsres.get().getString("ecMakeCopy"));
      // The negative index is lower than the status action's -100.
      makeCopy.setIndex(-200);
      makeCopy.setPermissions(ServerPermissionChecker.getManagerPermissions());
      this.addActionDefinition(makeCopy);
    }

    // Runs last and adds nothing when getObjectName is null, i.e. when the parent is not an
    // EditableChildrenContext.
    addStatusAction();
  }

  @Override
  public void destroy(boolean moving) {
    try {
      boolean haveChanges = false;
      // An explicit iterator is used so that iterator.remove can drop matching storages during
      // traversal without the ConcurrentModificationException a for-each loop with collection
      // removal would typically raise.
      for(Iterator<EventStorage> iterator = LinkServer.getDaoFactory().getEventDao().getStorages().iterator(); iterator.hasNext();) {
        EventStorage es = iterator.next();

        if (getPath().equals(es.getContext())) {
          iterator.remove();
          haveChanges = true;
        }
      }

      // Storages are saved only when at least one entry was removed.
      if (haveChanges) {
        LinkServer.saveEventStorages();
      }
    } catch (Exception ex) {
      // Any failure is rethrown unchecked, and then super.destroy is not reached.
      throw new ContextRuntimeException("Error removing event storages: " + ex.getMessage(), ex);
    }

    super.destroy(moving);
  }

  @Override
  public void move(Context newParent, String newName) throws ContextException {
    // Reference comparison: only a rename under the same parent passes this check.
    if (newParent != getParent()) {
      throw new ContextException("Moving contexts between parents is not supported");
    }

    // The sibling-name check runs before the base move, so nothing is changed when it fails.
    if (getParent().getChild(newName, getContextManager().getCallerController()) != null) {
      throw new ContextException(MessageFormat.format(Cres.get().getString("conChildExists"), newName, getPath()));
    }

    // Captured before super.move, which changes getName.
    String oldName = getName();

    super.move(newParent, newName);

    if (!Util.equals(oldName, newName)) {
      // The parent's childList is keyed by child name; the record under the old name is rewritten
      // and the whole table written back.
      DataTable members = getParent().getVariable("childList", getContextManager().getCallerController());
      DataRecord rec = members.select("name", oldName);
      rec.setValue("name", newName);
      getParent().setVariable("childList", getContextManager().getCallerController(), members);
    }
  }

  /**
   * Returns null when there is no childInfo definition, or when the current thread already holds a
   * read lock on the childInfo data. Checked failures become IllegalStateException.
   */
  private String fetchPersistentDescription() {
    try {
      VariableDefinition vd = getVariableDefinition("childInfo");
      VariableData data = getVariableData("childInfo");
      if (vd != null && data.getReadWriteLock().getReadHoldCount() == 0) {
        return getPersistentDescription();
      }
    } catch (Exception ex) {
      throw new IllegalStateException(ex.getMessage(), ex);
    }

    return null;
  }

  protected String getPersistentDescription() throws ContextException {
    DataRecord childInfo = getVariable("childInfo", getContextManager().getCallerController()).rec();
    String desc = childInfo.getString(VF_CHILD_INFO_DESCRIPTION);
    String name = childInfo.getString(VF_CHILD_INFO_NAME);
    // Description wins over name. For example, desc "" and name "pump1" give "pump1", and both
    // empty give null.
    return desc.length() > 0 ? desc : name.length() > 0 ? name : null;
  }

  public String getObjectName() {
    return getParent() != null && getParent() instanceof EditableChildrenContext ? ((EditableChildrenContext) getParent()).getObjectName() : null;
  }

  protected VariableDefinition addChildInfoVariable(TableFormat rf, boolean readOnly) {
    return addChildInfoVariable(rf, readOnly, null, null);
  }

  protected VariableDefinition addChildInfoVariable(TableFormat rf, boolean readOnly, Class valueClass) {
    return addChildInfoVariable(rf, readOnly, valueClass, null);
  }

  protected VariableDefinition addChildInfoVariable(TableFormat rf, boolean readOnly, Class valueClass, String helpId) {
    // The name field is made read-only on rf.clone() rather than on the passed format.
    if (readOnly && rf.hasField(VF_CHILD_INFO_NAME)) {
      rf = rf.clone();
      rf.getField(VF_CHILD_INFO_NAME).setReadonly(true);
    }

    String desc = Cres.get().getString("properties");
    VariableDefinition vd = new VariableDefinition("childInfo", rf, true, true, desc, "default");
    vd.setHelpId(helpId);
    vd.setIconId("var_properties");
    vd.setWritePermissions(ServerPermissionChecker.getManagerPermissions());
    vd.setValueClass(valueClass);
    addVariableDefinition(vd);

    // Updating description, if persistent props are set
    String pd = fetchPersistentDescription();
    if (pd != null) {
      this.setDescription(pd);
    }

    return vd;
  }

  protected EditPropertiesAction addConfigureAction(boolean isDefault) {
    return addConfigureAction(isDefault, null, null);
  }

  protected EditPropertiesAction addConfigureAction(boolean isDefault, String description, String header) {
    // Null arguments fall back to localized defaults; the header appends the object name from the
    // parent.
    if (description == null) description = Cres.get().getString("configure");
    if (header == null) header = Cres.get().getString("configuration") + " - " + getObjectName();

    // Edits the variables of the "default" group, where childInfo is registered.
    EditPropertiesAction configureOp = new EditPropertiesAction("configure", header, description, this, "default");
    configureOp.setPermissions(ServerPermissionChecker.getManagerPermissions());
    configureOp.setIcon("cm_properties");
    configureOp.setDefault(isDefault);
    addActionDefinition(configureOp);

    return configureOp;
  }

  private void addStatusAction() {
    String objectName = getObjectName();

    if (objectName == null) {
      return;
    }

    // Shows the "status" group, which includes groupMembership.
    EditPropertiesAction statusOp = new EditPropertiesAction(A_STATUS, Cres.get().getString("status") + " - " + getObjectName(), Lsres.get().getString("conViewStatus"), this, "status");
    statusOp.setIcon("cm_status");
    statusOp.setIndex(-100);
    addActionDefinition(statusOp);
  }

  protected CallFunctionAction addDeleteAction() {
    return addDeleteAction(null, null);
  }

  protected CallFunctionAction addDeleteAction(String description, Permissions permissions) {
    if (description == null) description = Cres.get().getString("delete");
    // Invokes the parent's "delete" function. getInputParameters reads the name when the action
    // runs, so a renamed child passes its current name.
    CallFunctionAction deleteOp = new CallFunctionAction("delete", description, getParent(), "delete") {
      @Override
      public Object[] getInputParameters() {
        return new Object[]{
            EditableChildContext.this.getName()
        };
      }
    };
    // 127 is the Delete key code
    deleteOp.setAccelerator(KeyStroke.getKeyStroke(127, 0));
    deleteOp.setIcon("cm_delete");
    deleteOp.setNeedConfirmation(true);
    // Manager permissions apply unless the caller supplies others.
    deleteOp.setPermissions(permissions != null ? permissions : ServerPermissionChecker.getManagerPermissions());
    addActionDefinition(deleteOp);

    return deleteOp;
  }

  public DataTable getVgroupMembership(VariableDefinition def, CallerController caller, RequestController request) throws ContextException {
    // One row per group path; a context in no groups yields an empty table.
    DataTable res = new DataTable(def.getFormat().clone());

    for (GroupContext group : getGroups()) {
      res.addRecord(new Object[]{group.getPath()});
    }

    return res;
  }

  public void setVchildInfo(VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException {
    DataRecord rec = value.rec();

    String oldName = getName();
    // When the record format has no name field, newName is null and no rename happens.
    String newName = rec.getFormat().hasField(VF_CHILD_INFO_NAME) ? rec.getString(VF_CHILD_INFO_NAME) : null;

    // For example, old "a" and new "b" is a rename, while an empty or unchanged new name is not.
    boolean renaming = oldName != null && oldName.length() > 0 && newName != null && newName.length() > 0 && !Util.equals(oldName, newName);

    if (renaming && getParent().getChild(newName, getContextManager().getCallerController()) != null) {
      throw new ContextException(MessageFormat.format(Cres.get().getString("conChildExists"), newName, getPath()));
    }

    // The value is stored before the rename, so a failing move leaves the new properties saved
    // under the old name.
    executeDefaultSetter(def, caller, value);
    setDescription(fetchPersistentDescription());

    if (renaming) {
      // move repeats the sibling check and updates the parent's childList.
      move(getParent(), newName);
    }
  }

  /**
   * Copies a child by redirecting to the parent's createFromTemplate action, passing drag-and-drop
   * parameters built from this context.
   */
  public static class MakeCopyAction extends ServerAction {

    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException {
      ServerContext con = getDefiningContext();
      ServerContext parent = (ServerContext) getDefiningContext().getParent();
      ActionDefinition def = parent.getActionDefinition("createFromTemplate");
      return redirect(parent, def, new ServerActionInput(ActionUtils.createDndActionParameters(con)));
    }
  }

}
