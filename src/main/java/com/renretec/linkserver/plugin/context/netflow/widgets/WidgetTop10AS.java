/*
 * Builds and registers a per-user widget that shows top autonomous system traffic as a pie chart,
 * with a buttons panel and a table editor below. build lays out the three components and binds the
 * editor's table to a getTopAS call string from the inherited makeAndFillCallFunctionString. It
 * binds the chart's source data to that editor table, so rows flow from the function into the
 * editor and from the editor into the chart. The finished widget is created for the given user,
 * and its context path is added to the builder's group.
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

public class WidgetTop10AS extends NetFlowWidgetBuilder {

    public static String NAME = "top10AutonomousSystem";
    public static String DESCRIPTION = Lres.get().getString("widgetTop10AutonomousSystem");


    public WidgetTop10AS(Group group) {
        super(1, NAME, DESCRIPTION, group);
    }

    @Override
    public String getWidgetName() {
        return NAME;
    }

    @Override
    public String getWidgetDescription() {
        return DESCRIPTION;
    }

    @Override
    public void build(String username) throws ContextException {
        final String chartName = "chart";
        final String editorName = "editor";

        Widget widget = new Widget(getName(), getDescription());

        WidgetManager widgetManager = WidgetManager.get();
        WidgetTemplate template = new WidgetTemplate();

        WPieChart chart = new WPieChart(chartName);
        // A single bindings record: each row of source data becomes a slice labelled by its
        // countryName field and sized by its bytes value.
        DataRecord bindingsRecord = new DataRecord(chart.getChartBindingsFormat());
        bindingsRecord.setValue("series", "{countryName#svdesc}");
        bindingsRecord.setValue("value", "{bytes}");
        chart.setChartBindings(bindingsRecord.wrap());

        template.getRootPanel().add(chart, new WGridConstraints(0, 0, true, true));
        addTopButtonsPanelAndBindings(template, new WGridConstraints(0, 1, true, true));

        WDataTableEditor dtEditor = new WDataTableEditor(editorName);
        dtEditor.setFixedFormat(false);

        template.getRootPanel().add(dtEditor, new WGridConstraints(0, 2, true, true));

        // The chart reads the editor's table instead of calling the function itself, so the pie
        // always shows what the editor currently holds, including a reloaded result.
        Binding b = new Binding("form/" + chartName + ":sourceData", "{form/" + editorName + ":dataTable}");
        template.addBinding(b, new EvaluationOptions(false, true));
        b = new Binding("form/" + editorName + ":dataTable", makeAndFillCallFunctionString(10, "getTopAS"));
        EvaluationOptions ev = new EvaluationOptions(true, true);
        // Sets a click on buttonUpdate as the activator of the function binding.
        ev.setActivator(new Reference("form/buttonUpdate:click@"));
        template.addBinding(b, ev);

        widget.setTemplate(template);

        // create takes the widget with its template already set; the path of the returned context
        // is what gets added to the group.
        WidgetContext widgetContext = widgetManager.create(username, widget);
        addToGroup(widgetManager.getWidgetsContext(username), widgetContext.getPath());

    }

}
