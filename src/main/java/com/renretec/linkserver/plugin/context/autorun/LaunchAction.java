/*
 * Runs a single autorun entry on demand from the entry's own launch action. It expands the entry's
 * mask through the entry's context manager and runs the stored action interactively on the matches
 * with the stored parameters. This action checks neither the enabled flag nor safe mode.
 */
package com.renretec.linkserver.plugin.context.autorun;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerAction;

import java.util.List;

public class LaunchAction extends ServerAction
{
  @Override
  public ActionResult execute(ServerActionInput params)
  {
    AutorunActionContext ctx = (AutorunActionContext) getDefiningContext();
    
    try
    {
      AutorunAction autorunAction = ctx.getAutorunAction();
      
      List<Context> contexts = ContextUtils.expandMaskToContexts(autorunAction.getMask(), ctx.getContextManager(), getCallerController());
      
      // When the mask matches nothing, a message is shown and execution still goes ahead with the
      // empty list.
      if (contexts.size() == 0)
      {
        getProcessor().showMessage(Cres.get().getString("error"), Lsres.get().getString("conMaskDoesntMatchContexts") + autorunAction.getMask(), 3);
      }
      
      DataTable executionParameters = autorunAction.getExecutionParameters();
      
      executeInteractively(Cres.get().getString("error") + ": " + ctx.toString(), ctx, contexts, autorunAction.getAction(), executionParameters);
      
      return null;
    } catch (Exception ex)
    {
      // Any checked or runtime failure is wrapped in ContextRuntimeException, because execute here
      // declares no checked exceptions.
      throw new ContextRuntimeException(ex);
    }
  }
}
