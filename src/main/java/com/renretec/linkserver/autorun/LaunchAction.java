/*
 * Server action that runs the single autorun entry it is defined on. It expands the entry's mask
 * through the entry's own context manager, shows a message if nothing matches, then runs the
 * configured action interactively with the stored parameters.
 */
package com.renretec.linkserver.autorun;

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
        // The defining context must be an autorun action context; otherwise the cast fails inside
        // execute.
        AutorunActionContext ctx = (AutorunActionContext)getDefiningContext();
        
        try
        {
            AutorunAction autorunAction = ctx.getAutorunAction();

            List<Context> contexts = ContextUtils.expandMaskToContexts(autorunAction.getMask(), ctx.getContextManager(), getCallerController());

            // An empty match only shows the level-3 message, and the action still runs on the
            // empty list.
            if (contexts.size() == 0)
            {
              getProcessor().showMessage(Cres.get().getString("error"), Lsres.get().getString("conMaskDoesntMatchContexts") + autorunAction.getMask(), 3);
            }

            DataTable executionParameters = autorunAction.getExecutionParameters();
            executeInteractively(Cres.get().getString("error") + ": " + ctx.toString(), ctx, contexts, autorunAction.getAction(), executionParameters);

            return null;
        }
        catch (Exception ex)
        {
            // Any failure, including a ClassCastException or an error from mask expansion, is
            // rethrown unchecked as a context runtime exception.
            throw new ContextRuntimeException(ex);
        }
    }
}
