/*
 * Process-wide singleton that reaches the per-user reports contexts through the server's context
 * manager. create sends a Report bean to the reports context's create function and then returns
 * the new child by the report's name. Every lookup uses the server caller controller, not the
 * requesting user's controller.
 */
package com.renretec.linkserver.plugin.context.reports;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.linkserver.Server;

public class ReportManager
{
  private static ReportManager INSTANCE = new ReportManager();
  
  private ReportManager ()
  {
  }
  
  public static ReportManager get ()
  {
    return INSTANCE;
  }
  
  /**
   * True if a context exists at the report path for this user and report name.
   */
  public boolean exists (String user, String report)
  {
    return Server.getContextManager().get(ContextUtils.reportContextPath(user, report), Server.getCallerController()) != null;
  }
  
  public ReportContext create (String username, Report report) throws ContextException
  {
    ReportsContext reportsContext = getReportsContext(username);
    
    if (reportsContext == null)
    {
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.reportsContextPath(username));
    }
    
    // The report is turned into a table in Report.FORMAT; the child looked up next is found only
    // under report.getName().
    reportsContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(report, Report.FORMAT, true));
    
    // find it in context manager
    
    return (ReportContext) reportsContext.getChild(report.getName(), Server.getCallerController());
  }
  
  public ReportsContext getReportsContext (String username)
  {
    // A null from the context manager passes through the cast unchanged; create turns that null
    // into a ContextException.
    return (ReportsContext) Server.getContextManager().get(ContextUtils.reportsContextPath(username), Server.getCallerController());
  }  
}
