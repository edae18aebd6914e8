/*
 * Chains two actions so that the slave runs only when the master returned an EditPropertiesResult
 * whose code is "saved".
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.server.ServerContext;

public class ChainedEditPropertiesAction extends ChainedAction {

  public ChainedEditPropertiesAction(ServerContext masterContext, ActionDefinition master, ServerContext slaveContext, ActionDefinition slave) {
    super(masterContext, master, slaveContext, slave);
  }

  @Override
  public boolean shouldRunSlave(ActionResult masterResult) {
    // A null result, another result type or any other code leaves the slave unrun, and the chain
    // then returns null.
    if (masterResult instanceof EditPropertiesResult) {
      EditPropertiesResult epr = (EditPropertiesResult) masterResult;

      if (epr.getCode().equals("saved")) {
        return true;
      }
    }

    return false;
  }

}
