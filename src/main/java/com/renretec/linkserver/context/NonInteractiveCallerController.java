/*
 * Caller controller that is logged in at construction with fresh ServerCallerData, taking its
 * identity either from a user context or from the given name, inherited name and permissions.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.DefaultCallerController;
import com.renretec.aggregate.common.security.Permissions;
import com.renretec.linkserver.security.PermissionsContext;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.user.UserManager;

public class NonInteractiveCallerController extends DefaultCallerController
{
    public NonInteractiveCallerController(UserContext userContext) throws ContextException
    {
        super(new ServerCallerData());
        
        // The user's permissions context supplies the inherited name and permissions, and a failed
        // lookup or login throws ContextException.
        PermissionsContext permissionsContext = UserManager.getPermissionsContext(userContext.getContextManager(), userContext.getName());
        login(userContext.getName(), permissionsContext.getName(), permissionsContext.getUserPermissions());
    }

    public NonInteractiveCallerController(String username, String inheritedUsername, Permissions perms) throws ContextException
    {
        super(new ServerCallerData());
        
        login(username, inheritedUsername, perms);
    }
}
