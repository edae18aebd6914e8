/*
 * Holds autorun groups and builds each child as an AutorunGroupContext with the same member type.
 */
package com.renretec.linkserver.plugin.context.autorun;

import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.user.UserContext;

public class AutorunGroupsContext extends GroupsContext
{
  public AutorunGroupsContext(UserContext userContext, String name, String description, String groupMemberType)
  {
    super(userContext, name, description, null, Lsres.get().getString("autorunGroup"), groupMemberType);
  }
  
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type)
  {
    // readOnly and type are ignored; the user context and member type come from this container.
    return new AutorunGroupContext(getUserContext(), cname, getGroupMemberType());
  }
}
