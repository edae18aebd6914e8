/*
 * Runs a referred action in every context that a reference's context mask expands to, on behalf of
 * one web session. The connector supplies the caller and context manager for the expansion, and
 * each matched context's action for the referenced entity is executed through ActionHelper with
 * the stored session.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.ReferredActionExecutor;
import com.renretec.aggregate.common.util.RemoteConnector;
import com.renretec.linkserver.web.executor.ActionHelper;
import com.renretec.web.SessionContext;

import java.util.List;

public class WebReferredActionExecutor implements ReferredActionExecutor {
  
  /**
   * Passed to each action execution this executor starts.
   */
  private final SessionContext sessionContext;

  public WebReferredActionExecutor(SessionContext sessionContext) {
    this.sessionContext = sessionContext;
  }

  @Override
  public boolean executeReferredAction(Reference ref, RemoteConnector connector, DataTable parameters) {
    CallerController<?> caller = connector.getCallerController();
    List<Context> contexts = ContextUtils.expandMaskToContexts(ref.getContext(), connector.getContextManager(), caller);
    // An empty expansion is reported as an error rather than treated as nothing to do.
    if (contexts.size() == 0) {
      throw new IllegalArgumentException("Mask '" + ref.getContext() + "' does not match any available context");
    }

    for (Context context : contexts) {
      ActionDefinition actionDefinition = context.getActionDefinition(ref.getEntity(), caller);
      // Each expanded context must be a ServerContext for this cast to succeed.
      ActionHelper.executeAction(sessionContext, null, (ServerContext) context, actionDefinition, parameters);
    }
    // True is returned only after all matched contexts have been processed.
    return true;
  }
  
}
