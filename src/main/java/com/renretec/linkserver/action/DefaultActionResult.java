/*
 * Action result holding a success flag that defaults to true and can be changed later;
 * CallFunctionResult and CreateActionResult extend it.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.action.ActionResult;

public class DefaultActionResult implements ActionResult {

  private boolean successful;

  public DefaultActionResult() {
    this.successful = true;
  }

  public DefaultActionResult(boolean result) {
    successful = result;
  }

  @Override
  public boolean isSuccessful() {
    return successful;
  }

  public void setSuccessful(boolean successful) {
    this.successful = successful;
  }

}
