/*
 * Caller controller that gets a fresh ServerCallerData and logs in during construction. It logs in
 * either as the given user context's name and user permissions, or as an explicit username with
 * explicit permissions.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.linkserver.user.UserContext;

/**
 * Caller controller that logs in without an interactive client, used for operations within the server.
 */

public class NonInteractiveCallerController extends DefaultCallerController 
{

  public NonInteractiveCallerController(UserContext userContext) throws ContextException
  {
    super(new ServerCallerData());
    // userContext is dereferenced, so it must not be null; login failure surfaces as the
    // constructor's ContextException.
    login(userContext.getName(), userContext.getUserPermissions());
  }
  
  public NonInteractiveCallerController(String username, Permissions perms) throws ContextException
  {
    super(new ServerCallerData());
    login(username, perms);
  }

}
