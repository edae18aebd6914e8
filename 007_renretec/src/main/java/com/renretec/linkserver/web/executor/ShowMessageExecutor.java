package com.renretec.linkserver.web.executor;

import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionResponse;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.linkserver.web.WebExecutor;
import com.renretec.web.action.Utilities;

/*
 * Executor for ShowMessage command.
 */
public class ShowMessageExecutor extends WebExecutor
{
    /* Constructors */
    
    public ShowMessageExecutor()
    {
        super("showMessage");
    }
    
    /* Implementation methods */
    
    @Override
    public ActionResponse execute(ActionCommand cmd)
    {        
        GenericActionCommand gcmd = (GenericActionCommand)cmd;
        final String title = gcmd.getTitle();
        final String message = gcmd.getParameters().rec().getString("message");
        
        getSessionContext().lockAndExecute(new Runnable()
        {
            @Override
            public void run() 
            {
                Utilities.showMessage(getSessionContext(), message, title, false);
            }
            
        });
        getSessionContext().render();
        
        return new GenericActionResponse(null, false, cmd.getRequestId());
    }
}
