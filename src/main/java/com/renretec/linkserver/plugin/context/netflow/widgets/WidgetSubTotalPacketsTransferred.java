/*
 * Builds a per-user dashboard widget that plots sub-total packet counts over time as an area
 * chart, with a buttons panel and a table editor below it, and registers it. build fills a
 * WidgetTemplate with the chart, the inherited sub-top buttons panel and the editor. It then adds
 * two bindings that call functions on the NetFlow configuration context. Finally it creates the
 * widget for the user and adds the new context to the builder's group. The editor and the chart
 * each get data from their own function call, built by makeFunc1Name and makeFunc2Name.
 */
package com.renretec.linkserver.plugin.context.netflow.widgets;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.properties.ValueAxisAndLocationProperties;
import com.renretec.aggregate.common.widget.chart.xy.WXYAreaChart;
import com.renretec.aggregate.common.widget.component.WDataTableEditor;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.netflow.Lres;
import com.renretec.linkserver.plugin.context.netflow.NetFlowConfigurations;
import com.renretec.linkserver.plugin.context.netflow.NetFlowHelper;
import com.renretec.linkserver.plugin.context.netflow.builders.NetFlowWidgetBuilder;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;

import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardXYToolTipGenerator;

public class WidgetSubTotalPacketsTransferred extends NetFlowWidgetBuilder {

    /**
     * Name returned by getWidgetName and passed to the superclass constructor.
     */
    public static String NAME = "totalPacketsTransferred";
    /**
     * Localized text looked up once, when the class is initialised.
     */
    public static String DESCRIPTION = Lres.get().getString("widgetTotalPacketsTransferred");

    public WidgetSubTotalPacketsTransferred(Group group) {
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

        WXYAreaChart chart = new WXYAreaChart(chartName);
        TableFormat format = chart.getChartBindingsFormat();
        DataTable dt = new DataTable(format);
        // One chart-bindings row: the series key comes from direction, x from date, and y is
        // packets divided by 1000, so 25300 packets plot as 25.3, matching the "K" label on the
        // range axis and in the tooltip.
        dt.addRecord("{direction#svdesc}", "{date}", "{packets} / 1000");
        chart.setChartBindings(dt);

        // Create domain axis
        DateAxis axisX = new DateAxis();
        axisX.setAutoTickUnitSelection(true);
        // Axis tick labels use the shared NetFlowHelper pattern while the tooltip below uses its
        // own date pattern, so changing one does not change the other.
        axisX.setDateFormatOverride(new SimpleDateFormat(NetFlowHelper.DATE_TIME_FORMAT));
        chart.setDomainAxisProperties(Collections.singletonList(new ValueAxisAndLocationProperties(axisX,
                AxisLocation.BOTTOM_OR_LEFT)));

        // Create range axis
        NumberAxis axisY = new NumberAxis();
        axisY.setAutoTickUnitSelection(true);
        axisY.setLabel(Lres.get().getString("axisYLabelTrafficK"));
        chart.setRangeAxisProperties(Collections.singletonList(new ValueAxisAndLocationProperties(axisY,
                AxisLocation.BOTTOM_OR_LEFT)));

        // In this JFreeChart tooltip pattern {0} is the series, {1} the date and {2} the y value,
        // which is already divided by 1000; with "#,##0.# K" a y of 1234.56 shows as "1,234.6 K".
        StandardXYToolTipGenerator ttg = new StandardXYToolTipGenerator("{0}: ({1}, {2})", new SimpleDateFormat("d/M/yy HH:mm:ss"), new DecimalFormat("#,##0.# K"));
        chart.setBaseToolTipGenerator(ttg);
        // Draws the areas at 60 percent opacity so that overlapping series stay visible.
        chart.setForegroundAlpha(0.6f);

        template.getRootPanel().add(chart, new WGridConstraints(0, 0, true, true));
        // The second grid coordinate goes 0, 1, 2 for the chart, the buttons panel and the editor,
        // so they stack in that order.
        addSubTopButtonsPanelAndBindings(template, new WGridConstraints(0, 1, true, true));

        WDataTableEditor dtEditor = new WDataTableEditor(editorName);
        dtEditor.setFixedFormat(false);

        template.getRootPanel().add(dtEditor, new WGridConstraints(0, 2, true, true));

        // The editor and the chart do not share a table: each binding calls its own function, so
        // changing one function call leaves the other display unchanged.
        Binding b = new Binding("form/" + editorName + ":dataTable", makeFunc1Name());
        template.addBinding(b, new EvaluationOptions(true, true));
        b = new Binding("form/" + chartName + ":sourceData", makeFunc2Name());
        EvaluationOptions ev = new EvaluationOptions(true, true);
        template.addBinding(b, ev);

        widget.setTemplate(template);

        WidgetContext widgetContext = widgetManager.create(username, widget);
        addToGroup(widgetManager.getWidgetsContext(username), widgetContext.getPath());
    }

    /**
     * Wraps a call to getSubTotalPacketsTransferred on the configuration context's path in braces,
     * giving "{<path>:getSubTotalPacketsTransferred<params>}", where params is the inherited first
     * default parameter string.
     */
    private String makeFunc1Name() {
        return "{" + NetFlowConfigurations.getConfigContext().getPath() + ":" + "getSubTotalPacketsTransferred" +
                getDefault1ParametersForSubTopFunctionsString(null, false) + "}";
    }

    /**
     * Same shape as makeFunc1Name, but it calls getSubTotalPacketsTransferredData with the second
     * default parameter string; the result feeds the chart's sourceData.
     */
    private String makeFunc2Name() {
        return "{" + NetFlowConfigurations.getConfigContext().getPath() + ":" + "getSubTotalPacketsTransferredData" +
                getDefault2ParametersForSubTopFunctionsString(null, false) + "}";
    }

}
