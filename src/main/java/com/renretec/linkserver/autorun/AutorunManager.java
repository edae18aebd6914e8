/*
 * Singleton that checks for and creates a user's autorun action contexts through the server
 * context manager. Every lookup and call runs with the server's caller controller.
 */
package com.renretec.linkserver.autorun;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.linkserver.Server;

public class AutorunManager
{
  private static AutorunManager INSTANCE = new AutorunManager();
  
  private AutorunManager()
  {
  }
  
  public static AutorunManager get()
  {
    return INSTANCE;
  }
  
  /**
   * True when the context path built from the user and action name resolves to a context, and
   * false when the lookup returns null.
   */
  public boolean exists(String user, String autorunAction)
  {
    if (Server.getContextManager().get(ContextUtils.autorunActionContextName(user, autorunAction), Server.getCallerController()) != null)
    {
      return true;
    }
    
    return false;
  }
  
  /**
   * Creates the action through the container's create function, passing the bean as a one-row
   * table in AutorunAction.FORMAT. It then fetches and returns the new child by the bean's name.
   */
  public AutorunActionContext create(String username, AutorunAction autorunAction) throws ContextException
  {
    AutorunActionsContext autorunActionsContext = getAutorunActionsContext(username);
    
    // Fails early when the user has no actions container, and the message names the expected path.
    if (autorunActionsContext == null)
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.autorunActionsContextName(username));
    
    autorunActionsContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(autorunAction, AutorunAction.FORMAT, true));
    
    return (AutorunActionContext)autorunActionsContext.getChild(autorunAction.getName(), Server.getCallerController());
  }
  
  public AutorunActionsContext getAutorunActionsContext(String username)
  {
    // Casts whatever sits at the user's actions path to the container type.
    return (AutorunActionsContext)Server.getContextManager().get(ContextUtils.autorunActionsContextName(username), Server.getCallerController());
  }
}
