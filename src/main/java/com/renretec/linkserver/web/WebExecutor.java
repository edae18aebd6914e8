/*
 * Base command executor for web sessions that accepts only GenericActionCommand instances whose
 * type equals the id fixed at construction. The session context is injected through the setter,
 * not the constructor, and must be set before execute runs, because the default execute reads it
 * twice: once to show the warning through lockAndExecute and once to render. Subclasses override
 * execute, and cancel does nothing.
 */
package com.renretec.linkserver.web;

import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionResponse;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.aggregate.common.action.execution.CommandExecutor;
import com.renretec.web.SessionContext;
import com.renretec.web.action.Utilities;
import com.renretec.web.lang.Res;

public abstract class WebExecutor implements CommandExecutor
{
    private SessionContext sessionContext;
    private String actionCommandId;
    
    public WebExecutor(String actionCommandId)
    {
        // Rejecting a null id here lets canExecute call equals on it without a null check.
        if (actionCommandId == null)
            throw new NullPointerException();
        
        this.actionCommandId = actionCommandId;
    }
    
    @Override
    public boolean canExecute(ActionCommand actionCommand)
    {
        // A null command is declined too, since instanceof is false for null.
        if (!(actionCommand instanceof GenericActionCommand))
            return false;
        
        GenericActionCommand cmd = (GenericActionCommand)actionCommand;
        
        // The match is exact and case-sensitive: an id "foo" does not accept a command of type
        // "Foo".
        return actionCommandId.equals(cmd.getType());
    }
    
    // Default behaviour: tell the user the command is not supported
    @Override
    public ActionResponse execute(ActionCommand cmd)
    {
        getSessionContext().lockAndExecute(new Runnable()
        {
            @Override
            public void run()
            {
                Utilities.showMessage(getSessionContext(), Res.get().getString("wdActionCommandUnsupported"), Res.get().getString("wdActionWarning"), false);                
            }
        });
        
        // Rendering happens after lockAndExecute returns, outside the Runnable.
        getSessionContext().render();
        
        // The request id links this response to the incoming command.
        return new GenericActionResponse(null, false, cmd.getRequestId());
    }
    
    @Override
    public void cancel()
    {
    }
    
    public SessionContext getSessionContext()
    {
        return sessionContext;
    }

    public void setSessionContext(SessionContext sessionContext)
    {
        this.sessionContext = sessionContext;
    }
    
}
