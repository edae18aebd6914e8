/*
 * Caller controller that wraps the given caller data but always reports itself as not headless and
 * with permission checking disabled. In CallFunctionAction, a non-headless caller is one condition
 * for retrying a failed call.
 */
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.context.CallerData;
import com.renretec.aggregate.common.context.DefaultCallerController;

public class FakeCallerController<T extends CallerData> extends DefaultCallerController<T> {

  public FakeCallerController(T callerData) {
    super(callerData);
  }

  @Override
  public boolean isHeadless() {
    return false;
  }

  @Override
  public boolean isPermissionCheckingEnabled() {
    return false;
  }

}
