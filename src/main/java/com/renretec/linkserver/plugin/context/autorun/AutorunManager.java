/*
 * Provides an eagerly created singleton for working with autorun entries outside the UI. Each
 * lookup resolves context paths through the server context manager as the server caller
 * controller.
 */
package com.renretec.linkserver.plugin.context.autorun;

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
  
  public boolean exists(String user, String autorunAction)
  {
    // True when a context exists at the autorun entry path built from the user and entry name.
    return Server.getContextManager().get(ContextUtils.autorunActionContextName(user, autorunAction), Server.getCallerController()) != null;
  }
  
  public AutorunActionContext create(String username, AutorunAction autorunAction) throws ContextException
  {
    AutorunActionsContext autorunActionsContext = getAutorunActionsContext(username);
    
    if (autorunActionsContext == null)
    {
      // The message is the not-available text followed directly by the missing container path.
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.autorunActionsContextPath(username));
    }
    
    // The bean is turned into a one-row table using the shared FORMAT and passed to the
    // container's create function.
    autorunActionsContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(autorunAction, AutorunAction.FORMAT, true));
    
    // The new context is looked up by autorunAction.getName(), so the bean's name must be set
    // before the call.
    return (AutorunActionContext) autorunActionsContext.getChild(autorunAction.getName(), Server.getCallerController());
  }
  
  public AutorunActionsContext getAutorunActionsContext(String username)
  {
    return (AutorunActionsContext) Server.getContextManager().get(ContextUtils.autorunActionsContextPath(username), Server.getCallerController());
  }
  
}
