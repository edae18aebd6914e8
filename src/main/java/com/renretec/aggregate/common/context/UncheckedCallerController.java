/*
 * Builds a caller that is logged in from the start and reports permission checking as off.
 */
package com.renretec.aggregate.common.context;

/**
 * A caller for the server's own work: permissions are never checked for it.
 */
public class UncheckedCallerController<T extends CallerData> extends AbstractCallerController<T>
{
  public UncheckedCallerController()
  {
    this(null);
  }
  
  public UncheckedCallerController(T callerData)
  {
    super(callerData);
    // Logged in at once, so no login step is needed.
    setLoggedIn(true);
  }
  
  @Override
  public boolean isPermissionCheckingEnabled()
  {
    return false;
  }
}
