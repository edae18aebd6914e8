/*
 * Pairs an action context with a performed flag that only code in this package can set, as
 * BatchContext.markAsPerfomed does.
 */
package com.renretec.aggregate.common.action;

/**
 * One action of a batch.
 */
public class BatchEntry
{
  private final ActionContext actionContext;
  private boolean performed;
  
  public BatchEntry(ActionContext actionContext)
  {
    this.actionContext = actionContext;
  }
  
  public ActionContext getActionContext()
  {
    return actionContext;
  }
  
  public boolean isPerformed()
  {
    return performed;
  }
  
  void setPerformed(boolean performed)
  {
    this.performed = performed;
  }
}
