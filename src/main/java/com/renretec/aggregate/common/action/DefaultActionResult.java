/*
 * Implements ActionResult as a mutable success flag that setSuccessful may change after
 * construction.
 */
package com.renretec.aggregate.common.action;

public class DefaultActionResult implements ActionResult
{
  private boolean successful;
  
  /**
   * Successful unless constructed with false or changed through setSuccessful.
   */
  public DefaultActionResult()
  {
    this(true);
  }
  
  public DefaultActionResult(boolean successful)
  {
    this.successful = successful;
  }
  
  public boolean isSuccessful()
  {
    return successful;
  }
  
  public void setSuccessful(boolean successful)
  {
    this.successful = successful;
  }
}
