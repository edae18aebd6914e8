/*
 * Passes each of the six properties editor callbacks, unchanged, to every PropertiesEditorListener
 * added to it. One instance can be attached to many editors, so subscribers receive events from
 * all of them through a single registration and can tell the editors apart only from the event
 * object. The listeners are stored in a Swing EventListenerList keyed by the listener interface.
 */
package com.renretec.aggregate.client.macro;

import com.renretec.aggregate.component.propertieseditor.PropertiesEditorEvent;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditorListener;

import javax.swing.event.EventListenerList;

public class MulticasterPropertiesListener implements PropertiesEditorListener
{
    
    private EventListenerList listeners = new EventListenerList();
    
    /**
     * Adding the same listener twice makes it receive each event twice, and each removeListener
     * call takes out one occurrence.
     */
    public void addListener(PropertiesEditorListener l)
    {
        listeners.add(PropertiesEditorListener.class, l);
    }

    public void removeListener(PropertiesEditorListener l)
    {
        listeners.remove(PropertiesEditorListener.class, l);
    }
    
    @Override
    public void closed(PropertiesEditorEvent e)
    {
        // Each dispatch loops over a snapshot array, so a listener that removes itself inside its
        // callback does not disturb the loop or the listeners after it.
        PropertiesEditorListener[] lst = listeners.getListeners(PropertiesEditorListener.class);
        
        for (int i = 0; i < lst.length; i++)
        {
            lst[i].closed(e);
        }
    }
    
    @Override
    public void editorHidden(PropertiesEditorEvent e)
    {
        PropertiesEditorListener[] lst = listeners.getListeners(PropertiesEditorListener.class);
        
        for (int i = 0; i < lst.length; i++)
        {
            lst[i].editorHidden(e);
        }
        
    }
    
    @Override
    public void editorShown(PropertiesEditorEvent e)
    {
        PropertiesEditorListener[] lst = listeners.getListeners(PropertiesEditorListener.class);
        
        for (int i = 0; i < lst.length; i++)
        {
            lst[i].editorShown(e);
        }
        
    }
    
    @Override
    public void error(PropertiesEditorEvent e)
    {
        PropertiesEditorListener[] lst = listeners.getListeners(PropertiesEditorListener.class);
        
        for (int i = 0; i < lst.length; i++)
        {
            lst[i].error(e);
        }
    }
    
    @Override
    public void loaded(PropertiesEditorEvent e)
    {
        PropertiesEditorListener[] lst = listeners.getListeners(PropertiesEditorListener.class);
        
        for (int i = 0; i < lst.length; i++)
        {
            lst[i].loaded(e);
        }
    }
    
    @Override
    public void saved(PropertiesEditorEvent e)
    {
        PropertiesEditorListener[] lst = listeners.getListeners(PropertiesEditorListener.class);
        
        for (int i = 0; i < lst.length; i++)
        {
            lst[i].saved(e);
        }
    }
    
}
