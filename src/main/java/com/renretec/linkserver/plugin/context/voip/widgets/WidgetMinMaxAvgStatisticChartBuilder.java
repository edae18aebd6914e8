/*
 * Builds a per-user time-series chart widget that plots one statistic channel three times, as its
 * minimum, average and maximum, and optionally files the widget into a named group. build
 * assembles the chart through TimeSeriesChartBuilder and fills its series from createListSeries.
 * It adds a fixed three template bindings through addBindingForIndex and registers the widget with
 * WidgetManager. Group handling comes last because group membership uses the widget's context
 * path.
 */
package com.renretec.linkserver.plugin.context.voip.widgets;

import com.renretec.aggregate.common.Cres;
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
import com.renretec.linkserver.plugin.context.voip.builders.VoipWidgetBuilder;
import com.renretec.linkserver.plugin.context.widgets.TimeSeriesChartBuilder;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;
import com.renretec.linkserver.plugin.context.widgets.WidgetsContext;

import java.util.LinkedList;

public class WidgetMinMaxAvgStatisticChartBuilder extends VoipWidgetBuilder
{
  Group group;
  String variable;
  String statisticChannel;
  
  public WidgetMinMaxAvgStatisticChartBuilder(Group group, String name, String description, String variable, String statisticChannel)
  {
    super(name, description);
    this.group = group;
    this.variable = variable;
    this.statisticChannel = statisticChannel;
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
    // one binding per series: minimum, average, maximum
    for (int i = 0; i < 3; i++) {
      addBindingForIndex(chart.getName(), template, i);
    }
    Widget widget = builder.buildWidget(getName(), getDescription());
    widget.setValidityExpression("");
    WidgetManager widgetManager = WidgetManager.get();
    // The widget is created first because its path is what gets added to the group below.
    WidgetContext widgetContext = widgetManager.create(username, widget);
    if (group != null)
    {
      GroupManager groupManager = GroupManager.get();
      WidgetsContext widgetsContext = widgetManager.getWidgetsContext(username);
      GroupsContext widgetGroupsContext = groupManager.getGroupsContext(widgetsContext);
      
      DefaultGroupContext defaultGroupContext = groupManager.getGroupContext(widgetGroupsContext, group.getName());
      // When no group of that name exists yet, one is created from the stored Group, so later
      // builds add to the same group.
      if (defaultGroupContext == null) {
        defaultGroupContext = groupManager.create(widgetGroupsContext, group);
      }
      groupManager.addMember(defaultGroupContext, widgetContext.getPath());
    }
  }
  
  protected LinkedList<VariableSeries> createListSeries()
  {
    LinkedList<VariableSeries> listSeries = new LinkedList();
    
    // All three series share this expression, for example {statistics/jitter} for a channel named
    // jitter; only the mode argument differs between them.
    String expr = "{statistics/" + statisticChannel + "}";
    // Series order is minimum, average, maximum with mode arguments 1, 0 and 2, which the bindings
    // at indexes 0 to 2 rely on.
    listSeries.add(new VariableSeries(Cres.get().getString("minimum"), "", variable, expr, 1, false, 0));
    listSeries.add(new VariableSeries(Cres.get().getString("average"), "", variable, expr, 0, false, 0));
    listSeries.add(new VariableSeries(Cres.get().getString("maximum"), "", variable, expr, 2, false, 0));
    
    return listSeries;
  }
  
  protected void addBindingForIndex(String chartName, WidgetTemplate template, int index)
  {
    // For chart name chart1 and index 2 this targets form/chart1:variableSeries$context[2], which
    // is the maximum series.
    Binding b = new Binding("form/" + chartName + ":" + "variableSeries" + "$" + "context" + "[" + index + "]", "{.:}");
    template.addBinding(b, new EvaluationOptions(true, false));
  }
}
