/*
 * Holds what an action run on the server needs: its definition, the server context it belongs to
 * and its caller, plus a batch context that may be set later. Only the definition must be given.
 * The other two may be null, and toString then prints "null" for the context.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.server.ServerContext;

public class ServerActionContext implements ActionContext
{
  private final ActionDefinition actionDefinition;
  private final ServerContext definingContext;
  private final CallerController callerController;
  /**
   * The only mutable field. It stays null until setBatchContext is called.
   */
  private BatchContext batchContext;
  
  public ServerActionContext(ActionDefinition actionDefinition, ServerContext definingContext, CallerController callerController)
  {
    // The check comes first because toString and getActionDefinition rely on a definition being
    // present.
    if (actionDefinition == null)
    {
      throw new NullPointerException("Action definition is null");
    }
    this.actionDefinition = actionDefinition;
    this.definingContext = definingContext;
    this.callerController = callerController;
  }
  
  public ActionDefinition getActionDefinition()
  {
    return actionDefinition;
  }
  
  public ServerContext getDefiningContext()
  {
    return definingContext;
  }
  
  public CallerController getCallerController()
  {
    return callerController;
  }
  
  public BatchContext getBatchContext()
  {
    return batchContext;
  }
  
  public void setBatchContext(BatchContext batchContext)
  {
    this.batchContext = batchContext;
  }
  
  @Override
  public String toString()
  {
    return "Action '" + actionDefinition.getName() + "' of " + definingContext;
  }
}
