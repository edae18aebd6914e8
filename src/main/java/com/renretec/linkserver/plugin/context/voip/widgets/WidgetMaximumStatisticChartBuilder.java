/*
 * Builds a per-user time-series chart widget whose series read VoIP phone statistics and
 * optionally files the widget into a named group. build assembles the chart through
 * TimeSeriesChartBuilder and fills its series from createListSeries. It then adds one template
 * binding per statistic channel through addBindingForIndex and registers the widget with
 * WidgetManager. Group handling comes last because group membership is recorded by the new
 * widget's path.
 */
package com.renretec.linkserver.plugin.context.voip.widgets;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.binding.EvaluationOptions;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.voip.VoipHelper;
import com.renretec.linkserver.plugin.context.voip.builders.VoipWidgetBuilder;
import com.renretec.linkserver.plugin.context.widgets.TimeSeriesChartBuilder;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;
import com.renretec.linkserver.plugin.context.widgets.WidgetsContext;

import java.util.LinkedList;
import java.util.Map;

public class WidgetMaximumStatisticChartBuilder extends VoipWidgetBuilder
{
  Group group;
  String variable;
  /**
   * Channel names are matched by position to the stats values from VoipHelper, so their order
   * decides which label each channel gets.
   */
  String[] statisticChannels;
  
  public WidgetMaximumStatisticChartBuilder(Group group, String name, String description, String variable, String ... statisticChannels)
  {
    super(name, description);
    this.group = group;
    this.variable = variable;
    this.statisticChannels = statisticChannels;
  }
  
  @Override
  public void build(String username) throws ContextException
  {
    int[] timeUnits =
    {
        1, 2, 3, 4, 5, 6, 8
    };
    TimeSeriesChartBuilder builder = new TimeSeriesChartBuilder(1, 3, 1, timeUnits);
    builder.setToolbar(true);
    WXYItemRendererChart chart = builder.buildChart();
    chart.setVariableSeries(createListSeries());
    chart.setSource(1);
    WidgetTemplate template = builder.buildTemplate();
    // The binding count follows statisticChannels, while the series count follows the stats map,
    // so the two only line up when both have the same size.
    for (int i = 0; i < statisticChannels.length; i++) {
      addBindingForIndex(chart.getName(), template, i);
    }
    Widget widget = builder.buildWidget(getName(), getDescription());
    widget.setValidityExpression("");
    WidgetManager widgetManager = WidgetManager.get();
    // The widget must exist before the group step, which needs its context path.
    WidgetContext widgetContext = widgetManager.create(username, widget);
    if (group != null)
    {
      GroupManager groupManager = GroupManager.get();
      WidgetsContext widgetsContext = widgetManager.getWidgetsContext(username);
      GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
      
      DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, group.getName());
      // A missing group is created from the stored Group, so repeated builds reuse one group of
      // that name instead of making another.
      if (defaultGroupContext == null) {
        defaultGroupContext = groupManager.create(widgetGroupsContext, group);
      }
      groupManager.addMember(defaultGroupContext, widgetContext.getPath());
    }
  }
  
  protected LinkedList<VariableSeries> createListSeries()
  {
    LinkedList<VariableSeries> listSeries = new LinkedList();
    
    Map<Object, String> stats = VoipHelper.getPhonesStatsValues();
    
    int index = 0;
    // Each stats value consumes the next channel, so statisticChannels needs at least as many
    // entries as the map has values, or indexing runs past the array.
    for (String stat : stats.values())
    {
      // For example, a channel named calls yields the expression {statistics/calls}.
      String expr = "{statistics/" + statisticChannels[(index++)] + "}";
      listSeries.add(new VariableSeries(stat, "", variable, expr, 2, false, 0));
    }
    return listSeries;
  }
  
  protected void addBindingForIndex(String chartName, WidgetTemplate template, int index)
  {
    // For chart name chart1 and index 0 the target is form/chart1:variableSeries$context[0],
    // evaluated with the expression {.:}.
    Binding b = new Binding("form/" + chartName + ":" + "variableSeries" + "$" + "context" + "[" + index + "]", "{.:}");
    template.addBinding(b, new EvaluationOptions(true, false));
  }
}
