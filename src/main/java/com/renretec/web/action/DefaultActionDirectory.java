/*
 * Implements the action directory by forwarding lookups to an optional delegate directory; the
 * constructor only checks that its session context is not null and keeps no reference to it.
 */
package com.renretec.web.action;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ActionDirectory;
import com.renretec.aggregate.common.action.ActionLocator;
import com.renretec.web.SessionContext;

public class DefaultActionDirectory implements ActionDirectory
{
    private ActionDirectory delegate;

    DefaultActionDirectory(SessionContext sessionContext)
    {
        if (sessionContext == null)
            throw new NullPointerException();
    }
    
    @Override
    public ActionDefinition getActionDefinition(ActionLocator locator)
    {
        // Any locator, including null, resolves to null while no delegate is present.
        if (delegate == null)
            return null;
        return delegate.getActionDefinition(locator);
    }
}
