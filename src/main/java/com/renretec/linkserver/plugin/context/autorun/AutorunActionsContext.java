/*
 * Implements the per-user container named "autorun" that holds AutorunActionContext children built
 * from AutorunAction.FORMAT. It supplies an "autorun" action that runs every child through
 * ExecuteAutorunActions. An "add" action runs AddToAutorunAction to create children. Children can
 * be grouped through AutorunGroupsContext and are kept in a user-set order rather than sorted.
 */
package com.renretec.linkserver.plugin.context.autorun;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.AutorunActionsContextConstants;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.user.UserContext;

public class AutorunActionsContext extends EditableChildrenContext implements AutorunActionsContextConstants
{
  public AutorunActionsContext()
  {
    super("autorun", Lsres.get().getString("autorunAutorunAction"), AutorunActionContext.class, AutorunAction.FORMAT);
    setChildrenConcurrencyEnabled(false);
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    setDescription(Cres.get().getString("autorun"));
    
    // The defining context for ExecuteAutorunActions is this container, so that action walks these
    // children.
    addActionDefinition(new ServerActionDefinition("autorun", Lsres.get().getString("autorunInitiateAutorun"), ExecuteAutorunActions.class));
    
    addActionDefinition(constructCreateActionDefinition("add"));
    
    allowGrouping(Lsres.get().getString("autorunGroups"));
    
    // With sorting off and reordering on, children keep the order users give them instead of a
    // sorted one.
    setChildrenSortingEnabled(false);
    
    setChildrenReorderable(true);
    
    setIconId("st_autoruns");
    addHelpAction("ls_autorun");
  }
  
  private ServerActionDefinition constructCreateActionDefinition(String name)
  {
    ServerActionDefinition create = new ServerActionDefinition(name, AddToAutorunAction.class);
    create.setIconId("cm_create");
    create.setDescription(Lsres.get().getString("autorunAddToAutorun"));
    // "*" lets contexts of any type be accepted as sources for the add action.
    create.setAcceptedContextTypes(new String[]
    {
        "*"
    }
    );
    create.setDefault(true);
    // Only users with manager permissions may add entries.
    create.setPermissions(ServerPermissionChecker.getManagerPermissions());
    
    return create;
  }
  
  protected GroupsContext buildGroupsContext(String name, String description, UserContext userContext)
  {
    return new AutorunGroupsContext(userContext, name, description, getChildType());
  }
  
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type)
  {
    // Every child is an AutorunActionContext; readOnly and type are not used.
    return new AutorunActionContext(cname);
  }
}
