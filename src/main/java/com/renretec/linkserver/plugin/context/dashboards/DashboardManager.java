/*
 * Single shared entry point for finding, creating and deleting a user's dashboards and adding
 * elements to them. Every lookup goes by path through the server's context manager with the server
 * caller, and creation goes through the create function of the user's dashboards container.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.linkserver.Server;

public class DashboardManager
{
  private static DashboardManager INSTANCE = new DashboardManager();
  
  private DashboardManager()
  {
    
  }
  
  public static DashboardManager get()
  {
    return INSTANCE;
  }
  
  public boolean exists(String user, String dashboard)
  {
    // True when a context exists at the dashboard path for this user and name.
    return Server.getContextManager().get(ContextUtils.dashboardContextPath(user, dashboard), Server.getCallerController()) != null;
  }
  
  /**
   * Throws when the user's container is absent; otherwise passes the bean as a table to create and
   * returns the child found under the dashboard's name.
   */
  public DashboardContext create(String username, Dashboard dashboard) throws ContextException
  {
    DashboardsContext dashboardsContext = getDashboardsContext(username);
    
    if (dashboardsContext == null)
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.dashboardsContextPath(username));
    }
    
    dashboardsContext.callFunction("create", Server.getCallerController(),
        DataTableConversion.beanToTable(dashboard, Dashboard.FORMAT, true));
    
    return (DashboardContext) dashboardsContext.getChild(dashboard.getName(), Server.getCallerController());
  }
  
  public void delete(String username, String dashboard) throws ContextException
  {
    DashboardsContext con = getDashboardsContext(username);
    // Calls the container's delete function with the dashboard name as its argument.
    con.callFunction("delete", Server.getCallerController(), dashboard);
  }
  
  public DashboardsContext getDashboardsContext(String username)
  {
    return (DashboardsContext) Server.getContextManager().get(ContextUtils.dashboardsContextPath(username), Server.getCallerController());
  }
  
  public void addElement(DashboardContext dashboardContext, DashboardElement element) throws DataTableException, ContextException
  {
    // Null elements, as builders return when they produce no command, are skipped; others become
    // records in DashboardElement.FORMAT appended to elements.
    if (element == null)
    {
      return;
    }
    
    dashboardContext.addVariableRecord("elements", Server.getCallerController(), DataTableConversion.beanToRecord(element, DashboardElement.FORMAT, true, false));
  }
}
