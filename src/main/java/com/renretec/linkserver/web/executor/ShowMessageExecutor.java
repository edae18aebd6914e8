/*
 * Shows a message box in the web session and blocks the calling thread until the user closes it.
 * It then answers the command with an empty response. A one-count latch links the box's close
 * listener to the waiting executor thread.
 */
package com.renretec.linkserver.web.executor;

import com.renretec.aggregate.common.action.ActionCommand;
import com.renretec.aggregate.common.action.ActionResponse;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;
import com.renretec.linkserver.web.WebExecutor;
import com.renretec.web.action.Utilities;
import com.renretec.web.controller.MessageBoxController;
import com.renretec.web.model.Renderable;

import java.util.concurrent.CountDownLatch;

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
        // The message text comes from the "message" field of the first parameter record; the title
        // comes from the command itself.
        final String message = gcmd.getParameters().rec().getString("message");
        
        // The action goes on once the message is closed
        final MessageBoxController box = new MessageBoxController(getSessionContext(), message, title);
        // One count: the first close releases the waiter, and any later close changes nothing.
        final CountDownLatch closed = new CountDownLatch(1);
        // Registered before the box is shown, so a close that happens right after showing still
        // counts the latch down.
        box.addCloseListener(new Renderable.RenderableClosedListener()
        {
            @Override
            public void renderableClosed()
            {
                closed.countDown();
            }
        });
        
        // The box is added inside lockAndExecute, so the change to the session's model happens
        // under its lock; render then pushes the change to the client.
        getSessionContext().lockAndExecute(new Runnable()
        {
            @Override
            public void run() 
            {
                Utilities.showMessage(getSessionContext(), box, false);
            }
            
        });
        getSessionContext().render();
        try
        {
            // Waits with no timeout, so a box that is never closed keeps this thread blocked.
            closed.await();
        }
        catch (InterruptedException ex)
        {
            // An interruption ends the wait with an unchecked exception, and no response is
            // returned.
            throw new IllegalStateException(ex);
        }
        
        // Reached only after the box has closed; the response carries no data.
        return new GenericActionResponse(null, false, cmd.getRequestId());
    }
}
