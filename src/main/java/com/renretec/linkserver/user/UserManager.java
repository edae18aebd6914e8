/*
 * Static helpers for user accounts: creating users through the root register function, removing
 * them through a users context's delete function, adding permission rules, and finding whose
 * permissions apply. Permission lookups follow a user's inheritance settings and fall back to a
 * preliminary permissions context when the user, or the user it inherits from, cannot be found.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.security.PermissionsContext;
import com.renretec.linkserver.security.PreliminaryPermissionsContext;

public class UserManager
{
  public static UserContext create(String username, String password) throws ContextException
  {
    // Uses the server's context manager.
    return create((ContextManager) Server.getContextManager(), username, password);
  }

  public static UserContext create(ContextManager cm, String username, String password) throws ContextException
  {
    // The password is passed as both the second and third arguments of register; the new context
    // is then fetched by its user path, so the result is null if the manager's caller cannot find
    // it.
    cm.getRoot().callFunction("register", cm.getCallerController(), new Object[]
    {
      username, password, password
    });

    return (UserContext) cm.get(ContextUtils.userContextPath(username), cm.getCallerController());
  }
  
  public static void addPermissions(UserContext userContext, String mask, String level) throws ContextException {
    // A clone is edited and written back as a whole; the new rule is inserted at index 0, ahead of
    // existing rows, with mask and type set through setValueSmart.
    DataTable tab = userContext.getVariableClone("permissions", userContext.getContextManager().getCallerController());
    DataRecord rec = new DataRecord(tab.getFormat());
    rec.setValueSmart("mask", mask);
    rec.setValueSmart("type", level);
    
    tab.addRecord(0, rec);
    
    userContext.setVariable("permissions", userContext.getContextManager().getCallerController(), tab);
  }

  public static UserContext getUserContext(ContextManager cm, String username)
      throws ContextException
  {
    return (UserContext) cm.get(ContextUtils.userContextPath(username), cm.getCallerController());
  }

  public static void remove(String username) throws ContextException
  {
    // Removes the user from the context named "users", acting as the server caller.
    UserManager.remove(Server.getContextManager().get("users", Server.getCallerController()), username, Server.getCallerController());
  }

  public static void remove(Context usersContext, String username, CallerController caller) throws ContextException
  {
    usersContext.callFunction("delete", caller, new Object[]
      {username});
  }

  public static String getEffectiveUsername(ContextManager cm, String username) throws ContextException
  {
    PermissionsContext permissionsContext = getPermissionsContext(cm, username);
    // For a user who inherits permissions this returns the inherited user's name, not the given
    // one.
    return permissionsContext.getName();
  }

  public static Permissions getEffectivePermissions(ContextManager cm, String username) throws ContextException
  {
    PermissionsContext permissionsContext = getPermissionsContext(cm, username);
    return permissionsContext.getUserPermissions();
  }
  
  public static PermissionsContext getPermissionsContext(ContextManager cm, String username) throws ContextException
  {
    UserContext userContext = getUserContext(cm, username);
    // An unknown user name still yields a permissions context, built for that name.
    if(userContext == null) {
      return new PreliminaryPermissionsContext((ServerContextManager) cm, username);
    }
    
    return getPermissionsContext(cm, userContext);
  }
  
  public static PermissionsContext getPermissionsContext(ContextManager cm, UserContext userContext) throws ContextException
  {
    DataRecord accountSettings = userContext.getVariable("settings", cm.getCallerController()).rec();

    boolean inheritPermissions = accountSettings.getBoolean("inheritPermissions");
    String inheritPermissionsUser = accountSettings.getString("inheritPermissionsUser");

    // With inheritance on, inheritPermissionsUser is used as a context path and looked up;
    // otherwise the user's own context supplies the permissions, so the null check below can only
    // trigger while inheriting.
    UserContext permissionsContext = inheritPermissions ? ((UserContext) cm.get(inheritPermissionsUser, cm.getCallerController())) : userContext;
    if(permissionsContext == null) {
      // If the inherited user cannot be found, the preliminary context is named by
      // ContextUtils.getContextName of that path.
      return new PreliminaryPermissionsContext((ServerContextManager) cm, ContextUtils.getContextName(inheritPermissionsUser));
    }

    return permissionsContext;
  }
}
