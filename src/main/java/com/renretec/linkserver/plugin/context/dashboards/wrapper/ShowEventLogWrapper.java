/*
 * Builds a show-event-log command whose location and dashboard come from the call arguments. All
 * other settings, such as the event filter, come from the parameters.
 */
package com.renretec.linkserver.plugin.context.dashboards.wrapper;

import com.renretec.aggregate.common.action.command.ShowEventLog;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;

public class ShowEventLogWrapper extends ActionCommandWrapper<ShowEventLog>
{
  /**
   * Cloned so changes below do not affect ShowEventLog's own format.
   */
  public static final TableFormat FORMAT = ShowEventLog.CFT_SHOW_EVENT_LOG.clone();
  
  static
  {
    FORMAT.removeField("location");
    FORMAT.removeField("dashboard");
    // The event filter editor gets mask options encoded from the key "eventFilter".
    FORMAT.getField("eventFilter").setEditorOptions(StringFieldFormat.encodeMaskEditorOptions("eventFilter"));
  }
  
  public ShowEventLogWrapper()
  {
    super(FORMAT);
  }
  
  @Override
  public ShowEventLog prepareCommand(String title, WindowLocation location, DashboardProperties dashboard, DataTable parameters, Context defaultContext, CallerController caller,
      DataTable openDashboardActionInput)
  {
    // The parameter table must match FORMAT, since the command reads its remaining settings from
    // it.
    ShowEventLog cmd = new ShowEventLog(title, parameters);
    cmd.setLocation(location);
    cmd.setDashboard(dashboard);
    return cmd;
  }
}
