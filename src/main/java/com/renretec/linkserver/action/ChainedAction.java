/*
 * Runs one action definition and then, depending on its result, a second one, each redirected to
 * its own server context. The chained definition takes the master's name, description and
 * execution group, so it is listed and grouped like the master. Subclasses override shouldRunSlave
 * to decide when the slave follows.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.GroupIdentifier;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.server.ServerContext;

public class ChainedAction extends ServerActionDefinition {

  public static class ChainedActionImpl extends ServerAction {

    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException {
      ChainedAction def = (ChainedAction) getActionDefinition();

      // The master always runs first. Its result only steers the decision and is never returned,
      // so the caller gets either the slave's result or null.
      ActionResult result = redirect(def.masterContext, def.master, parameters);

      if (def.shouldRunSlave(result)) {
        return redirect(def.slaveContext, def.slave, parameters);
      } else {
        return null;
      }
    }

  }

  private final ActionDefinition master;
  private final ActionDefinition slave;
  private final ServerContext slaveContext;
  private final ServerContext masterContext;

  public ChainedAction(ServerContext masterContext, ActionDefinition master, ServerContext slaveContext, ActionDefinition slave) {
    super(master.getName(), ChainedActionImpl.class);
    this.master = master;
    this.slave = slave;
    this.slaveContext = slaveContext;
    this.masterContext = masterContext;

    setDescription(master.getDescription());
  }

  /**
   * Base rule: any non-null master result lets the slave run, whatever its type or success flag.
   */
  public boolean shouldRunSlave(ActionResult masterResult) {
    if (masterResult != null) {
      return true;
    }

    return false;
  }

  @Override
  public GroupIdentifier getExecutionGroup() {
    return master.getExecutionGroup();
  }

}
