/*
 * Bundles what an Action receives in init: its definition, the defining context and the caller's
 * controller. A batch context can also be attached through the setter after creation.
 */
package com.renretec.aggregate.common.action;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;

/**
 * Where and for whom an action runs: its definition, the context that defines it and the caller.
 */
public interface ActionContext
{
  ActionDefinition getActionDefinition();
  
  Context getDefiningContext();
  
  CallerController getCallerController();
  
  /**
   * The actions run together with this one, or null when it runs alone.
   */
  BatchContext getBatchContext();
  
  void setBatchContext(BatchContext batchContext);
}
