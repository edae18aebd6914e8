/*
 * A caller controller that always reports permission checking as on, and leaves everything else to
 * AbstractCallerController.
 */
package com.renretec.aggregate.common.context;

/**
 * A caller whose rights are checked on every operation.
 */
public class CheckedCallerController<T extends CallerData> extends AbstractCallerController<T>
{
  public CheckedCallerController(T callerData)
  {
    super(callerData);
  }
  
  @Override
  public boolean isPermissionCheckingEnabled()
  {
    return true;
  }
}
