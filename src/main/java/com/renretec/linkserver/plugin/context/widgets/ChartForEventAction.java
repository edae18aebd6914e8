/*
 * Builds a time-series chart widget for an event and then opens it. It derives a unique widget
 * name and a description, asks the user for base chart options and then the data series through
 * the action processor, assembles the widget, registers it for the calling user and redirects to
 * the new widget's launch action. The builder calls run in a fixed order: options, chart, data
 * series, template, widget. Cancelling either prompt ends the action without creating anything.
 */
package com.renretec.linkserver.plugin.context.widgets;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.EventRelatedAction;

public class ChartForEventAction extends EventRelatedAction {

    @Override
    protected void processEvent(ServerContext con, EventDefinition ed, ServerActionInput parameters) throws ContextException {
        String name = WidgetManager.get().getWidgetsContext(getCallerController().getUsername())
                .generateChildName(StringUtils.makeName(ed.getName(), 48));
        String description = StringUtils.makeName(ed.toString() + " " + Lsres.get().getString("widChart"), 100);

        // A null format means the event has no fixed record structure, so there are no fields from
        // which to define data series.
        if (ed.getFormat() == null) {
            Log.WIDGETS.warn("Cannot build chart for event with dynamic format: " + ed.toDetailedString());
            return;
        }

        int[] timeUnits = {1, 2, 3, 4, 5, 6, 8};

        TimeSeriesChartBuilder builder = new TimeSeriesChartBuilder(con, 1, 3, 1, timeUnits);

        if (!builder.getBaseOptions(getProcessor(), Lsres.get().getString("widChartOptions"))) {
            return;
        }

        builder.buildChart();

        if (!builder.initDataSeries(getProcessor(), 4, ed.getName(), ed.getFormat())) {
            return;
        }

        builder.buildTemplate();

        final Widget widget = builder.buildWidget(name, description);

        final WidgetContext widgetContext = WidgetManager.get().create(getCallerController().getUsername(), widget);
        final String launchActionName = widgetContext.getLaunchActionName();
        final ActionDefinition ad = con.getActionDefinition(launchActionName);
        redirect(con, ad, parameters);
    }
}
