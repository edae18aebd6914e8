/*
 * Container context for a user's dashboards, whose children are all DashboardContext instances
 * made by buildChild with the caller controller given at construction. The static block registers
 * a default alerts dashboard with the repository manager. When it runs for a user, it creates the
 * dashboard through DashboardManager and adds two elements: an event log at 0,0 on the user's
 * alerts event filter, and a data table at 2,0 holding the user's activeAlerts query.
 */
package com.renretec.linkserver.plugin.context.dashboards;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.command.EditData;
import com.renretec.aggregate.common.action.command.ShowEventLog;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.context.EditableChildContext;
import com.renretec.linkserver.context.EditableChildrenContext;
import com.renretec.linkserver.context.RepositoryManager;

public class DashboardsContext extends EditableChildrenContext
{
  private static final String DASHBOARD_ALERTS = "alerts";
  
  private final CallerController callerController;
  
  static
  {
    String pattern = ContextUtils.dashboardsContextPath("%");
    // register default dashboard 'alerts'
    RepositoryManager.get().add(
        new DefaultResourceBuilder(1, pattern, "alerts", Cres.get().getString("dashboard"), Cres.get().getString("rcCore"), Cres.get().getString("alerts"), true)
        {
          @Override
          public void build(String username) throws ContextException
          {
            DashboardManager dashboardManager = DashboardManager.get();
            
            Dashboard dashboard = new Dashboard(getName(), getDescription());
            DashboardContext dashboardContext = dashboardManager.create(username, dashboard);
            
            ShowEventLog alerts = new ShowEventLog(Lsres.get().getString("alRecentAlerts"), ContextUtils.eventFilterContextPath(username, DASHBOARD_ALERTS), true, true, true);
            
            dashboardManager.addElement(dashboardContext, new DashboardElement(new WindowLocation(0, 0), alerts));
            
            // The expression has the form {query path:execute()}, calling execute on the user's
            // activeAlerts query; the last argument is 60 * 1000 = 60000.
            EditData activeAlerts = new EditData(Lsres.get().getString("sqlActiveAlerts"), "st_alert", "{" + ContextUtils.queryContextPath(username, "activeAlerts") + ":"
                + "execute" + "()}", (long) (60 * 1000));
            
            dashboardManager.addElement(dashboardContext, new DashboardElement(new WindowLocation(2, 0), activeAlerts));
          }
        });
  }
  
  public DashboardsContext(CallerController callerController)
  {
    super("dashboards", Cres.get().getString("dashboard"), DashboardContext.class, Dashboard.FORMAT);
    
    this.callerController = callerController;
    
    setDescription(Cres.get().getString("dashboards"));
  }
  
  @Override
  public void setupMyself() throws ContextException
  {
    super.setupMyself();
    
    addCreateAction(true, null, "ls_dashboards_properties");
    
    allowGrouping(Lsres.get().getString("dbDashboardGroups"));
    
    setIconId("st_dashboards");
    
    addHelpAction("ls_dashboards");
  }
  
  @Override
  protected EditableChildContext buildChild(String cname, boolean readOnly, String type)
  {
    // readOnly and type are ignored: every child is a DashboardContext with the stored caller
    // controller.
    return new DashboardContext(callerController, cname);
  }
}
