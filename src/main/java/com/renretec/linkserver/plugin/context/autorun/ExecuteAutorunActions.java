/*
 * Runs every enabled autorun entry under its defining context, which is the autorun container or a
 * group of it. It does nothing in safe mode. Hidden entries are skipped unless the defining
 * context is mapped. Each entry's mask is expanded to contexts, and its action runs interactively
 * on them with the stored parameters. A mapped defining context then has its dashboard activated.
 */
package com.renretec.linkserver.plugin.context.autorun;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerAction;

import java.util.List;

public class ExecuteAutorunActions extends ServerAction
{
  @Override
  public ActionResult execute(ServerActionInput parameters) throws ContextException
  {
    ServerContext<?, ?> ctx = (ServerContext<?, ?>) getDefiningContext();
    
    if (Server.getRuntimeConfig().isSafeMode())
      return null;
    
    for (Context child : ctx.getChildren(getCallerController()))
    {
      // Each child must be an AutorunActionContext; a child of any other type makes the cast
      // throw.
      AutorunActionContext autorunActionContext = (AutorunActionContext) child;
      
      if (autorunActionContext.shouldBeHidden() && !ctx.isMapped())
        continue;
      
      AutorunAction autorunAction = autorunActionContext.getAutorunAction();
      
      if (!autorunAction.isEnabled())
      {
        continue;
      }
      
      List<Context> contexts = ContextUtils.expandMaskToContexts(autorunAction.getMask(), Server.getContextManager(), getCallerController());
      
      // No match only shows a message. The action is still run with the empty context list.
      if (contexts.size() == 0)
      {
        getProcessor().showMessage(Cres.get().getString("error"), Lsres.get().getString("conMaskDoesntMatchContexts") + autorunAction.getMask(), 3);
      }
      
      DataTable executionParameters = autorunAction.getExecutionParameters();
      
      try
      {
        // The entries run one after another in the order getChildren returns them.
        executeInteractively(Cres.get().getString("autorun") + ": " + child.toString(), ctx, contexts, autorunAction.getAction(), executionParameters);
      } catch (DisconnectionException ex)
      {
        // A disconnection is rethrown as a ContextException, so entries after it are not run.
        throw new ContextException(ex);
      }
    }
    
    if (ctx.isMapped())
      getProcessor().activateDashboard(ctx.getName());
    
    return null;
  }
}
