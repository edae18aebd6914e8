/*
 * Holds the ordered list of auto-run entries and builds each child as an AutorunActionContext and
 * each group as an AutorunGroupContext. It offers an action that runs the entries through
 * ExecuteAutorunActions and a default "add" action that creates entries through
 * AddToAutorunAction. Sorting is switched off and reordering is allowed, so the user sets the
 * order.
 */
package com.renretec.linkserver.autorun;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.user.UserContext;

/**
 * The {@code AutorunActionsContext} provides ability to run any action on selected objects
 * with one click.
 */
public class AutorunActionsContext extends EditableChildrenContext
{
  private static final String A_ADD = "add";

  public AutorunActionsContext()
  {
    super("autorun", Lsres.get().getString("autorunAutorunAction"), AutorunActionContext.class, AutorunAction.FORMAT);
    // Children are handled without concurrency.
    setChildrenConcurrencyEnabled(false);
  }

  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();

    setDescription(Lsres.get().getString("autorunAutorun"));

    // The "autorun" action runs the entries through ExecuteAutorunActions.
    addActionDefinition(new ServerActionDefinition("autorun", Lsres.get().getString("autorunInitiateAutorun"), ExecuteAutorunActions.class));
    addActionDefinition(constructCreateActionDefinition(A_ADD));

    setChildrenSortingEnabled(false);
    setChildrenReorderable(true);

    setIconId("st_autoruns");

    addHelpAction("ls_conref_autorun_action");
  }

  private ServerActionDefinition constructCreateActionDefinition(String name)
  {
    // Accepted context type "*" lets any context be dropped onto this one; the action is the
    // default and requires manager permissions.
    ServerActionDefinition create = new ServerActionDefinition(name, AddToAutorunAction.class);
    create.setIcon("cm_create");
    create.setDescription(Lsres.get().getString("autorunAddToAutorun"));
    create.setAcceptedContextTypes("*");
    create.setDefault(true);
    create.setPermissions(ServerPermissionChecker.getManagerPermissions());
    return create;
  }

  @Override
  protected GroupsContext buildGroupsContext(String name, String description, UserContext userContext)
  {
    // The description argument is ignored; the group always gets the localized auto-run groups
    // label.
    return new AutorunGroupsContext(userContext, name, Lsres.get().getString("autorunGroups"), getChildType());
  }

  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type)
  {
    // readOnly and type are ignored; every child is an editable AutorunActionContext.
    return new AutorunActionContext(cname);
  }
}
