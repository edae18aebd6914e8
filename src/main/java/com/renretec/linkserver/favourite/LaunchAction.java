/*
 * Default action of a favourite. It expands the stored mask to the contexts it matches, then runs
 * the stored action on them interactively with the stored execution parameters. When nothing
 * matches, a message quoting the mask is shown. Failures are rethrown unchecked, keeping their
 * message.
 */
package com.renretec.linkserver.favourite;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerAction;

import java.util.List;

public class LaunchAction extends ServerAction {
    @Override
    public ActionResult execute(ServerActionInput params) {
        FavouriteContext ctx = (FavouriteContext) getDefiningContext();

        try {
            Favourite favorite = ctx.getFavourite();
            List<Context> contexts = ContextUtils.expandMaskToContexts(favorite.getMask(), ctx.getContextManager(), getCallerController());
            if (contexts.size() == 0) {
            	 getProcessor().showMessage(Cres.get().getString("error"), Lsres.get().getString("conMaskDoesntMatchContexts") + favorite.getMask(), 3);
            }

            executeInteractively(Cres.get().getString("error") + ": " +ctx.toString(), ctx, contexts, favorite.getAction(), favorite.getExecutionParameters());

            return null;
        } catch (Exception ex) {
            throw new ContextRuntimeException(ex.getMessage(), ex);
        }
    }
}
