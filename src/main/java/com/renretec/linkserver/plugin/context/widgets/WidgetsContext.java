/*
 * Registers built-in widgets with the repository for the per-user widgets context path and sets up
 * the container that holds one user's widgets. Two anonymous builders make a relative query
 * executor widget and an absolute daily alerts widget, each handed to WidgetManager under the
 * username that build receives. A third builder class is registered with the same pattern. When an
 * instance is set up, it adds manager-only create actions and grouping, and every child it builds
 * is a WidgetContext tied to the UserContext given to the constructor.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.server.WidgetsContextConstants;
import com.renretec.aggregate.common.widget.WidgetExport;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.plugin.context.widgets.map.CreateMapAction;
import com.renretec.linkserver.user.UserContext;

/**
 * Holds one user's widgets, each one a WidgetContext.
 */
public class WidgetsContext<C extends ServerContext> extends EditableChildrenContext<C, ServerContextManager> implements WidgetsContextConstants
{
    
    private static final String WIDGET_QUERY_EXECUTOR   =   "queryExecutor";
    private static final String WIDGET_DAILY_ALERTS     =   "dailyAlerts";
    
    /**
     * Built-in widgets are registered for every user's widgets context and are created on demand
     * through build.
     */
    static
    {
        // The "%" placeholder stands for the user, so this one pattern is shared by all three
        // builders.
        String  pattern =   ContextUtils.widgetsContextPath ("%");
        RepositoryManager.get ().add (new DefaultResourceBuilder (1, pattern, WIDGET_QUERY_EXECUTOR, Cres.get ().getString ("widget"), Cres.get ().getString ("rcCore"),
                                        Lsres.get ().getString ("widQueryExecutor"), true)
        {
            
            public void build (String username) throws ContextException
            {
                // The widget takes the builder's own name and description, so the created widget
                // matches the repository entry.
                Widget  widget  =   new Widget (getName (), getDescription ());
                widget.setTemplate (WidgetExport.exportToXML (QueryExecutorWidgetBuilder.build ()));
                // Relative, so it is installed on contexts of type "queries", with the owner's
                // queries context as the default.
                widget.setType (0);
                // The default context is built from the username given to build, so each user's
                // copy points to that user's own queries context.
                widget.setDefaultContext (ContextUtils.queriesContextPath (username));
                widget.setValidityExpression ("{.:#type} == \"queries\"");
                // Creating under the username passed in puts the widget in that user's widgets
                // context, not the caller's.
                WidgetManager.get ().create (username, widget);
            }
        });
        
        RepositoryManager.get ().add (new DefaultResourceBuilder (1, pattern, WIDGET_DAILY_ALERTS, Cres.get ().getString ("widget"), Cres.get ().getString ("rcCore"),
                                        Lsres.get ().getString ("widDailyAlerts"), true)
        {
            
            public void build (String username) throws ContextException
            {
                Widget  widget  =   new Widget (getName (), getDescription ());
                widget.setTemplate (WidgetExport.exportToXML (DailyAlertsWidgetBuilder.build ()));
                // Type 1 is absolute: no validity expression and no launch actions on other
                // contexts.
                widget.setType (1);
                // No default context or validity expression is set here; an absolute widget
                // ignores both when it installs.
                WidgetManager.get ().create (username, widget);
            }
        });
        
        // This builder gets the same pattern and builds its widget through its own class rather
        // than an inline build.
        RepositoryManager.get ().add (new PeriodSelectorWidgetBuilder (pattern));
    }
    
    /**
     * This is kept so that each child built later gets the same owner and, through it, that user's
     * caller controller.
     */
    private final UserContext   userContext;
    
    public WidgetsContext (UserContext userContext)
    {
        // Children are WidgetContext instances whose stored data follows Widget.FORMAT, the format
        // WidgetContext reads back in getWidget.
        super ("widgets", Cres.get ().getString ("widget"), WidgetContext.class, Widget.FORMAT);
        
        this.userContext = userContext;
    }
    
    @Override
    public void setupMyself () throws ContextException
    {
        // The base setup runs first, so the actions added below come after those it defines.
        super.setupMyself ();
        
        setDescription (Cres.get ().getString ("widgets"));
        
        ServerActionDefinition  create  =   new ServerActionDefinition ("create", CreateWidgetAction.class);
        create.setIconId ("cm_create");
        create.setDescription (Lsres.get ().getString ("widCreateWidget"));
        // Accepts every context type and is the default action, but only managers may run it.
        create.setAcceptedContextTypes (new String[] {"*"});
        create.setDefault (true);
        create.setPermissions (ServerPermissionChecker.getManagerPermissions ());
        addActionDefinition (create);
        
        // Unlike create, this action is not the default, so only create runs when the context is
        // activated.
        ServerActionDefinition ac = new ServerActionDefinition ("createMap", CreateMapAction.class);
        ac.setDescription (Lsres.get ().getString ("widCreateMap"));
        ac.setAcceptedContextTypes (new String[] {"*"});
        ac.setPermissions (ServerPermissionChecker.getManagerPermissions ());
        addActionDefinition (ac);
        
        ac = new ServerActionDefinition ("chartForVariable", ChartForVariableAction.class);
        // Hidden from menus; manager permissions still apply when the action is called by name.
        ac.setHidden (true);
        ac.setPermissions (ServerPermissionChecker.getManagerPermissions ());
        addActionDefinition (ac);
        
        // Same settings as chartForVariable: hidden, with manager permissions only.
        ac = new ServerActionDefinition ("chartForEvent", ChartForEventAction.class);
        ac.setHidden (true);
        ac.setPermissions (ServerPermissionChecker.getManagerPermissions ());
        addActionDefinition (ac);
        
        ac = new ServerActionDefinition ("widgetForVariable", WidgetForVariableAction.class);
        ac.setHidden (true);
        ac.setPermissions (ServerPermissionChecker.getManagerPermissions ());
        addActionDefinition (ac);
        
        // Allows widgets to be sorted into groups under this label.
        allowGrouping (Lsres.get ().getString ("widWidgetGroups"));
        
        setIconId ("st_widgets");
        
        addHelpAction ("ls_widgets");
    }
    
    /**
     * Every child is a WidgetContext for this user; readOnly and type are not used.
     */
    protected EditableChildContext buildChild (String cname, boolean readOnly, String type)
    {
        // The new child takes its caller controller from the stored UserContext, so every widget
        // runs as this user.
        return new WidgetContext (userContext, cname);
    }
    
}
