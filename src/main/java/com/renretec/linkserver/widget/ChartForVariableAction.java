/*
 * Builds a time-series chart widget for a variable, registers it for the calling user, then
 * redirects to the new widget's launch action so the chart opens at once. The builder calls run in
 * a fixed order: base options, chart, data series, template, then widget. If the variable has a
 * dynamic format, or if either builder step that returns a boolean returns false, the method
 * returns early and nothing is created.
 */
package com.renretec.linkserver.widget;

import com.renretec.aggregate.common.action.ActionDefinition;
import com.renretec.aggregate.common.action.ServerActionInput;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.server.ServerContext;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.linkserver.Lsres;
import com.renretec.linkserver.action.VariableRelatedAction;

import org.apache.log4j.Logger;

public class ChartForVariableAction extends VariableRelatedAction
{
	@Override
	protected void processVariable(ServerContext con, VariableDefinition vd, DataRecord vr, String field, ServerActionInput parameters) throws ContextException
	{
		// The name is the variable name cut to 48 characters, then made unique among the user's
		// widget children by generateChildName.
		String name = WidgetManager.get().getWidgetsContext(getCallerController().getUsername()).generateChildName(StringUtils.makeName(vd.getName(), 48));
		String description = StringUtils.makeName(vd.toString() + " " + Lsres.get().getString("widChart"), 100);
		
		// A null format means the variable's fields are not fixed, so no data series can be set
		// up; the case is only logged.
		if (vd.getFormat() == null)
		{
			Logger.getLogger("ag.widgets").warn("Cannot build chart for variable with dynamic format: " + vd.toDetailedString());
			
			return;
		}
		
		// Time units available for chart grouping
		int[] timeUnits = new int[]
			{1, 2, 3, 4, 5, 6, 8};
		
		TimeSeriesChartBuilder builder = new TimeSeriesChartBuilder(con, 1,
				3, 1, timeUnits);
		
		if (!builder.getBaseOptions(getProcessor(), Lsres.get().getString("widChartOptions")))
		{
			return;
		}
		
		builder.buildChart();
		
		// Passing the variable's own name and format defines the series the chart plots; false
		// ends the action before any widget exists.
		if (!builder.initDataSeries(getProcessor(), 1, vd.getName(), vd.getFormat()))
		{
			return;
		}
		
		builder.buildTemplate();
		
		Widget widget = builder.buildWidget(name, description);
		
		// The widget is created under the caller's username, and its launch action is looked up
		// and run with the incoming parameters.
		WidgetContext widgetContext = WidgetManager.get().create(getCallerController().getUsername(), widget);
		String launchActionName = widgetContext.getLaunchActionName();
		ActionDefinition ad = con.getActionDefinition(launchActionName);
		
		redirect(con, ad, parameters);
	}
}
