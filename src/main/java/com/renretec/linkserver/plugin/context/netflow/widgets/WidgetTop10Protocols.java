/*
 * Builds a dashboard widget showing traffic per protocol as a pie chart above a data table, with
 * the shared top-buttons panel between them. A click on buttonUpdate runs getTopProtocols through
 * makeAndFillCallFunctionString and stores the result in the editor. The chart then copies the
 * editor's table, taking slice labels from protocol names and slice sizes from bytes. build ends
 * by creating the widget for the user and adding its path to the builder's group.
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

public class WidgetTop10Protocols extends NetFlowWidgetBuilder {
  public static String NAME = "top10Protocols";
  public static String DESCRIPTION = Lres.get().getString("widgetTop10Protocols");

  public WidgetTop10Protocols(Group g) {
    super(1, NAME, DESCRIPTION, g);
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
  public void build(String user) throws ContextException {
    final String chartName = "chart";
    final String editorName = "editor";

    Widget widget = new Widget(getName(), getDescription());

    WidgetManager widgetManager = WidgetManager.get();

    WidgetTemplate widgetTemplate = new WidgetTemplate();

    WPieChart pieChart = new WPieChart(chartName);
    DataRecord metaRec = new DataRecord(pieChart.getChartBindingsFormat());
    // Slice labels come from each row's protocolName field through #svdesc, and slice sizes from
    // its bytes field.
    metaRec.setValue("series", "{protocolName#svdesc}");
    metaRec.setValue("value", "{bytes}");
    pieChart.setChartBindings(metaRec.wrap());

    widgetTemplate.getRootPanel().add(pieChart, new WGridConstraints(0, 0, true, true));

    // The buttons panel takes row 1, between the chart in row 0 and the editor in row 2.
    addTopButtonsPanelAndBindings(widgetTemplate, new WGridConstraints(0, 1, true, true));

    WDataTableEditor editor = new WDataTableEditor(editorName);
    editor.setFixedFormat(false);

    widgetTemplate.getRootPanel().add(editor, new WGridConstraints(0, 2, true, true));

    // The chart runs no query of its own; it copies the editor's table, so it shows the rows the
    // editor holds.
    Binding bind = new Binding("form/" + chartName + ":sourceData", "{form/" + editorName + ":dataTable}");
    widgetTemplate.addBinding(bind, new EvaluationOptions(false, true));

    // The editor's query runs under the first flag and again on each buttonUpdate click. This
    // method adds that button only through addTopButtonsPanelAndBindings.
    bind = new Binding("form/" + editorName + ":dataTable", makeAndFillCallFunctionString(10, "getTopProtocols"));
    EvaluationOptions options = new EvaluationOptions(true, true);

    options.setActivator(new Reference("form/buttonUpdate:click@"));
    widgetTemplate.addBinding(bind, options);

    widget.setTemplate(widgetTemplate);

    WidgetContext widgetContext = widgetManager.create(user, widget);
    addToGroup(widgetManager.getWidgetsContext(user), widgetContext.getPath());
  }
}
