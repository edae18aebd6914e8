/*
 * Server action that runs autorun entries one after another under its defining container. For each
 * enabled entry it expands the stored mask to contexts and runs the configured action
 * interactively on them with the stored parameters. Nothing runs in safe mode. When the container
 * uses mapped children, a dashboard named after the container is activated after the loop.
 */
package com.renretec.linkserver.autorun;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.device.DisconnectionException;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerAction;

import java.util.List;

public class ExecuteAutorunActions extends ServerAction
{
    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException
    {
        Context<?, ?> ctx = getDefiningContext();
        
        // In safe mode the action returns null at once and no entry is executed.
        if (Server.getRuntimeConfig().isSafeMode())
        {
          return null;
        }
        
        for (Context child : ctx.getMappedChildren(getCallerController()))
        {
            // The cast assumes every mapped child is an autorun action context; a child of any
            // other type raises ClassCastException.
            AutorunActionContext autorunActionContext = (AutorunActionContext)child;
            
            // Hidden entries are skipped unless the container itself uses mapped children.
            if (autorunActionContext.shouldBeHidden() && !ctx.isUsesMappedChildren())
            {
                continue;
            }
            
            AutorunAction autorunAction = autorunActionContext.getAutorunAction();
            
            if (!autorunAction.isEnabled())
            {
                continue;
            }
            
            List<Context> contexts = ContextUtils.expandMaskToContexts(autorunAction.getMask(), Server.getContextManager(), getCallerController());
            
            // A mask that matches nothing only shows an error message with level 3. Execution
            // still goes ahead with the empty list.
            if (contexts.size() == 0)
            {
              getProcessor().showMessage(Cres.get().getString("error"), Lsres.get().getString("conMaskDoesntMatchContexts") + autorunAction.getMask(), 3);
            }
            
            DataTable executionParameters = autorunAction.getExecutionParameters();
            
            try
            {
                executeInteractively(Lsres.get().getString("autorunAutorun") + ": " + child.toString(), (ServerContext)ctx, contexts, autorunAction.getAction(), executionParameters);
            }
            catch (DisconnectionException ex)
            {
                // A disconnection stops the remaining entries and is rethrown as a checked context
                // exception.
                throw new ContextException(ex);
            }
        }
        
        if (ctx.isUsesMappedChildren())
        {
            getProcessor().activateDashboard(ctx.getName());
        }
       
        return null;
    }
  
}
