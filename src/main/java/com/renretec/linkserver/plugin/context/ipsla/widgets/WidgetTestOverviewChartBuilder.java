/*
 * Builds a 400 by 400 pie-chart widget that shows test counts, one slice per status description,
 * and registers it for the user, optionally within a group. Unlike the time-series builders, it
 * assembles the template, the chart and its bindings by hand. The widget's default context is set
 * to a path derived from the user context and the widget name. After creation, the named group is
 * looked up, created if absent, and given the widget's path as a member.
 */
package com.renretec.linkserver.plugin.context.ipsla.widgets;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WPieChart;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.ipsla.Lres;
import com.renretec.linkserver.plugin.context.ipsla.builders.IpSlaWidgetBuilder;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;
import com.renretec.linkserver.plugin.context.widgets.WidgetsContext;

public class WidgetTestOverviewChartBuilder extends IpSlaWidgetBuilder
{
  /**
   * Optional; null skips grouping.
   */
  Group group;

  public WidgetTestOverviewChartBuilder(Group group)
  {
    super("testsOverview", Lres.get().getString("widgetTestsOverviewChart"));
    this.group = group;
  }

  @Override
  public void build(String userContext) throws ContextException
  {
    String chartName = "chart";

    Widget widget = new Widget(getName(), getDescription());

    WidgetTemplate template = new WidgetTemplate();
    template.setWidth(400);
    template.setHeight(400);

    // The target "form/chart:sourceData" reaches the chart through its name, so it only works
    // while the WPieChart below is named "chart".
    Binding binding1 = new Binding("form/chart:sourceData", "{.:data}");
    template.addBinding(binding1, new EvaluationOptions());

    WPieChart chart1 = new WPieChart("chart");

    // The record follows the chart's own bindings format. Each slice takes its label from
    // cmt#svdesc and its size from cnt in the source data.
    DataRecord bindings1 = new DataRecord(chart1.getChartBindingsFormat());
    bindings1.setValue("series", "{cmt#svdesc}");
    bindings1.setValue("value", "{cnt}");
    chart1.setChartBindings(bindings1.wrap());

    // Places the chart in the first grid cell of the template's root panel.
    template.getRootPanel().add(chart1, new WGridConstraints(0, 0, true, true));

    widget.setTemplate(template);

    // Uses the widget name "testsOverview" with the user context to form the path that becomes the
    // widget's default context.
    String chartContext = ContextUtils.queryContextPath(userContext, getName());

    String validityExpresion = "";

    widget.setValidityExpression(validityExpresion);

    widget.setDefaultContext(chartContext);

    WidgetManager widgetManager = WidgetManager.get();
    // Creation must come before grouping, because the group member is this context's path.
    WidgetContext chartWidgetContext = widgetManager.create(userContext, widget);

    if (group != null)
    {
      GroupManager groupManager = GroupManager.get();
      WidgetsContext userWidgetsContext = widgetManager.getWidgetsContext(userContext);
      GroupsContext userGroupsContext = groupManager.getGroupsContext(userWidgetsContext);

      // Looks up the group by name first, so repeated builds with the same group share one group
      // context.
      DefaultGroupContext widgetsGroupContext = groupManager.getGroupContext(userGroupsContext, group.getName());
      if (widgetsGroupContext == null)
        widgetsGroupContext = groupManager.create(userGroupsContext, group);

      groupManager.addMember(widgetsGroupContext, chartWidgetContext.getPath());
    }
  }
}
