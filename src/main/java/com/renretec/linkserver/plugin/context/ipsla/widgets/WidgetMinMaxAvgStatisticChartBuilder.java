/*
 * Builds a time-series chart widget that plots the minimum, average and maximum of one variable,
 * then registers it under a user's widgets and optionally adds it to a group. build configures the
 * chart through TimeSeriesChartBuilder, fills its series from createListSeries, and calls
 * addBindingForIndex once per series so each series' expression and context come from the widget's
 * child info. The widget is then created through WidgetManager. When a group is set, the group's
 * context under the user's widgets is looked up by name, created if absent, and given the widget's
 * path as a member.
 */
package com.renretec.linkserver.plugin.context.ipsla.widgets;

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
import com.renretec.linkserver.plugin.context.ipsla.builders.IpSlaWidgetBuilder;
import com.renretec.linkserver.plugin.context.widgets.TimeSeriesChartBuilder;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;
import com.renretec.linkserver.plugin.context.widgets.WidgetsContext;

import java.util.LinkedList;

public class WidgetMinMaxAvgStatisticChartBuilder extends IpSlaWidgetBuilder
{
  /**
   * Optional; when null, build creates the widget but adds it to no group.
   */
  Group group;
  String variable;
  /**
   * Inserted verbatim after "statistics/" in each series expression binding, so it must name a
   * statistics channel.
   */
  String statisticChannel;

  public WidgetMinMaxAvgStatisticChartBuilder(Group group, String name, String description, String variable, String statisticChannel)
  {
    super(name, description);
    this.group = group;
    this.variable = variable;
    this.statisticChannel = statisticChannel;
  }

  @Override
  public void build(String userContext) throws ContextException
  {
    int timeUnits[] =
    { 1, 2, 3, 4, 5, 6, 8 };
    TimeSeriesChartBuilder secondBuilder = new TimeSeriesChartBuilder(1, 3, 1, timeUnits);

    secondBuilder.setToolbar(true);
    WXYItemRendererChart secondChart = secondBuilder.buildChart();
    // List position sets the series index that the bindings below target: minimum is 0, average is
    // 1 and maximum is 2.
    secondChart.setVariableSeries(createListSeries());

    secondChart.setSource(1);

    WidgetTemplate secondTemplate = secondBuilder.buildTemplate();

    // Bind minimum, average and maximum series to the test's statistics channel
    for (int i = 0; i < 3; i++)
      addBindingForIndex(secondChart.getName(), secondTemplate, i, statisticChannel);

    // Runs only after all six bindings have been added to the template obtained above.
    Widget chartWidget = secondBuilder.buildWidget(getName(), getDescription());
    String validityExpression = "";

    chartWidget.setValidityExpression(validityExpression);

    WidgetManager widgetManager = WidgetManager.get();
    WidgetContext chartWidgetContext = widgetManager.create(userContext, chartWidget);

    if (group != null)
    {
      GroupManager groupManager = GroupManager.get();
      WidgetsContext userWidgetsContext = widgetManager.getWidgetsContext(userContext);
      GroupsContext userGroupsContext = groupManager.getGroupsContext(userWidgetsContext);

      // An existing group with the same name is reused, so further widgets built with this group
      // join it instead of creating another.
      DefaultGroupContext widgetsGroupContext = groupManager.getGroupContext(userGroupsContext, group.getName());
      if (widgetsGroupContext == null)
        widgetsGroupContext = groupManager.create(userGroupsContext, group);

      // The widget context's path is what joins the group, so the widget must already exist from
      // the create call above.
      groupManager.addMember(widgetsGroupContext, chartWidgetContext.getPath());
    }
  }

  /**
   * Builds three series over the same variable, labelled with the localized "minimum", "average"
   * and "maximum" texts, in the order that addBindingForIndex indexes them.
   */
  protected LinkedList<VariableSeries> createListSeries()
  {
    LinkedList<VariableSeries> list = new LinkedList<VariableSeries>();

    VariableSeries vs = new VariableSeries(Cres.get().getString("minimum"), "", variable, "", 1, false, 0);
    list.add(vs);
    vs = new VariableSeries(Cres.get().getString("average"), "", variable, "", 0, false, 0);
    list.add(vs);
    vs = new VariableSeries(Cres.get().getString("maximum"), "", variable, "", 2, false, 0);
    list.add(vs);
    return list;
  }

  protected void addBindingForIndex(String chartName, WidgetTemplate template, int index, String statisticChannel)
  {
    // For index 1 and channel "rtt", the target is form/<chartName>:variableSeries$expression[1]
    // and the bound text is "{statistics/rtt(" + {.:childInfo$testNumber} + ")}", so a test number
    // of 7 makes that series read {statistics/rtt(7)}.
    Binding b = new Binding("form/" + chartName + ":" + "variableSeries" + "$" + "expression" + "[" + index + "]", "\"{statistics/" + statisticChannel + "(\" + {.:childInfo$" + "testNumber" + "} + \")}\"");
    template.addBinding(b, new EvaluationOptions(true, false));
    
    // Binds the same series' context to the child info's source, which is where the expression
    // above is read.
    b = new Binding("form/" + chartName + ":" + "variableSeries" + "$" + "context" + "[" + index + "]", "{.:childInfo$source}");
    template.addBinding(b, new EvaluationOptions(true, false));
  }
}
