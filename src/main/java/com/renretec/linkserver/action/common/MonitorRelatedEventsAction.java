/*
 * Defines a context action that opens the event log scoped to the invoking context. The definition
 * registers location and dashboard commands whose tables carry default window settings; at run
 * time the impl turns whichever of them arrive into WindowLocation and DashboardProperties objects
 * and hands them, with a one-entry entity list, to the processor's showEventLog.
 */
package com.renretec.linkserver.action.common;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.action.ServerAction;
import com.renretec.aggregate.common.action.ServerActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.EntityList;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.server.ServerContextManager;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;

public class MonitorRelatedEventsAction extends ServerActionDefinition
{

    private static final String A_MONITOR = "monitor";

    public MonitorRelatedEventsAction()
    {
        super(A_MONITOR, Lsres.get().getString("acMonitorRelatedEvents"), MonitorRelatedEventsActionImpl.class);
        this.setIconId("cm_monitor");
        this.setIndex(-300);

        this.registerCommand(new GenericActionCommand("location", Lsres.get().getString("acWindowLocation"), new WindowLocation().toDataTable()));
        this.registerCommand(new GenericActionCommand("dashboard", Cres.get().getString("dashboard"), new DashboardProperties().toDataTable()));
    }

    public static class MonitorRelatedEventsActionImpl extends ServerAction
    {

        @Override
        public ActionResult execute(ServerActionInput parameters)
        {
            Context<ServerContext, ServerContextManager> invoker = getDefiningContext();

            DataTable locationData = this.getParameter(parameters, "location");
            // Location and dashboard are optional: a missing parameter becomes null and is passed
            // on as such.
            WindowLocation location = locationData != null ? new WindowLocation(locationData.rec()) : null;
            
            DataTable dashboardData = this.getParameter(parameters, "dashboard");
            DashboardProperties dashboard = dashboardData != null ? new DashboardProperties(dashboardData.rec()) : null;

            // The log's entity list holds a single entry, the invoker's path paired with "*".
            EntityList relatedEvents = new EntityList();
            relatedEvents.add(invoker.getPath(), "*");

            // The window title is the invoker's name followed by the localized events label.
            this.getProcessor().showEventLog(invoker.toString() + " - " + Cres.get().getString("events"), relatedEvents, true, true, true, false, true, true, true, false, null, location, dashboard);

            // No result is returned; the opened window is the action's whole output.
            return null;
        }
    }
}
