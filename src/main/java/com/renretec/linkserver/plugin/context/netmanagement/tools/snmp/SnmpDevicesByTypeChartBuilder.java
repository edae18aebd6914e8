/*
 * Registers a per-user widget resource that draws a ring chart of device counts grouped by device
 * type. The constructor fixes the resource's name, category and localized description. build then
 * assembles a 400 by 400 template whose form binding feeds the chart from the default context's
 * data table, and stores the finished widget for the given user.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools.snmp;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WRingChart;
import com.renretec.linkserver.context.DefaultResourceBuilder;
import com.renretec.linkserver.plugin.context.netmanagement.Lres;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;

public final class SnmpDevicesByTypeChartBuilder extends DefaultResourceBuilder
{    
  public SnmpDevicesByTypeChartBuilder()
  {
    super(1, ContextUtils.widgetsContextName("%"), "snmpDevicesByType", Cres.get().getString("widget"), Cres.get().getString("rcNM"), Lres.get().getString("snmpDevicesByTypeChart"), true);
  } 

  public void build(String username) throws ContextException
  {
    // One name identifies both the chart component and the target of the form/chart:sourceData
    // binding, so renaming one without the other leaves the chart without data.
    String chartName = "chart";
    Widget widget = new Widget(getName(), getDescription());    
    WidgetTemplate template = new WidgetTemplate();
    template.setWidth(400);
    template.setHeight(400);
    
    Binding binding = new Binding("form/" + chartName + ":sourceData", "{.:data}");
    template.addBinding(binding, new EvaluationOptions());
    
    WRingChart chart = new WRingChart(chartName);
    DataRecord bindingsRecord = new DataRecord(chart.getChartBindingsFormat());    
    // Each data record becomes one ring segment, labelled from device_type#svdesc and sized by
    // device_count.
    bindingsRecord.setValue("series", "{device_type#svdesc}");
    bindingsRecord.setValue("value", "{device_count}");
    chart.setChartBindings(bindingsRecord.wrap());
    template.getRootPanel().add(chart, new WGridConstraints(0, 0, true, true));
    
    widget.setTemplate(template);
    String query = ContextUtils.queryContextName(username, getName());
    // The validity check and the default context use the same query path, so the widget is valid
    // only in the context it opens in by default.
    widget.setValidityExpression("{.:} == \"" + query + "\"");
    widget.setDefaultContext(query);
    WidgetManager.get().create(username, widget);
  }
}
