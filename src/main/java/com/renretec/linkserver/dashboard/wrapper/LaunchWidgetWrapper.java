/*
 * Prepares a LaunchWidget command from viewer parameters by resolving the chosen widget context,
 * copying its prepared template and choosing a default context. It returns null when the widget
 * context cannot be resolved.
 */
package com.renretec.linkserver.dashboard.wrapper;

import com.renretec.aggregate.common.action.command.LaunchWidget;
import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.field.StringFieldFormat;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Server;
import com.renretec.linkserver.widget.WidgetContext;

import org.apache.log4j.Logger;

public class LaunchWidgetWrapper extends ActionCommandWrapper<LaunchWidget> {
  public static final TableFormat FORMAT = LaunchWidget.CFT_LAUNCH_WIDGET.clone();

  static {
    // The widget context is mandatory, and its editor is masked to widget contexts. The template
    // and default context are filled in by prepareCommand, so they are removed from the viewer's
    // format.
    FORMAT.getField("widgetContext")
        .setNullable(false)
        .setEditorOptions(StringFieldFormat.encodeMaskEditorOptions(WidgetContext.class));
    FORMAT.removeField("defaultContext");
    FORMAT.removeField("template");
    FORMAT.removeField("location");
  }

  public LaunchWidgetWrapper() {
    super(FORMAT);
  }

  @Override
  public LaunchWidget prepareCommand(String title, WindowLocation location, DataTable parameters, Context defaultContext, CallerController caller) {
    LaunchWidget cmd = new LaunchWidget(title, parameters);
    cmd.setLocation(location);

    WidgetContext widgetContext = (WidgetContext) Server.getContextManager().get(cmd.getWidgetContext(), caller);
    if (widgetContext == null) {
      Logger.getLogger("ag.dashboards").warn("Widget context not available: " + cmd.getWidgetContext());
      return null;
    }
    cmd.setTemplate(widgetContext.getWidget().prepareTemplate());
    // An explicit default context wins: given a context at path X, the command uses X; given null,
    // it falls back to the widget's own default context.
    cmd.setDefaultContext(
        defaultContext != null ? defaultContext.getPath() : widgetContext.getWidget().getDefaultContext()
    );

    return cmd;
  }
}
