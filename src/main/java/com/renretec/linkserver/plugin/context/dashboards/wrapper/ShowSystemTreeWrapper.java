/*
 * Builds a show-system-tree command rooted at a single required root, with location and dashboard
 * taken from the call arguments.
 */
package com.renretec.linkserver.plugin.context.dashboards.wrapper;

import com.renretec.aggregate.common.action.command.ShowSystemTree;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;

public class ShowSystemTreeWrapper extends ActionCommandWrapper<ShowSystemTree>
{
  /**
   * Cloned so the changes below leave ShowSystemTree's format unchanged.
   */
  public static final TableFormat FORMAT = ShowSystemTree.CFT_SHOW_SYSTEM_TREE.clone();
  
  static
  {
    // The root must be given, and "roots" is removed, so users enter exactly one root path.
    FORMAT.getField("root").setNullable(false);
    FORMAT.removeField("roots");
    FORMAT.removeField("location");
    FORMAT.removeField("dashboard");
  }
  
  public ShowSystemTreeWrapper()
  {
    super(FORMAT);
  }
  
  @Override
  public ShowSystemTree prepareCommand(String title, WindowLocation location, DashboardProperties dashboard, DataTable parameters, Context defaultContext, CallerController caller,
      DataTable openDashboardActionInput)
  {
    // The root and any other kept settings are read from the parameter table.
    ShowSystemTree cmd = new ShowSystemTree(title, parameters);
    cmd.setLocation(location);
    cmd.setDashboard(dashboard);
    return cmd;
  }
}
