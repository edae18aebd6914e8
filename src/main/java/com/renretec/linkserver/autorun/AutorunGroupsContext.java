/*
 * Group container for autorun entries: hands the owning user context, name, description and member
 * type to the base group container, with a null fourth argument and a localized group-type label.
 */
package com.renretec.linkserver.autorun;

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

  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type)
  {
    // Ignores readOnly and type, so every child becomes an autorun group that shares this
    // container's member type.
    return new AutorunGroupContext(getUserContext(), cname, getGroupMemberType());
  }
}
