/*
 * Gives process-wide access, through one eagerly created instance, to finding and creating widgets
 * by user name. Every lookup goes through the server context manager with the server caller
 * controller. create serializes the Widget with Widget.FORMAT, calls the "create" function of the
 * user's widgets context and returns the new child found by the widget's name.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.linkserver.Server;

public class WidgetManager
{
    
    private static WidgetManager    INSTANCE    =   new WidgetManager ();
    
    private WidgetManager ()
    {
    }
    
    public static WidgetManager get ()
    {
        return INSTANCE;
    }
    
    public boolean exists (String user, String widget)
    {
        // True when the widget path for this user and name resolves to a context.
        return Server.getContextManager ().get (ContextUtils.widgetContextPath (user, widget), Server.getCallerController ()) != null;
    }
    
    public WidgetContext create (String username, Widget widget) throws ContextException
    {
        WidgetsContext  widgetsContext  =   getWidgetsContext (username);
        // A missing widgets context fails here, naming the expected path, before any function is
        // called.
        if (widgetsContext == null)
        {
            throw new ContextException (Cres.get ().getString ("conNotAvail") + ContextUtils.widgetsContextPath (username));
        }
        widgetsContext.callFunction ("create", Server.getCallerController (), DataTableConversion.beanToTable (widget, Widget.FORMAT, true));
        
        // The new child is found by the name stored in the Widget passed in.
        return (WidgetContext) widgetsContext.getChild (widget.getName (), Server.getCallerController ());
    }
    
    public WidgetsContext getWidgetsContext (String username)
    {
        // Returns null when the user has no widgets context, which is why create checks for it.
        return (WidgetsContext) Server.getContextManager ().get (ContextUtils.widgetsContextPath (username), Server.getCallerController ());
    }
    
}
