/*
 * Opens a widget in the client for a target context, taking window placement and dashboard
 * settings from the call's parameters or else from the widget's defaults. The widget context is
 * read from the LaunchWidgetActionDefinition this action was created with, so the action has to
 * run under such a definition.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.action.ActionResult;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.DashboardProperties;
import com.renretec.aggregate.common.util.WindowLocation;
import com.renretec.linkserver.Server;
import com.renretec.aggregate.common.action.ServerAction;

public class LaunchWidgetAction extends ServerAction {

    @Override
    public ActionResult execute(ServerActionInput parameters) throws ContextException {
        final LaunchWidgetActionDefinition def = (LaunchWidgetActionDefinition) getActionDefinition();
        final WidgetContext widgetContext = def.getWidgetContext();
        final Widget widget = widgetContext.getWidget();

        ServerContext target = getDefiningContext();

        // When the action runs on the widget context itself rather than on another context, the
        // target becomes the widget's default context, or the root when none is set. If the
        // default context is unavailable, an error message is shown and the launch is aborted.
        if (target.getPath().equals(widgetContext.getPath())) {
            if (widget.getDefaultContext() != null) {
                target = Server.getContextManager().get(widget.getDefaultContext(), getCallerController());

                if (target == null) {
                    getProcessor().showMessage(
                            Cres.get().getString("error"),
                            Cres.get().getString("conNotAvail") + ": " + widget.getDefaultContext(),
                            4);
                    return null;
                }
            } else {
                target = Server.getContextManager().getRoot();
            }
        }

        // The "location" and "dashboard" parameters each override the widget default only when
        // present; the title then adds the target's description after " - ".
        DataTable locationData = getParameter(parameters, "location");
        WindowLocation location = locationData != null ? new WindowLocation(locationData.rec()) : widget.getDefaultLocation();

        DataTable dashboardData = getParameter(parameters, "dashboard");
        DashboardProperties dashboard = dashboardData != null ? new DashboardProperties(dashboardData.rec()) : widget.getDefaultDashboard();

        String title = widgetContext.getDescription() + (target != null ? " - " + target.getDescription() : "");

        String template = widget.prepareTemplate();

        // Parameters may be null, in which case no input data is passed to the widget.
        getProcessor().launchWidget(title, widgetContext.getPath(), target.getPath(), template,
                location, dashboard, parameters != null ? parameters.getData() : null);

        return null;
    }
}
