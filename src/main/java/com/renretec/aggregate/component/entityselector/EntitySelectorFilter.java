/*
 * Four checks, one per kind of definition (variable, function, event and action), each of which
 * returns true for any argument, null included, because none of them reads its parameter.
 */
package com.renretec.aggregate.component.entityselector;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.context.FunctionDefinition;
import com.renretec.aggregate.common.context.VariableDefinition;

/**
 * The class and its methods are not final, so a subclass can override any single check to reject
 * some definitions.
 */
public class EntitySelectorFilter
{
  
  public boolean passVariableDefinition(VariableDefinition vd)
  {
    return true;
  }
  
  public boolean passFunctionDefinition(FunctionDefinition fd)
  {
    return true;
  } 
  
  public boolean passEventDefinition(EventDefinition ed)
  {
    return true;
  }
  
  public boolean passActionDefinition(ActionDefinition ad)
  {
    return true;
  }

}
