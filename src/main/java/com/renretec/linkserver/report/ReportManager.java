/*
 * Static access to per-user report storage. getReportsContext looks up a user's reports context
 * under the server caller. create uses it to add a report and then fetches the resulting child
 * context. exists checks for a single report by name.
 */
package com.renretec.linkserver.report;

import com.renretec.linkserver.plugin.context.reports.ReportContext;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.linkserver.Server;

public class ReportManager
{
  
  public static boolean exists(String user, String report)
  {
    // The lookup uses the server caller controller, so it is not limited by the requesting user's
    // permissions.
    if (Server.getContextManager().get(ContextUtils.reportContextName(user, report), Server.getCallerController()) != null)
      return true;
    
    return false;
  }
  
  /**
   * Converts the Report bean into a table with Report.FORMAT and calls the context's create
   * function. It then returns the child whose name equals report.getName(), so the created child
   * must carry exactly that name.
   */
  public static ReportContext create(String username, Report report) throws ContextException
  {
    ReportsContext reportsContext = getReportsContext(username);
    if (reportsContext == null)
      throw new ContextException(Cres.get().getString("conNotAvail") + ContextUtils.reportsContextName(username));
    
    reportsContext.callFunction("create", Server.getCallerController(), DataTableConversion.beanToTable(report, Report.FORMAT, true));
    
    return (ReportContext) reportsContext.getChild(report.getName(), Server.getCallerController());
  }
  
  public static ReportsContext getReportsContext(String username)
  {
    // The create method's null check relies on this returning null when the user has no reports
    // context.
    return (ReportsContext) Server.getContextManager().get(ContextUtils.reportsContextName(username), Server.getCallerController());
  }
}
