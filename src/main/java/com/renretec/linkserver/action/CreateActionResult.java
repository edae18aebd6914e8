/*
 * Action result carrying the server context the action created, exactly as passed to the
 * constructor.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.DefaultActionResult;
import com.renretec.aggregate.common.server.ServerContext;

public class CreateActionResult extends DefaultActionResult {

  private final ServerContext createdContext;

  public CreateActionResult(ServerContext child) {
    this.createdContext = child;
  }

  public ServerContext getCreatedContext() {
    return createdContext;
  }

}
