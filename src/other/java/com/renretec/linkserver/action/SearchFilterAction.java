/*
 * Calls showSystemTree with the defining context's string form and the context itself, and returns
 * no result.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.server.ServerContext;

public class SearchFilterAction extends ServerAction {
  @Override
  protected ActionResult execute(ServerActionInput parameters) throws ContextException {
    ServerContext invoker = getDefiningContext();
    getProcessor().showSystemTree(invoker.toString(), invoker);
    
    return null;
  }
}
