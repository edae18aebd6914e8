/*
 * Builds and registers a per-user widget that shows top application traffic as a pie chart, with a
 * buttons panel and a table editor beneath it. build places the three components and binds the
 * editor's table to a getTopApplications call string from the inherited
 * makeAndFillCallFunctionString. It binds the chart's source data to that editor table, so data
 * passes from the function through the editor into the chart. The widget is then created for the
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

public class WidgetTop10Applications extends NetFlowWidgetBuilder {

    public static String NAME = "top10Applications";
    public static String DESCRIPTION = Lres.get().getString("widgetTop10Applications");


    public WidgetTop10Applications(Group group) {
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
        // One bindings record describes every slice: the label comes from the app field of a row
        // and the slice size from its bytes value.
        DataRecord bindingsRecord = new DataRecord(chart.getChartBindingsFormat());
        bindingsRecord.setValue("series", "{app#svdesc}");
        bindingsRecord.setValue("value", "{bytes}");
        chart.setChartBindings(bindingsRecord.wrap());

        template.getRootPanel().add(chart, new WGridConstraints(0, 0, true, true));
        addTopButtonsPanelAndBindings(template, new WGridConstraints(0, 1, true, true));

        WDataTableEditor dtEditor = new WDataTableEditor(editorName);
        dtEditor.setFixedFormat(false);

        template.getRootPanel().add(dtEditor, new WGridConstraints(0, 2, true, true));

        // The chart is fed from the editor's table, not from the function, so both components
        // always show the same rows.
        Binding b = new Binding("form/" + chartName + ":sourceData", "{form/" + editorName + ":dataTable}");
        template.addBinding(b, new EvaluationOptions(false, true));
        b = new Binding("form/" + editorName + ":dataTable", makeAndFillCallFunctionString(10, "getTopApplications"));
        EvaluationOptions ev = new EvaluationOptions(true, true);
        // Sets a click on buttonUpdate as the activator of the function binding.
        ev.setActivator(new Reference("form/buttonUpdate:click@"));
        template.addBinding(b, ev);

        widget.setTemplate(template);

        // The template must be attached before create; the group entry uses the path of the
        // context that create returns.
        WidgetContext widgetContext = widgetManager.create(username, widget);
        addToGroup(widgetManager.getWidgetsContext(username), widgetContext.getPath());
    }

}
