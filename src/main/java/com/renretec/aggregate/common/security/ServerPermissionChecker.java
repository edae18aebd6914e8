/*
 * Extends the rule matching of DefaultPermissionChecker with group masks. A mask ending in ".*"
 * whose prefix is a GroupContext is expanded by getGroupMembers into its member paths. matches
 * then accepts contexts at or below a member, and canSee rewrites each group rule into one rule
 * per member before the base visibility test. Group lookups go through the context manager under
 * the manager's own caller controller.
 */
package com.renretec.aggregate.common.security;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.server.GroupContext;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The server's permission levels, from observer to admin. Besides the usual masks, a mask
 * "group.*" naming a group context covers the members of that group.
 */
public class ServerPermissionChecker extends DefaultPermissionChecker
{
  private static final String GROUP_MEMBERS_SUFFIX = ".*";
  
  public static Permissions getObserverPermissions()
  {
    // Each level name alone decodes to one context-less rule that grants that level everywhere.
    return new Permissions(OBSERVER);
  }
  
  public static Permissions getOperatorPermissions()
  {
    return new Permissions(OPERATOR);
  }
  
  public static Permissions getManagerPermissions()
  {
    return new Permissions(MANAGER);
  }
  
  public static Permissions getEngineerPermissions()
  {
    return new Permissions(ENGINEER);
  }
  
  public static Permissions getAdminPermissions()
  {
    return new Permissions(ADMIN);
  }
  
  @Override
  public boolean canSee(Permissions permissions, String context, ContextManager contextManager)
  {
    if (permissions == null)
    {
      return false;
    }
    
    // A mask "group.*" grants the group's members, so it exposes the paths to the members, not the
    // group itself
    Permissions expanded = new Permissions();
    for (Permission permission : permissions)
    {
      Collection<String> members = getGroupMembers(permission.getContext(), contextManager);
      if (members == null)
      {
        expanded.add(permission);
        continue;
      }
      for (String member : members)
      {
        // Each member rule keeps the original type, entity and level.
        expanded.add(new Permission(member, permission.getEntityType(), permission.getEntity(), permission.getLevel()));
      }
    }
    return super.canSee(expanded, context, contextManager);
  }
  
  @Override
  protected boolean matches(String mask, String context, ContextManager contextManager)
  {
    // The plain mask rules are tried first, so a group lookup happens only when they fail.
    if (super.matches(mask, context, contextManager))
    {
      return true;
    }
    
    Collection<String> members = context != null ? getGroupMembers(mask, contextManager) : null;
    
    if (members == null)
    {
      return false;
    }
    
    for (String member : members)
    {
      // Matching is by whole path parts: member "users.a.devices.d1" covers "users.a.devices.d1"
      // and "users.a.devices.d1.status" but not "users.a.devices.d10".
      if (context.equals(member) || context.startsWith(member + "."))
      {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * The member paths of the group a mask "group.*" names, or null when the mask names no group.
   */
  private Collection<String> getGroupMembers(String mask, ContextManager contextManager)
  {
    if (contextManager == null || mask == null || !mask.endsWith(GROUP_MEMBERS_SUFFIX))
    {
      return null;
    }
    
    // E.g. "groups.g1.*" gives the group path "groups.g1".
    String groupPath = mask.substring(0, mask.length() - GROUP_MEMBERS_SUFFIX.length());
    
    Context group = contextManager.get(groupPath, contextManager.getCallerController());
    
    Collection<String> members = group instanceof GroupContext ? ((GroupContext) group).getMembers(true, contextManager.getCallerController()) : null;
    
    if (members == null)
    {
      return null;
    }
    
    // Works on a copy so the collection returned by getMembers is not changed. The group's own
    // path is dropped so the group does not cover itself through its members.
    members = new ArrayList<String>(members);
    members.remove(groupPath);
    return members;
  }
}
