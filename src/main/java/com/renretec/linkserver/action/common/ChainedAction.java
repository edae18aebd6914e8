/*
 * Joins two existing action definitions, each bound to its own server context, into one action
 * that takes the master's name, description and execution group. On execution the same input is
 * first redirected to the master. shouldRunSlave then decides from the master's result whether the
 * slave runs with that same input. Subclasses override shouldRunSlave to narrow that choice.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.GroupIdentifier;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.server.ServerContext;

/**
 * Action that executes some master action and then, if result was successful,
 * some slave action.
 */
public class ChainedAction extends ServerActionDefinition
{
  private final ActionDefinition master;
  private final ActionDefinition slave;
  private final ServerContext slaveContext;
  private final ServerContext masterContext;
  
  public ChainedAction(ServerContext masterContext, ActionDefinition master, ServerContext slaveContext, ActionDefinition slave)
  {
    super(master.getName(), ChainedActionImpl.class);
    this.master = master;
    this.slave = slave;
    this.slaveContext = slaveContext;
    this.masterContext = masterContext;
    setDescription(master.getDescription());
  }
  
  public boolean shouldRunSlave(ActionResult masterResult)
  {
    // Any non-null master result counts as success; a null result skips the slave.
    return masterResult != null;
  }
  
  @Override
  public GroupIdentifier getExecutionGroup()
  {
    return master.getExecutionGroup();
  }
  
  public static class ChainedActionImpl extends ServerAction
  {
    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException
    {
      ChainedAction def = (ChainedAction) getActionDefinition();
      ActionResult result = redirect(def.masterContext, def.master, parameters);
      
      if (def.shouldRunSlave(result))
        return redirect(def.slaveContext, def.slave, parameters);
      
      // When the slave is skipped, null is returned even if the master produced a result.
      return null;
    }
  }
}
