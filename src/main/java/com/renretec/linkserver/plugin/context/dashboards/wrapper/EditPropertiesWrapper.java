/*
 * Builds an edit-properties command that always opens in a dockable frame, dynamic and
 * asynchronous. The location and dashboard are taken from the call arguments.
 */
package com.renretec.linkserver.plugin.context.dashboards.wrapper;

import com.renretec.aggregate.common.action.command.EditProperties;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;

public class EditPropertiesWrapper extends ActionCommandWrapper<EditProperties>
{
  /**
   * Cloned so the removals below leave EditProperties' format intact.
   */
  public static final TableFormat FORMAT = EditProperties.CFT_EDIT_PROPERTIES.clone();
  
  static
  {
    FORMAT.removeField("useDockableFrame");
    FORMAT.removeField("dynamic");
    FORMAT.removeField("async");
    // "slaves" is dropped from the user-facing format and not set in prepareCommand, so it keeps
    // whatever the command holds after construction.
    FORMAT.removeField("slaves");
    FORMAT.removeField("location");
    FORMAT.removeField("dashboard");
  }
  
  public EditPropertiesWrapper()
  {
    super(FORMAT);
  }
  
  @Override
  public EditProperties prepareCommand(String title, WindowLocation location, DashboardProperties dashboard, DataTable parameters, Context defaultContext, CallerController caller,
      DataTable openDashboardActionInput)
  {
    EditProperties cmd = new EditProperties(title, parameters);
    cmd.setUseDockableFrame(true);
    cmd.setLocation(location);
    cmd.setDashboard(dashboard);
    // Dynamic and async are forced on for every dashboard use, which is why users cannot edit
    // them.
    cmd.setDynamic(true);
    cmd.setAsync(true);
    return cmd;
  }
}
