/*
 * Forwards system tree operation and drag-and-drop events to every SystemTreeListener added to it,
 * so one listener attached to each tree serves all subscribers.
 */
package com.renretec.aggregate.client.macro;

import com.renretec.aggregate.component.systemtree.SystemTreeEvent;
import com.renretec.aggregate.component.systemtree.SystemTreeListener;

import javax.swing.event.EventListenerList;

public class MulticasterSystemTreeListener implements SystemTreeListener
{
    
    private EventListenerList listeners = new EventListenerList();
    
    /**
     * EventListenerList ignores a null listener and keeps a duplicate, which would then be
     * notified twice.
     */
    public void addListener(SystemTreeListener l)
    {
        listeners.add(SystemTreeListener.class, l);
    }
    
    public void removeListener(SystemTreeListener l)
    {
        listeners.remove(SystemTreeListener.class, l);
    }
    
    @Override
    public void operationInvoked(SystemTreeEvent e)
    {
        // Each callback loops over this snapshot; until a listener is added it is empty and the
        // event goes nowhere.
        SystemTreeListener[] lst = listeners.getListeners(SystemTreeListener.class);
        
        for (int i = 0; i < lst.length; i++)
        {
            lst[i].operationInvoked(e);
        }
        
    }
    
    @Override
    public void dndPerformed(SystemTreeEvent e)
    {
        SystemTreeListener[] lst = listeners.getListeners(SystemTreeListener.class);
        
        for (int i = 0; i < lst.length; i++)
        {
            lst[i].dndPerformed(e);
        }
        
    }
    
    @Override
    public void operationFinished(SystemTreeEvent e)
    {
        SystemTreeListener[] lst = listeners.getListeners(SystemTreeListener.class);
        
        for (int i = 0; i < lst.length; i++)
        {
            lst[i].operationFinished(e);
        }
        
    }
    
}
