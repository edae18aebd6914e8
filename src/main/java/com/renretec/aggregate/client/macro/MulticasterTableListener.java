/*
 * Passes all eight table editor callbacks, unchanged, to every TableEditorListener added to it, so
 * one instance attached to several tables lets subscribers hear from all of them. Each method
 * follows the same pattern: take a snapshot of the registered listeners, then call the matching
 * method on each in turn.
 */
package com.renretec.aggregate.client.macro;

import com.renretec.aggregate.component.datatableeditor.TableEditorEvent;
import com.renretec.aggregate.component.datatableeditor.TableEditorListener;

import javax.swing.event.EventListenerList;

public class MulticasterTableListener implements TableEditorListener
{
    
    private EventListenerList listeners = new EventListenerList();
    
    /**
     * The listener is stored under the TableEditorListener key, which is the key that getListeners
     * filters on during dispatch.
     */
    public void addListener(TableEditorListener l)
    {
        listeners.add(TableEditorListener.class, l);
    }
    
    public void removeListener(TableEditorListener l)
    {
        listeners.remove(TableEditorListener.class, l);
    }
    
    @Override
    public void cellEditingStarted(TableEditorEvent e)
    {
        // EventListenerList builds this array by scanning its storage from the end, so the most
        // recently added listener is notified first. For example, after adding A and then B, B
        // receives the event before A.
        TableEditorListener[] lst = listeners.getListeners(TableEditorListener.class);
        
        for (int i = 0; i < lst.length; i++)
        {
            // A listener that throws here ends the loop, and the listeners after it in the array
            // miss this event.
            lst[i].cellEditingStarted(e);
        }
        
    }
    
    @Override
    public void cellEditingStopped(TableEditorEvent e)
    {
        TableEditorListener[] lst = listeners.getListeners(TableEditorListener.class);
        
        for (int i = 0; i < lst.length; i++)
        {
            lst[i].cellEditingStopped(e);
        }
        
    }
    
    @Override
    public void editorHidden(TableEditorEvent e)
    {
        TableEditorListener[] lst = listeners.getListeners(TableEditorListener.class);
        
        for (int i = 0; i < lst.length; i++)
        {
            lst[i].editorHidden(e);
        }
        
    }
    
    @Override
    public void editorShown(TableEditorEvent e)
    {
        TableEditorListener[] lst = listeners.getListeners(TableEditorListener.class);
        
        for (int i = 0; i < lst.length; i++)
        {
            lst[i].editorShown(e);
        }
        
    }
    
    @Override
    public void rowsAdded(TableEditorEvent e)
    {
        TableEditorListener[] lst = listeners.getListeners(TableEditorListener.class);
        
        for (int i = 0; i < lst.length; i++)
        {
            lst[i].rowsAdded(e);
        }
        
    }
    
    @Override
    public void rowsMoved(TableEditorEvent e)
    {
        TableEditorListener[] lst = listeners.getListeners(TableEditorListener.class);
        
        for (int i = 0; i < lst.length; i++)
        {
            lst[i].rowsMoved(e);
        }
        
    }
    
    @Override
    public void rowsRemoved(TableEditorEvent e)
    {
        TableEditorListener[] lst = listeners.getListeners(TableEditorListener.class);
        
        for (int i = 0; i < lst.length; i++)
        {
            lst[i].rowsRemoved(e);
        }
        
    }
    
    @Override
    public void dataChanged(TableEditorEvent e)
    {
        TableEditorListener[] lst = listeners.getListeners(TableEditorListener.class);
        
        for (int i = 0; i < lst.length; i++)
        {
            lst[i].dataChanged(e);
        }
        
    }
    
}
