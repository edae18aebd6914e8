/*
 * Adapts an ActionDefinition to the EntityDefinition view by forwarding each descriptive getter to
 * the wrapped action. No values are copied, so later changes to the action show through every
 * getter.
 */
package com.renretec.aggregate.common.context;

import com.renretec.aggregate.common.action.ActionDefinition;

/**
 * An action definition seen as an entity of its context, for permission checks and ordering.
 */
public class ActionEntityDefinition implements EntityDefinition
{
  private final ActionDefinition action;
  
  public ActionEntityDefinition(ActionDefinition action)
  {
    // Must be non-null, because every getter dereferences it.
    this.action = action;
  }
  
  public ActionDefinition getActionDefinition()
  {
    return action;
  }
  
  public String getName()
  {
    return action.getName();
  }
  
  public String getDescription()
  {
    return action.getDescription();
  }
  
  public String getHelp()
  {
    return action.getHelp();
  }
  
  public String getGroup()
  {
    return action.getGroup();
  }
  
  public String getIconId()
  {
    return action.getIconId();
  }
  
  public Integer getIndex()
  {
    return action.getIndex();
  }
}
