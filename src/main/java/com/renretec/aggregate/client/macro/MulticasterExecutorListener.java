/*
 * Forwards each executor callback to every ExecutorListener added to it, so one registration with
 * an event source serves many listeners. The listeners are kept in a Swing EventListenerList,
 * which ignores null and keeps duplicates.
 */
package com.renretec.aggregate.client.macro;

import com.renretec.aggregate.client.action.ActionCommandExecutor;
import com.renretec.aggregate.client.action.ExecutorListener;
import com.renretec.aggregate.client.operation.Operation;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.GenericActionResponse;

import javax.swing.event.EventListenerList;

public class MulticasterExecutorListener implements ExecutorListener
{
    
    private EventListenerList listeners = new EventListenerList();
    
    public void addListener(ExecutorListener l)
    {
        listeners.add(ExecutorListener.class, l);
    }

    public void removeListener(ExecutorListener l)
    {
        listeners.remove(ExecutorListener.class, l);
    }
    
    @Override
    public void commandReceived(ActionCommandExecutor source, Operation initiator, GenericActionCommand cmd)
    {
        // getListeners returns a fresh array, so a listener added or removed during a callback
        // only counts from the next event. An exception from one listener stops delivery to the
        // rest.
        ExecutorListener[] lst = listeners.getListeners(ExecutorListener.class);
        
        for (int i = 0; i < lst.length; i++) 
        {
            lst[i].commandReceived(source, initiator, cmd);
        }
    }
    
    @Override
    public void commandFulfilled(ActionCommandExecutor source, Operation initiator, GenericActionCommand cmd, GenericActionResponse resp)
    {
        ExecutorListener[] lst = listeners.getListeners(ExecutorListener.class);
        
        for (int i = 0; i < lst.length; i++) 
        {
            lst[i].commandFulfilled(source, initiator, cmd, resp);
        }
    }
    
}
