/*
 * Builds a per-user dashboard widget showing the top ten types of service by traffic: a pie chart,
 * a row of top buttons and an editable data table. The table is filled by calling the getTopTos
 * function, and the chart draws whatever the table holds. The finished template is registered for
 * the given user, and its context path is then added to this builder's group.
 */
package com.renretec.linkserver.plugin.context.netflow.widgets;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.expression.Reference;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WPieChart;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.netflow.Lres;
import com.renretec.linkserver.plugin.context.netflow.builders.NetFlowWidgetBuilder;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

public class WidgetTop10ToS extends NetFlowWidgetBuilder
{
	public static String NAME = "top10Tos";
	public static String DESCRIPTION = Lres.get().getString("widgetTop10TypesOfService");
	
	public WidgetTop10ToS(Group g)
	{
		super(1, NAME, DESCRIPTION, g);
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
		String pieChartId = "chart";
		String editorId = "editor";
		
		Widget w = new Widget(getName(), getDescription());
		WidgetManager wm = WidgetManager.get();

		WidgetTemplate t = new WidgetTemplate();

		final WPieChart pieChart = new WPieChart(pieChartId);

		DataRecord bindingsRecord = new DataRecord(pieChart.getChartBindingsFormat());

		// Each slice is labelled by the tosName expression and sized by the bytes column of the
		// chart's source rows.
		bindingsRecord.setValue("series", "{tosName#svdesc}");
		bindingsRecord.setValue("value", "{bytes}");

		pieChart.setChartBindings(bindingsRecord.wrap());

		t.getRootPanel().add(pieChart, new WGridConstraints(0, 0, true, true));

		addTopButtonsPanelAndBindings(t, new WGridConstraints(0, 1, true, true));

		WDataTableEditor dtEditor = new WDataTableEditor(editorId);
		dtEditor.setFixedFormat(false);
		t.getRootPanel().add(dtEditor, new WGridConstraints(0, 2, true, true));

		// The chart reads the editor's table instead of calling the function itself, so any change
		// to the table is shown in the chart.
		Binding b = new Binding("form/chart:sourceData", "{form/editor:dataTable}");
		t.addBinding(b, new EvaluationOptions(false, true));

		// The editor's table is filled with the top 10 rows from getTopTos; the activator re-runs
		// this binding on each buttonUpdate click.
		b = new Binding("form/editor:dataTable", makeAndFillCallFunctionString(10, "getTopTos"));
		EvaluationOptions ev = new EvaluationOptions(true, true);
		ev.setActivator(new Reference("form/buttonUpdate:click@"));
		t.addBinding(b, ev);

		w.setTemplate(t);

		// The widget's context must exist before its path can be added to the group.
		WidgetContext cont = wm.create(username, w);
		addToGroup(wm.getWidgetsContext(username), cont.getPath());
	}
}
