/*
 * Registers a per-user widget that draws a 3D pie chart of interface counts by type. The
 * constructor passes the resource identity and localized description to the base class. build
 * assembles a 600x300 template whose chart takes its data from the widget's default context. The
 * widget is then bound to that user's query context and created through the widget manager.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.network;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WPieChart;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

/**
 * Builds interface count by type chart
 * 
 */
public final class InterfaceByTypesChartBuilder extends DefaultResourceBuilder
{
  /**
   * The chart component name is reused in the binding target path, so the two must stay equal or
   * the binding will not reach the chart.
   */
  private static final String CHART_NAME = "chart";
  
  public InterfaceByTypesChartBuilder()
  {
    super(1, ContextUtils.widgetsContextName("%"),
        "interfacesByType", Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString("networkInterfacesByTypeChart"), true);
  }

  public void build(String username) throws ContextException
  {
    Widget widget = new Widget(getName(), getDescription());

    WidgetTemplate template = new WidgetTemplate();
    template.setWidth(600);
    template.setHeight(300);
    
    // Copies the default context's data table into the chart's sourceData property; the target is
    // built from CHART_NAME, giving "form/chart:sourceData".
    Binding b = new Binding("form/" + CHART_NAME + ":sourceData", "{.:data}");
    template.addBinding(b, new EvaluationOptions());
    
    WPieChart chart = new WPieChart(CHART_NAME);
    chart.setChart3D(true);
    
    DataRecord bindingsRecord = new DataRecord(chart.getChartBindingsFormat());
    
    // Each data row becomes a pie slice: the interface_type field (read with the svdesc modifier)
    // labels the slice and interface_count sets its size.
    bindingsRecord.setValue("series", "{interface_type#svdesc}");
    bindingsRecord.setValue("value", "{interface_count}");

    chart.setChartBindings(bindingsRecord.wrap());
    
    template.getRootPanel().add(chart, new WGridConstraints(0, 0, true, true));
    
    widget.setTemplate(template);
    
    // The query context name is derived from the user and this resource's name, so each user gets
    // a widget tied to their own query.
    String query = ContextUtils.queryContextName(username, getName());
    // The widget is valid only when the current context equals the query; for a query named Q the
    // expression reads {.:} == "Q".
    widget.setValidityExpression("{.:} == \"" + query + "\"");
    widget.setDefaultContext(query);
    
    WidgetManager.get().create(username, widget);
  }
}
