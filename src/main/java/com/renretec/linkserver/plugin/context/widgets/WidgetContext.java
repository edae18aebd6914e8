/*
 * Represents one user's widget as a server context. setupMyself registers the widget's properties
 * variable and its edit-template, launch, delete, replicate and help actions. setVchildInfo
 * validates and stores edited properties, then re-syncs validity handling, default action and
 * status. No widget state is kept in fields: getWidget rebuilds a Widget from the stored
 * "childInfo" record on every call, so each step reads what is currently saved. For type 0
 * widgets, install adds a per-widget launch action to a target ServerContext, and uninstall
 * removes it under the same derived name.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextRuntimeException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.RequestController;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.security.ServerPermissionChecker;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.WidgetContextConstants;
import com.renretec.aggregate.common.util.Util;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.linkserver.context.InstallableContext;
import com.renretec.linkserver.user.UserContext;
import com.renretec.linkserver.util.ValidityListenerInfo;

import java.util.List;

public class WidgetContext extends InstallableContext implements WidgetContextConstants
{
    
    /**
     * Leading part of the launch action name; for user "admin" and widget "gauge"
     * getLaunchActionName gives "widget_admin_gauge".
     */
    private static final String   LAUNCH_ACTION_PREFIX    =   "widget_";
    
    /**
     * Registers two masks for this context type: a widget path with "%" in the user position,
     * labelled as user resources, and one with "*" there, labelled as all resources.
     */
    static
    {
        String  type    =   ContextUtils.getTypeForClass (WidgetContext.class);
        Server.getMaskRepository ().registerMask (type, ContextUtils.widgetContextPath ("%", "*"), Lsres.get ().getString ("conMaskUserResources"));
        Server.getMaskRepository ().registerMask (type, ContextUtils.widgetContextPath ("*", "*"), Lsres.get ().getString ("conMaskAllResources"));
    }
    
    public WidgetContext (UserContext userContext, String name)
    {
        super (name, true, Log.WIDGETS, userContext.getCallerController ());
    }
    
    @Override
    public void setupMyself () throws ContextException
    {
        super.setupMyself ();
        
        // The child info variable uses Widget.FORMAT, the same format getWidget and setVchildInfo
        // read and write.
        VariableDefinition  vd  =   addChildInfoVariable (Widget.FORMAT, false, null, "ls_widgets_properties");
        vd.setRemoteCacheTime (10000);
        
        addConfigureAction (false);
        
        ServerActionDefinition  editOp  =   new ServerActionDefinition ("editTemplate", Lsres.get ().getString ("widEditWidgetTemplate"), EditWidgetTemplateAction.class);
        // Template editing is non-concurrent and limited to manager permissions.
        editOp.setConcurrent (false);
        editOp.setPermissions (ServerPermissionChecker.getManagerPermissions ());
        addActionDefinition (editOp);
        
        // The launch action receives this context so it can reach the widget it launches.
        LaunchWidgetActionDefinition launchAction   =   new LaunchWidgetActionDefinition ("launch", Lsres.get ().getString ("widLaunchWidget"), this);
        launchAction.setIconId ("st_widget");
        addActionDefinition (launchAction);
        
        addDeleteAction ();
        
        // Replication is offered only toward contexts of this same type.
        addReplicateAction (false, new String[] {getType ()});
        
        setIconId ("st_widget");
        
        addHelpAction ("ls_widgets");
        
        // Must come after editTemplate and launch are added, because it looks both up by name.
        updateDefaultAction ();
        
        enableStatus ();
        updateStatus (getWidget ().getType ());
    }
    
    /**
     * The status code is the raw type; the text is "relative" only when the type equals
     * Widget.TYPE_RELATIVE, otherwise "absolute".
     */
    private void updateStatus (int type)
    {
        setStatus (type, type == Widget.TYPE_RELATIVE ? Cres.get ().getString ("relative") : Cres.get ().getString ("absolute"));
    }
    
    @Override
    public void setVchildInfo (VariableDefinition def, CallerController caller, RequestController request, DataTable value) throws ContextException
    {
        // Read before super.setVchildInfo stores the new value; afterwards getWidget would already
        // return the new widget.
        Widget  oldWidget   =   getWidget ();
        Widget  newWidget   =   DataTableConversion.beanFromTable (value, Widget.class, Widget.FORMAT, true);
        
        // Only for type 0 widgets with a default context, and only when the caller has permission
        // checking on: the default context must resolve for this caller, and if a validity
        // expression is set, it must accept that context. Either failure throws before anything is
        // stored.
        if (newWidget.getType () == 0 && caller.isPermissionCheckingEnabled () && newWidget.getDefaultContext () != null)
        {
            Context defCon  =   getContextManager ().get (newWidget.getDefaultContext (), caller);
            if (defCon == null)
            {
                throw new ContextException (Cres.get ().getString ("conNotAvail") + newWidget.getDefaultContext ());
            }
            
            if (newWidget.getValidityExpression ().length () > 0 && !shouldBeInstalledTo (defCon, newWidget.getCachedValidityExpression (), true, true))
            {
                throw new ContextException (Lsres.get ().getString ("conDefConNotValid"));
            }
        }
        
        // Validity expressions count only for type 0, so a change away from type 0 passes null as
        // the new expression and a change to type 0 passes null as the old one.
        Expression          newValidityExpression   =   newWidget.getType () == 0 ? newWidget.getCachedValidityExpression () : null;
        Expression          oldValidityExpression   =   oldWidget.getType () == 0 ? oldWidget.getCachedValidityExpression () : null;
        
        // When the description changes, the old expression is first updated against a null new
        // one; after the value is stored, the second call below passes both the new and the old
        // expression.
        if (!Util.equals (newWidget.getDescription (), oldWidget.getDescription ()))
        {
            updateValidityExpression (null, oldValidityExpression);
        }
        
        super.setVchildInfo (def, caller, request, value);
        
        updateValidityExpression (newValidityExpression, oldValidityExpression);
        
        // Listeners follow the same rule as expressions: null for any type other than 0.
        List<ValidityListenerInfo>  newValidityListeners    =   newWidget.getType () == 0 ? newWidget.getValidityListeners () : null;
        List<ValidityListenerInfo>  oldValidityListeners    =   oldWidget.getType () == 0 ? oldWidget.getValidityListeners () : null;
        updateValidityListeners (newValidityListeners, oldValidityListeners);
        
        // Default action and status are re-derived from the stored type, so switching type also
        // swaps which action is default.
        updateDefaultAction ();
        
        updateStatus (newWidget.getType ());
    }
    
    protected Expression getCurrentValidityExpression ()
    {
        // Same type-0 rule as setVchildInfo, read from the current stored record.
        return getWidget ().getType () == 0 ? getWidget ().getCachedValidityExpression () : null;
    }
    
    protected List<ValidityListenerInfo> getCurrentValidityListeners ()
    {
        return getWidget ().getValidityListeners ();
    }
    
    protected void install (ServerContext context)
    {
        // Non-zero types install nothing.
        if (getWidget ().getType () != 0)
        {
            return;
        }
        
        ActionDefinition    existingAction  =   context.getActionDefinition (getLaunchActionName ());
        // An existing action with this name is reused: a LaunchWidgetActionDefinition only gets
        // its description refreshed, an action of any other class is left as it is, and no second
        // action is added.
        if (existingAction != null)
        {
            if (existingAction instanceof LaunchWidgetActionDefinition)
            {
                LaunchWidgetActionDefinition                        launchAction            =   (LaunchWidgetActionDefinition) existingAction;
                
                launchAction.setDescription (toString ());
            }
            return;
        }
        
        LaunchWidgetActionDefinition    launchAction    =   new LaunchWidgetActionDefinition (getLaunchActionName (), toString (), this);
        launchAction.setIconId ("st_widget");
        launchAction.setPermissions (getInstallPermissions (context));
        launchAction.setIndex (-100);
        context.addActionDefinition (launchAction);
    }
    
    protected void uninstall (ServerContext con, boolean onDestroy)
    {
        // Removes by the derived name whatever the widget type or onDestroy flag.
        con.removeActionDefinition (getLaunchActionName ());
    }
    
    /**
     * Package-private so WidgetForVariableAction can find the launch action of a widget it just
     * created; owner name and widget name together keep names of different users' widgets apart.
     */
    String getLaunchActionName ()
    {
        return LAUNCH_ACTION_PREFIX + getUserContext ().getUser ().getName () + "_" + getName ();
    }
    
    public Widget getWidget ()
    {
        try
        {
            // Uses the context manager's caller controller and wraps the first record of
            // "childInfo"; a ContextException is rethrown unchecked so callers need not declare
            // it.
            return new Widget (getVariable ("childInfo", getContextManager ().getCallerController ()).rec ());
        } catch (ContextException ex)
        {
            throw new ContextRuntimeException (ex);
        }
    }
    
    private void updateDefaultAction ()
    {
        // Exactly one of the two actions is default: editTemplate when the type is 0, launch
        // otherwise.
        boolean relative    =   getWidget ().getType () == 0;
        getActionDefinition ("editTemplate").setDefault (relative);
        getActionDefinition ("launch").setDefault (!relative);
    }
    
}
