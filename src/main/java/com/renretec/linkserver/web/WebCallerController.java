/*
 * Caller identity for a web session. It starts with the null permissions from
 * DefaultPermissionChecker and a caller type read from the localized resources. login stores the
 * username and permissions and marks the caller logged in, while logout only clears the logged-in
 * flag. It reports itself as not headless.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.context.AbstractCallerController;
import com.renretec.aggregate.common.context.CallerData;
import com.renretec.aggregate.common.security.DefaultPermissionChecker;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.web.lang.Res;

public class WebCallerController<T extends CallerData> extends AbstractCallerController<T>
{

  private String username;

  /**
   * Used until login replaces it.
   */
  private Permissions perms = DefaultPermissionChecker.getNullPermissions();

  public WebCallerController(T callerData)
  {
    super(callerData);
    setType(Res.get().getString("wdWebCallerType"));
  }

  public void login(String username, Permissions permissions)
  {
    this.username = username;
    this.perms = permissions;
    setLoggedIn(true);
  }

  public Permissions getPerms()
  {
    return perms;
  }

  public void logout()
  {
    // The username and permissions set by login are kept after logout.
    setLoggedIn(false);
  }

  /**
   * The server's login function logs the caller in through the base class, which keeps the name.
   */
  @Override
  public String getUsername()
  {
    // A username stored by login here takes priority over the base class value.
    return username != null ? username : super.getUsername();
  }

  public boolean isHeadless()
  {
    // Always false for web callers.
    return false;
  }

}
