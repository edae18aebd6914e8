/*
 * Single shared entry point for group operations. Each method calls a function on, or looks up a
 * child of, a groups or group context using the server's caller controller, so the checks are
 * those of that controller and not of any end user.
 */
package com.renretec.linkserver.group;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.context.EditableChildrenContext;

public class GroupManager
{
  private static GroupManager INSTANCE = new GroupManager();
  
  private GroupManager() {}
  
  public static GroupManager get()
  {
    return INSTANCE;
  }
  
  /**
   * True when the groups context has a child with the given name.
   */
  public boolean exists(GroupsContext groupsContext, String group)
  {
    if (groupsContext.getChild(group, LinkServer.getCallerController()) != null)
      return true;
    
    return false;
  }
  
  /**
   * Runs the "create" function with the group's data table, then looks the new child up by group
   * name and casts it.
   */
  public DefaultGroupContext create(GroupsContext groupsContext, Group group) throws ContextException
  {
    groupsContext.callFunction("create", LinkServer.getCallerController(), group.toDataTable());
    
    return (DefaultGroupContext)groupsContext.getChild(group.getName(), LinkServer.getCallerController());
  }
  
  /**
   * Deletion is requested from the group's parent, passing the group's own name.
   */
  public void delete(DefaultGroupContext defaultGroupContext) throws ContextException
  {
    defaultGroupContext.getParent().callFunction("delete", LinkServer.getCallerController(), new Object[] {defaultGroupContext.getName()});
  }
  
  /**
   * The groups context is a sibling of ecc, found under the name ecc reports.
   */
  public GroupsContext getGroupsContext(EditableChildrenContext ecc)
  {
    return (GroupsContext)(ecc.getParent().getChild(ecc.getGroupsContextName(), LinkServer.getCallerController()));
  }
  
  public DefaultGroupContext getGroupContext(GroupsContext groupsContext, String group)
  {
    return (DefaultGroupContext)groupsContext.getChild(group, LinkServer.getCallerController());
  }
  
  /**
   * Adding and removing call the group's "add" and "remove" functions with the member path.
   */
  public void addMember(DefaultGroupContext defaultGroupContext, String path) throws ContextException
  {
    defaultGroupContext.callFunction("add", LinkServer.getCallerController(), new Object[] {path});
  }
  
  public void removeMember(DefaultGroupContext defaultGroupContext, String path) throws ContextException
  {
    defaultGroupContext.callFunction("remove", LinkServer.getCallerController(), new Object[] {path});
  }
}
