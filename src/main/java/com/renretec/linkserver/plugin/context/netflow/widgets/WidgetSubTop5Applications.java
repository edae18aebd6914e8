/*
 * Builds a per-user widget that shows sub-top data for the "app" key in three stacked parts: a
 * combined speed and traffic chart, the sub-top buttons panel with its bindings, and a table
 * editor. Three bindings feed it: the table from getSubTopApplications, and the speed and traffic
 * charts from getSubTopApplicationsData called with asSpeed true and false. Each expression is
 * prefixed with the NetFlow configuration context path and passed 5 through the builder's
 * parameter helpers. The widget is created through WidgetManager for the user and its path is
 * added to this builder's group.
 */
package com.renretec.linkserver.plugin.context.netflow.widgets;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.mixed.WCombinedDomainXYChart;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.netflow.Lres;
import com.renretec.linkserver.plugin.context.netflow.NetFlowConfigurations;
import com.renretec.linkserver.plugin.context.netflow.builders.NetFlowWidgetBuilder;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

public class WidgetSubTop5Applications extends NetFlowWidgetBuilder
{

	/**
	 * Passed to the superclass constructor and returned by getWidgetName, so both report the same
	 * name.
	 */
	static public String NAME = "top5Applications";
	/**
	 * Looked up through Lres once, when the class is initialized.
	 */
	static public String DESCRIPTION = Lres.get().getString("widgetTop5Applications");

	public WidgetSubTop5Applications(Group group)
	{
		super(1, NAME, DESCRIPTION, group);
	}

	@Override
	public String getWidgetName()
	{
		return NAME;
	}

	@Override
	public String getWidgetDescription()
	{
		return DESCRIPTION;
	}

	@Override
	public void build(String username) throws ContextException
	{
		// The speed and traffic names go into createCombinedChart and are reused in the binding
		// targets below, so they must stay in step.
		final String widgetCombinedChartName = "combinedChart";
		final String widgetSpeedChartName = "speedChart";
		final String widgetTrafficChartName = "trafficChart";
		final String widgetEditorName = "editor";

		Widget widget = new Widget(getName(), getDescription());
		WidgetManager widgetManager = WidgetManager.get();
		WidgetTemplate template = new WidgetTemplate();

		WCombinedDomainXYChart combinedChart = createCombinedChart(widgetCombinedChartName, widgetSpeedChartName, widgetTrafficChartName, "app");
		template.getRootPanel().add(combinedChart, new WGridConstraints(0, 0, true, true));

		template.getRootPanel().add(combinedChart, new WGridConstraints(0, 0, true, true));

		// The buttons panel sits at (0,1), between the chart at (0,0) and the table at (0,2).
		addSubTopButtonsPanelAndBindings(template, new WGridConstraints(0, 1, true, true));

		WDataTableEditor dtEditor = new WDataTableEditor(widgetEditorName);
		// The format is left unfixed and no table format is set here, unlike the endpoint details
		// widget.
		dtEditor.setFixedFormat(false);
		template.getRootPanel().add(dtEditor, new WGridConstraints(0, 2, true, true));

		// The target is built from widgetEditorName, the same constant that named the editor.
		Binding b = new Binding("form/" + widgetEditorName + ":dataTable", makeFunc1Name());
		template.addBinding(b, new EvaluationOptions(true, true));

		// Each chart binding gets its own EvaluationOptions instance.
		b = new Binding("form/" + widgetSpeedChartName + ":sourceData", makeFunc2Name(true));
		EvaluationOptions ev = new EvaluationOptions(true, true);
		template.addBinding(b, ev);

		b = new Binding("form/" + widgetTrafficChartName + ":sourceData", makeFunc2Name(false));
		ev = new EvaluationOptions(true, true);
		template.addBinding(b, ev);

		// No widget type is set before create, unlike the endpoint details widget.
		widget.setTemplate(template);
		WidgetContext widgetContext = widgetManager.create(username, widget);
		addToGroup(widgetManager.getWidgetsContext(username), widgetContext.getPath());
	}
	
	/**
	 * With configuration path p and parameter string q from the helper called with 5 and false,
	 * the result is "{p:getSubTopApplicationsq}".
	 */
	private String makeFunc1Name()
	{
		return new StringBuilder().append("{").append(NetFlowConfigurations.getConfigContext().getPath()).append(":")
				.append("getSubTopApplications").append(getDefault1ParametersForSubTopFunctionsString(5, false)).append("}").toString();
	}

	/**
	 * asSpeed is passed through to the parameter helper; true feeds the speed chart and false the
	 * traffic chart, both with the same 5 as the table.
	 */
	private String makeFunc2Name(boolean asSpeed)
	{
		return new StringBuilder().append("{").append(NetFlowConfigurations.getConfigContext().getPath()).append(":")
				.append("getSubTopApplicationsData").append(getDefault2ParametersForSubTopFunctionsString(5, asSpeed)).append("}").toString();
	}

}
