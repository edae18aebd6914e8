/*
 * Builds an activate-dashboard command whose name, location and dashboard come from the call
 * arguments rather than from user parameters.
 */
package com.renretec.linkserver.plugin.context.dashboards.wrapper;

import com.renretec.aggregate.common.action.command.ActivateDashboard;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;

public class ActivateDashboardWrapper extends ActionCommandWrapper<ActivateDashboard>
{
  /**
   * Cloned so the field removals below leave the shared ActivateDashboard format unchanged.
   */
  public static final TableFormat FORMAT = ActivateDashboard.CFT_ACTIVATE_DASHBOARD.clone();
  
  static
  {
    // These three fields are filled in prepareCommand, so the user is not asked for them.
    FORMAT.removeField("name");
    FORMAT.removeField("location");
    FORMAT.removeField("dashboard");
  }
  
  public ActivateDashboardWrapper()
  {
    super(FORMAT);
  }
  
  @Override
  public ActivateDashboard prepareCommand(String title, WindowLocation location, DashboardProperties dashboard, DataTable parameters, Context defaultContext, CallerController caller,
      DataTable openDashboardActionInput)
  {
    ActivateDashboard cmd = new ActivateDashboard(title, parameters);
    // The name is taken from the dashboard argument, so dashboard must not be null here.
    cmd.setName(dashboard.getName());
    cmd.setLocation(location);
    cmd.setDashboard(dashboard);
    return cmd;
  }
}
