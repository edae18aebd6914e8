/*
 * Defines a server action that runs ShowReportAction, keeps the report context it was created for,
 * and registers two commands at construction whose default data tables come from new
 * WindowLocation and DashboardProperties objects.
 */
package com.renretec.linkserver.plugin.context.reports;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;
import com.renretec.aggregate.common.action.ServerActionDefinition;

class ShowReportActionDefinition extends ServerActionDefinition
{
  private final ReportContext reportContext;
  
  public ShowReportActionDefinition(String name, String description, ReportContext reportContext)
  {
    super(name, description, ShowReportAction.class);
    this.reportContext = reportContext;
    
    // Each command has a fixed id, a localized title and a default table built from a freshly
    // constructed settings object.
    registerCommand(new GenericActionCommand("location", Lsres.get().getString("acWindowLocation"), new WindowLocation().toDataTable()));
    registerCommand(new GenericActionCommand("dashboard", Cres.get().getString("dashboard"), new DashboardProperties().toDataTable()));
  }

  public ReportContext getReportContext()
  {
    return reportContext;
  }
}
