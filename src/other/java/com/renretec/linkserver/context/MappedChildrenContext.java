/*
 * Extends installable contexts with a list of action definitions meant to apply to mapped
 * children. Each such definition is registered as a normal action as well, and is offered through
 * the "propagatedActions" variable filtered by caller permissions. Mapped children are the
 * children visible to the caller, and the copy-to-children function runs copyTo over all of them.
 * setupMyself adds the variable and marks the context dynamic.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.ServerActionDefinition;
import com.renretec.linkserver.user.UserContext;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class extends InstallableContext by adding support for context operations that can be applied to all mapped children.
 */
public abstract class MappedChildrenContext extends InstallableContext {

  /**
   * Synchronized wrapper; every entry is also registered on the context through
   * addActionDefinition.
   */
  private final List<ServerActionDefinition> propagatedActionDefinitions = Collections.synchronizedList(new LinkedList<>());
  private final UserContext userContext;

  public MappedChildrenContext(UserContext userContext, String name, Logger installationLogger) {
    // The installation caller is the user context's caller controller, or null when there is no
    // user context.
    super(name, false, installationLogger, userContext != null ? userContext.getCallerController() : null);
    this.userContext = userContext;
  }

  @Override
  public void setupMyself() throws ContextException {
    super.setupMyself();

    addVariableDefinition(new VariableDefinition("propagatedActions", ACTION_DEF_FORMAT, true, false,
            Lsres.get().getString("acPropagatedActionList")));

    setDynamic(true);
  }

  /**
   * Builds one record for each propagated definition the caller is allowed to see, in list order.
   */
  public DataTable getVpropagatedActions(VariableDefinition def, CallerController caller, RequestController request)
      throws ContextException {
    DataTable ans = new DataTable(def.getFormat());

    for (ServerActionDefinition adef : getPropagatedActionDefinitions(caller)) {
      ans.addRecord(actDefToDataRecord(adef));
    }

    return ans;
  }

  public List<ServerActionDefinition> getPropagatedActionDefinitions(CallerController caller) {
    List<ServerActionDefinition> list = new LinkedList();

    for (ServerActionDefinition d : propagatedActionDefinitions) {
      // Checks the definition's own permissions, or the context's when the definition has none; a
      // non-null message means access is denied, so the definition is skipped.
      if (checkPermissionsMessage(d.getPermissions() != null ? d.getPermissions() : getPermissions(),
          caller) != null)
        continue;

      list.add(d);
    }

    return list;
  }

  public List<ActionDefinition> getPropagatedActionDefinitions() {
    // Returns the context's action definitions as resolved for a null caller, not the
    // propagatedActionDefinitions list.
    return getActionDefinitions(null);
  }

  protected void addPropagatedActionDefinition(ServerActionDefinition def) {
    // Registered in both places, so the action appears among the context's actions and in the
    // propagated list.
    addActionDefinition(def);
    propagatedActionDefinitions.add(def);
  }

  @Override
  public boolean isUsesMappedChildren() {
    return true;
  }

  @Override
  public List<Context> getMappedChildren(CallerController caller) {
    return getVisibleChildren(caller);
  }

  public UserContext getUserContext() {
    return userContext;
  }

  public DataTable callFcopyToChildren(FunctionDefinition def, CallerController caller, RequestController request,
      DataTable parameters) throws ContextException {
    List<Context> children = new LinkedList();

    // Null entries are dropped so copyTo receives only real children.
    for (Context child : getMappedChildren(caller)) {
      if (child != null)
        children.add(child);
    }

    return copyTo(def, caller, request, parameters, children);
  }

}
