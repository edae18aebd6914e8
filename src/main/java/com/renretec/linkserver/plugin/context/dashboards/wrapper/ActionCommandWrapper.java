/*
 * Maps action type keys to shared wrapper instances. Each wrapper turns dashboard parameters into
 * a ready action command and carries a table format describing which parameters a user supplies. A
 * caller looks up a wrapper with getWrapper and reads getFormat to know what to collect. It then
 * calls prepareCommand with the collected table plus the window location, dashboard, context and
 * caller. The registry is filled once, when this class is initialized.
 */
package com.renretec.linkserver.plugin.context.dashboards.wrapper;

import com.renretec.aggregate.common.action.GenericActionCommand;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;

import java.util.Hashtable;
import java.util.Map;

public abstract class ActionCommandWrapper<T extends GenericActionCommand>
{
  /**
   * A synchronized Hashtable keyed by action type; one instance per type is shared by every
   * caller, so wrappers must keep no per-call state.
   */
  private static Map<String, ActionCommandWrapper> WRAPPERS = new Hashtable<String, ActionCommandWrapper>();
  
  private final TableFormat format;
  
  static
  {
    WRAPPERS.put("launchWidget", new LaunchWidgetWrapper());
    WRAPPERS.put("showEventLog", new ShowEventLogWrapper());
    WRAPPERS.put("showSystemTree", new ShowSystemTreeWrapper());
    WRAPPERS.put("editData", new EditDataWrapper());
    WRAPPERS.put("editProperties", new EditPropertiesWrapper());
    WRAPPERS.put("showReport", new ShowReportWrapper());
    WRAPPERS.put("activateDashboard", new ActivateDashboardWrapper());
  }
  
  /**
   * Returns null for any type not registered above, for example "openUrl".
   */
  public static ActionCommandWrapper getWrapper(String type)
  {
    return WRAPPERS.get(type);
  }
  
  public ActionCommandWrapper(TableFormat format)
  {
    this.format = format;
  }
  
  /**
   * Builds the command for one action; openDashboardActionInput is used only by wrappers that
   * forward it to the command.
   */
  public abstract T prepareCommand(String title, WindowLocation location, DashboardProperties dashboard, DataTable parameters, Context defaultContext, CallerController caller, DataTable openDashboardActionInput)
      throws ContextException;
  
  public TableFormat getFormat()
  {
    return format;
  }
}
