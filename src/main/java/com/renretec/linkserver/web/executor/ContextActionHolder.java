/*
 * Pairs an action definition with the server context that defines it and with optional initial
 * parameters. The context path and action name are read from the held objects on each call, so
 * they reflect those objects' current state; batch setup uses them to fill its rows.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;

public class ContextActionHolder
{
  private ActionDefinition actionDefinition;
  /**
   * This may be null, and getActions and getOperations always create holders without parameters.
   */
  private DataTable parameters;
  private ServerContext definingContext;
  
  public ContextActionHolder(ServerContext definingContext, ActionDefinition actionDefinition, DataTable parameters)
  {
    this.definingContext = definingContext;
    this.actionDefinition = actionDefinition;
    this.parameters = parameters;
  }

  public String getContextPath()
  {
    return definingContext.getPath();
  }
  
  public String getActionName()
  {
    return actionDefinition.getName();
  }
  
  public ActionDefinition getActionDefinition()
  {
    return actionDefinition;
  }

  public void setActionDefinition(ActionDefinition actionDefinition)
  {
    this.actionDefinition = actionDefinition;
  }

  public DataTable getParameters()
  {
    return parameters;
  }

  public void setParameters(DataTable parameters)
  {
    this.parameters = parameters;
  }

  public ServerContext getDefiningContext()
  {
    return definingContext;
  }
}
