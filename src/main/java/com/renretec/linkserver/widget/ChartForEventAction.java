/*
 * Builds a time-series chart widget for an event, registers it for the calling user, then
 * redirects to the new widget's launch action so the chart opens at once. The builder calls run in
 * a fixed order: base options, chart, data series, template, then widget. If a dynamic format is
 * found, or if either builder step that returns a boolean returns false, the method ends without
 * creating any widget.
 */
package com.renretec.linkserver.widget;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.EventDefinition;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.EventRelatedAction;

import org.apache.log4j.Logger;

public class ChartForEventAction extends EventRelatedAction
{
	@Override
	protected void processEvent(ServerContext con, EventDefinition ed, ServerActionInput parameters) throws ContextException
	{
		// The name is the event name cut to 48 characters, then passed through generateChildName
		// of the user's widgets context so it does not clash with an existing widget child.
		String name = WidgetManager.get().getWidgetsContext(getCallerController().getUsername()).generateChildName(StringUtils.makeName(ed.getName(), 48));
		String description = StringUtils.makeName(ed.toString() + " " + Lsres.get().getString("widChart"), 100);
		
		// A null format means the event's fields are not known in advance, so there is nothing
		// fixed to plot; the case is only logged.
		if (ed.getFormat() == null)
		{
			Logger.getLogger("ag.widgets").warn("Cannot build chart for event with dynamic format: " + ed.toDetailedString());
			
			return;
		}
		
		// Time units available for chart grouping
		int[] timeUnits = new int[]
			{1, 2, 3, 4, 5, 6, 8};
		
		TimeSeriesChartBuilder builder = new TimeSeriesChartBuilder(con, 1,
				3, 1, timeUnits);
		
		// A false result here ends the action before the chart is built.
		if (!builder.getBaseOptions(getProcessor(), Lsres.get().getString("widChartOptions")))
		{
			return;
		}
		
		builder.buildChart();
		
		if (!builder.initDataSeries(getProcessor(), 4, ed.getName(), ed.getFormat()))
		{
			return;
		}
		
		builder.buildTemplate();
		
		Widget widget = builder.buildWidget(name, description);
		
		// Creating the widget registers it under the caller's username; its launch action is then
		// looked up and run with the same parameters.
		WidgetContext widgetContext = WidgetManager.get().create(getCallerController().getUsername(), widget);
		String launchActionName = widgetContext.getLaunchActionName();
		ActionDefinition ad = con.getActionDefinition(launchActionName);
		
		redirect(con, ad, parameters);
	}
}
