/*
 * A singleton that works on a user's dashboards through the server context manager, always with
 * the server's caller controller. It checks whether a dashboard context exists, and creates a
 * dashboard by calling the create function of the user's dashboards container and then returning
 * the new child. It deletes through the container's delete function and appends element records to
 * a dashboard's elements variable.
 */
package com.renretec.linkserver.dashboard;

import com.renretec.linkserver.plugin.context.dashboards.Dashboard;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.Server;

public class DashboardManager
{
    private static DashboardManager INSTANCE = new DashboardManager();
    
    private DashboardManager() {}
    
    public static DashboardManager get() {
        return INSTANCE;
    }
    
    public boolean exists(String user, String dashboard) {
        // A dashboard counts as existing when any context is found under the computed dashboard
        // name.
        if (Server.getContextManager().get(ContextUtils.dashboardContextName(user, dashboard), Server.getCallerController()) != null) {
            return true;
        }
        
        return false;
    }
    
    public DashboardContext create(String username, Dashboard dashboard) throws ContextException {
        DashboardsContext dashboardsContext = getDashboardsContext(username);

        if (dashboardsContext == null)
        {
            // Raised when the user's dashboards container cannot be found.
            throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.dashboardsContextName(username));
        }
        
        dashboardsContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(dashboard, Dashboard.FORMAT, true));
        // The new child is looked up by the bean's name, so that name must be set before the call.
        return (DashboardContext)dashboardsContext.getChild(dashboard.getName(), Server.getCallerController());
    }
    
    public void delete(String username, String dashboard) throws ContextException {
        DashboardsContext con = getDashboardsContext(username);
        con.callFunction("delete", Server.getCallerController(), new Object[]{dashboard});
    }
    
    public DashboardsContext getDashboardsContext(String username)
    {
        // Returns null when no container context is found for the user; create checks for that
        // case.
        return (DashboardsContext)Server.getContextManager().get(ContextUtils.dashboardsContextName(username), Server.getCallerController());
    }
    
    public void addElement(DashboardContext dashboardContext, DashboardElement element) throws DataTableException,
            ContextException
    {
        // The element is converted to a record in DashboardElement.FORMAT and appended, so
        // existing elements are kept.
        dashboardContext.addVariableRecord(DashboardContext.V_ELEMENTS, Server.getCallerController(), DataTableConversion.beanToRecord(element, DashboardElement.FORMAT, true, false));
    }
}
