/*
 * Builds and registers a per-user widget that shows top country traffic as a pie chart, with a
 * buttons panel and a table editor underneath. build places the three components and binds the
 * editor's table to a getTopCountries call string from the inherited
 * makeAndFillCallFunctionString. It binds the chart's source data to that editor table, so data
 * flows from the function into the editor and on into the chart. The widget is created for the
 * given user, and its context path is added to the builder's group.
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

public class WidgetTop10Countries extends NetFlowWidgetBuilder {

    public static String NAME = "top10Countries";
    public static String DESCRIPTION = Lres.get().getString("widgetTop10Countries");

    public WidgetTop10Countries(Group group) {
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
        // A single bindings record: each row becomes a slice labelled by its countryName field and
        // sized by its bytes value.
        DataRecord bindingsRecord = new DataRecord(chart.getChartBindingsFormat());
        bindingsRecord.setValue("series", "{countryName#svdesc}");
        bindingsRecord.setValue("value", "{bytes}");
        chart.setChartBindings(bindingsRecord.wrap());

        template.getRootPanel().add(chart, new WGridConstraints(0, 0, true, true));
        addTopButtonsPanelAndBindings(template, new WGridConstraints(0, 1, true, true));

        WDataTableEditor dtEditor = new WDataTableEditor(editorName);
        dtEditor.setFixedFormat(false);

        template.getRootPanel().add(dtEditor, new WGridConstraints(0, 2, true, true));

        // The chart takes its data from the editor's table rather than from the function, so it
        // always mirrors what the editor holds.
        Binding b = new Binding("form/" + chartName + ":sourceData", "{form/" + editorName + ":dataTable}");
        template.addBinding(b, new EvaluationOptions(false, true));
        b = new Binding("form/" + editorName + ":dataTable", makeAndFillCallFunctionString(10, "getTopCountries"));
        EvaluationOptions ev = new EvaluationOptions(true, true);
        // Sets a click on buttonUpdate as the activator of the function binding.
        ev.setActivator(new Reference("form/buttonUpdate:click@"));
        template.addBinding(b, ev);

        widget.setTemplate(template);

        // The template is set before create so the created widget carries the layout and bindings;
        // the group entry uses the returned context's path.
        WidgetContext widgetContext = widgetManager.create(username, widget);
        addToGroup(widgetManager.getWidgetsContext(username), widgetContext.getPath());
    }

}
