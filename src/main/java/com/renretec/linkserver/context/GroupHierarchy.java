/*
 * Chains groups into a nested hierarchy inside one groups context. createWithIn walks the groups
 * in order and finds or creates each group context. It then adds each group context as a member of
 * the one before it, and returns the last one so that a resource can be attached to the innermost
 * group.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;

import java.util.Arrays;
import java.util.Collection;

public class GroupHierarchy
{
  private final Collection<Group> groups;
  
  
  public GroupHierarchy(Collection<Group> groups)
  {
    this.groups = groups;
  }
  
  
  public GroupHierarchy(Group... groups)
  {
    // Arrays.asList keeps the argument order, and that order is the nesting order: the first
    // argument is the outermost group.
    this.groups = Arrays.asList(groups);
  }
  
  
  public DefaultGroupContext createWithIn(GroupManager groupManager, GroupsContext groupsContext) throws ContextException
  {
    DefaultGroupContext previousGroupContext = null;
    
    for (Group eachGroup : groups)
    {
      DefaultGroupContext currentGroupContext;
      
      // resources are built in parallel (ModifyResourcesAction): two of them may share a missing group
      synchronized (groupsContext)
      {
        currentGroupContext = groupManager.getGroupContext(groupsContext, eachGroup.getName());
        
        if (currentGroupContext == null)
        {
          currentGroupContext = groupManager.create(groupsContext, eachGroup);
        }
      }
      
      if (previousGroupContext != null)
      {
        // For groups A, B, C, B becomes a member of A and C becomes a member of B; addMember runs
        // outside the lock.
        groupManager.addMember(previousGroupContext, currentGroupContext.getPath());
      }
      
      previousGroupContext = currentGroupContext;
    }
    
    // An empty collection gives null, because the loop never assigns a context.
    return previousGroupContext;
  }
}
