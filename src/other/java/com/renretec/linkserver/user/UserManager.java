/*
 * Static helpers that create and look up user contexts, add permissions to them and delete them,
 * each running as LinkServer's caller controller. create calls the root context's register
 * function with the password given twice, then fetches the new context by the name ContextUtils
 * derives from the username.
 */
package com.renretec.linkserver.user;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.LinkServer;

public class UserManager
{
  public static UserContext create(String username, String password) throws ContextException
  {
    ((ServerContext)LinkServer.getContextManager().getRoot()).callFunction("register", LinkServer.getCallerController(), username, password, password);
    
    return (UserContext)LinkServer.getContextManager().get(ContextUtils.userContextName(username), LinkServer.getCallerController());
  }
  
  /**
   * Inserts at index 0 so an existing trailing "*" record stays last, as setVpermissions requires;
   * values go in field order mask then type, and the whole table is written back.
   */
  public static void addPermissions(UserContext userContext, String mask, String level) throws ContextException
  {
    DataTable tab = userContext.getVariable(UserContext.V_PERMISSIONS, LinkServer.getCallerController());
    DataRecord rec = new DataRecord(tab.getFormat(), new Object[] {mask, level});
    tab.addRecord(0, rec);
    userContext.setVariable(UserContext.V_PERMISSIONS, LinkServer.getCallerController(), tab);
  }
  
  public static UserContext getUserContext(String username) throws ContextException
  {
    return (UserContext)LinkServer.getContextManager().get(ContextUtils.userContextName(username), LinkServer.getCallerController());
  }
  
  /**
   * Deletion calls the users context's delete function with the bare username.
   */
  public static void remove(String username) throws ContextException
  {
    ((ServerContext)LinkServer.getContextManager().get("users", LinkServer.getCallerController()))
        .callFunction("delete", LinkServer.getCallerController(), username);
  }
}
