/*
 * A static hub that collects platform listeners of several kinds and connects them to table
 * editors, properties editors, system trees and the action executor. Each kind has one shared
 * multicaster. Subscribers join through addListener and components are hooked up through the
 * register methods, so a subscriber added once hears from every registered component, including
 * components registered later. Executor events are connected as soon as the class is initialised,
 * while the other three sources deliver nothing until a component is registered.
 */
package com.renretec.aggregate.client.macro;

import com.renretec.aggregate.client.action.ExecutorEventMulticaster;
import com.renretec.aggregate.client.action.ExecutorListener;
import com.renretec.aggregate.component.datatableeditor.TableEditorControllable;
import com.renretec.aggregate.component.datatableeditor.TableEditorListener;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditorControllable;
import com.renretec.aggregate.component.propertieseditor.PropertiesEditorListener;
import com.renretec.aggregate.component.systemtree.SystemTreeControllable;
import com.renretec.aggregate.component.systemtree.SystemTreeListener;

public abstract class PlatformEventMulticaster
{
    private static MulticasterTableListener tableEditorListener = new MulticasterTableListener();
    private static MulticasterPropertiesListener propertiesEditorListener = new MulticasterPropertiesListener();
    private static MulticasterExecutorListener executorListener = new MulticasterExecutorListener();
    private static MulticasterSystemTreeListener systemTreeListener = new MulticasterSystemTreeListener();

    /**
     * Runs once when the class is initialised, so executor listeners added through addListener
     * receive events without any register call.
     */
    static
    {
        ExecutorEventMulticaster.addListener(executorListener);
    }
    
    public static void addListener(PlatformEventListener l)
    {
        // These are separate checks rather than else-if, so a listener that implements several
        // interfaces joins every matching multicaster. A listener that implements none is silently
        // ignored.
        if (l instanceof TableEditorListener) tableEditorListener.addListener((TableEditorListener)l);
        if (l instanceof PropertiesEditorListener) propertiesEditorListener.addListener((PropertiesEditorListener)l);
        if (l instanceof ExecutorListener) executorListener.addListener((ExecutorListener)l);
        if (l instanceof SystemTreeListener) systemTreeListener.addListener((SystemTreeListener)l);        
    }
    
    public static void removeListener(PlatformEventListener l)
    {
        if (l instanceof TableEditorListener) tableEditorListener.removeListener((TableEditorListener)l);
        if (l instanceof PropertiesEditorListener) propertiesEditorListener.removeListener((PropertiesEditorListener)l);
        if (l instanceof ExecutorListener) executorListener.removeListener((ExecutorListener)l);   
        if (l instanceof SystemTreeListener) systemTreeListener.removeListener((SystemTreeListener)l);  
    }
    
    public static void registerTableEditor(TableEditorControllable e)
    {
        // Removing before adding keeps a repeated registration of the same editor from attaching
        // the multicaster twice, which would deliver every event twice.
        e.removeListener(tableEditorListener);
        e.addListener(tableEditorListener);
    }
    
    public static void registerPropertiesEditor(PropertiesEditorControllable e)
    {
        e.removeListener(propertiesEditorListener);
        e.addListener(propertiesEditorListener);
    }
    
    public static void registerSystemTree(SystemTreeControllable e)
    {
        e.removeListener(systemTreeListener);
        e.addListener(systemTreeListener);
    }
    
}
