/*
 * Action result naming the server context a create action produced; CreateAction builds it from
 * the name in the create call's input.
 */
package com.renretec.linkserver.action;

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
