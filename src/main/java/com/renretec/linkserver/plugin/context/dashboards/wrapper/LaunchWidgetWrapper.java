/*
 * Builds a launch-widget command by resolving the widget context named in the parameters. The
 * template and fallback default context come from that widget. The open-dashboard action input is
 * forwarded to the command. If the widget context cannot be resolved, it logs a warning and
 * returns null instead of a command.
 */
package com.renretec.linkserver.plugin.context.dashboards.wrapper;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.command.LaunchWidget;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;

public class LaunchWidgetWrapper extends ActionCommandWrapper<LaunchWidget>
{
  public static final TableFormat FORMAT = LaunchWidget.CFT_LAUNCH_WIDGET.clone();
  
  static
  {
    // The widget context becomes mandatory, and its editor is masked to WidgetContext contexts.
    // The removed fields are all derived in prepareCommand.
    FORMAT.getField("widgetContext").setNullable(false).setEditorOptions(StringFieldFormat.encodeMaskEditorOptions(WidgetContext.class));
    FORMAT.removeField("defaultContext");
    FORMAT.removeField("template");
    FORMAT.removeField("location");
    FORMAT.removeField("dashboard");
    FORMAT.removeField("input");
  }
  
  public LaunchWidgetWrapper()
  {
    super(FORMAT);
  }
  
  @Override
  public LaunchWidget prepareCommand(String title, WindowLocation location, DashboardProperties dashboard, DataTable parameters, Context defaultContext, CallerController caller,
      DataTable openDashboardActionInput)
  {
    LaunchWidget cmd = new LaunchWidget(title, parameters);
    cmd.setLocation(location);
    cmd.setDashboard(dashboard);
    // The lookup is made for the given caller; a path that resolves to some other context type
    // fails this cast with a ClassCastException.
    WidgetContext widgetContext = (WidgetContext) Server.getContextManager().get(cmd.getWidgetContext(), caller);
    if (widgetContext == null)
    {
      Log.DASHBOARDS.warn("Widget context not available: " + cmd.getWidgetContext());
      // Callers of prepareCommand must be ready for a null result here.
      return null;
    }
    cmd.setTemplate(widgetContext.getWidget().prepareTemplate());
    // An explicit default context wins. For example, a dashboard context gives its own path, while
    // a null one falls back to the widget's configured default.
    cmd.setDefaultContext(defaultContext != null ? defaultContext.getPath() : widgetContext.getWidget().getDefaultContext());
    cmd.setInput(openDashboardActionInput);
    return cmd;
  }
}
