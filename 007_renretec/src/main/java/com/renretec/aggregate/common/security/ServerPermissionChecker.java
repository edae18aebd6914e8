package com.renretec.aggregate.common.security;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.server.ServerContext;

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
  protected boolean matches(String mask, String context, ContextManager contextManager)
  {
    if (super.matches(mask, context, contextManager))
    {
      return true;
    }
    
    if (contextManager == null || context == null || mask == null || !mask.endsWith(GROUP_MEMBERS_SUFFIX))
    {
      return false;
    }
    
    String groupPath = mask.substring(0, mask.length() - GROUP_MEMBERS_SUFFIX.length());
    
    Context group = contextManager.get(groupPath, contextManager.getCallerController());
    
    if (!(group instanceof ServerContext))
    {
      return false;
    }
    
    Collection<String> members = ((ServerContext) group).getMembers(true, contextManager.getCallerController());
    
    if (members == null)
    {
      return false;
    }
    
    for (String member : members)
    {
      if (!member.equals(groupPath) && (context.equals(member) || context.startsWith(member + ".")))
      {
        return true;
      }
    }
    
    return false;
  }
}
