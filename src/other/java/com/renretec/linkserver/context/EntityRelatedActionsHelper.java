/*
 * Registers the entity-related actions offered for variables and events with the server's context
 * manager. initVariableActions adds ten variable actions and initEventActions adds five event
 * actions. Each descriptor gets two optional leading arguments (set only for the two device-scoped
 * variable actions), a target context name, an action name, a localized description and an icon.
 */
package com.renretec.linkserver.context;

import com.renretec.aggregate.common.action.EntityRelatedActionDescriptor;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.EntityGroupHelper;
import com.renretec.linkserver.LinkServer;
import com.renretec.linkserver.Lsres;

public class EntityRelatedActionsHelper
{
    public static void initVariableActions()
    {
        // Device-context name built with "*" for both parts. It is used together with the "remote"
        // group for the sync-options and statistics actions only.
        String mask = ContextUtils.deviceContextName("*", "*");
        
        EntityRelatedActionDescriptor ac = new EntityRelatedActionDescriptor(mask, EntityGroupHelper.createGroupName("remote"), null, "editVariableSyncOptions", Lsres.get().getString("devEditSyncOptions"), "var_sync");
        
        LinkServer.getContextManager().addVariableAction(ac);
        
        // Actions with null in the first two arguments target the "utilities" context or a
        // per-type context name built with "%".
        ac = new EntityRelatedActionDescriptor(null, null, "utilities", "variableHistory", Lsres.get().getString("acViewChangeHistory"), "cm_history");
        LinkServer.getContextManager().addVariableAction(ac);
        
        ac = new EntityRelatedActionDescriptor(null, null, "utilities", "variableInfo", Lsres.get().getString("acViewVariableInfo"), "cm_variable");
        LinkServer.getContextManager().addVariableAction(ac);

        // Recomputes the same mask as above before the statistics action.
        mask = ContextUtils.deviceContextName("*", "*");
        ac = new EntityRelatedActionDescriptor(mask, EntityGroupHelper.createGroupName("remote"), null, "viewStatistics", Lsres.get().getString("devViewStatistics"), "var_statistics");
        
        LinkServer.getContextManager().addVariableAction(ac);

        ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.alertsContextName("%"), "createForVariable", Lsres.get().getString("alCreateAlert"), "st_alert");
        LinkServer.getContextManager().addVariableAction(ac);
        
        ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.reportsContextName("%"), "reportForVariable", Lsres.get().getString("rptCreateReport"), "st_report");
        LinkServer.getContextManager().addVariableAction(ac);

        ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.widgetsContextName("%"), "chartForVariable", Lsres.get().getString("widCreateChart"), "cm_chart");
        LinkServer.getContextManager().addVariableAction(ac);
        
        ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.trackersContextName("%"), "trackerForVariable", Lsres.get().getString("trkCreateTracker"), "st_tracker");
        LinkServer.getContextManager().addVariableAction(ac);
        
        ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.eventFiltersContextName("%"), "filterForVariable", Lsres.get().getString("efCreateUpdateHistoryFilter"), "st_eventfilter");
        LinkServer.getContextManager().addVariableAction(ac);
        
        // The chart and widget actions both target the widgets context name, under different
        // action names.
        ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.widgetsContextName("%"), "widgetForVariable", Lsres.get().getString("widCreateWidget"), "st_widget");
        LinkServer.getContextManager().addVariableAction(ac);
    }
    
    /**
     * Same descriptor shape as the variable actions, registered through addEventAction instead.
     */
    public static void initEventActions()
    {
        EntityRelatedActionDescriptor ac = new EntityRelatedActionDescriptor(null, null, "utilities", "eventInfo", Lsres.get().getString("acViewEventDef"), "cm_event");
        LinkServer.getContextManager().addEventAction(ac);
        
        ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.eventFiltersContextName("%"), "filterForEvent", Lsres.get().getString("efCreateFilter"), "st_eventfilter");
        LinkServer.getContextManager().addEventAction(ac);
        
        ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.alertsContextName("%"), "createForEvent", Lsres.get().getString("alCreateAlert"), "st_alert");
        LinkServer.getContextManager().addEventAction(ac);
        
        ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.reportsContextName("%"), "reportForEvent", Lsres.get().getString("rptCreateReport"), "st_report");
        LinkServer.getContextManager().addEventAction(ac);

        ac = new EntityRelatedActionDescriptor(null, null, ContextUtils.widgetsContextName("%"), "chartForEvent", Lsres.get().getString("widCreateChart"), "cm_chart");
        LinkServer.getContextManager().addEventAction(ac);
    }
}
