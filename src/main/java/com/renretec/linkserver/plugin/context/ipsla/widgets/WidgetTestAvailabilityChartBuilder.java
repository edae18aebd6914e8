/*
 * Builds a bar-chart widget showing test availability as six series, one per generalized status,
 * each read from a statistics status variable and coloured by that status. It then registers the
 * widget for the user and optionally adds it to a group. build sets up the chart through
 * TimeSeriesChartBuilder, switches it to a bar chart, and fills in the series from
 * createVaribleSeries and their colours from createSeriesPaints. The two helpers depend on each
 * other: both map series position k to status 5 - k, so a label and its colour stay matched.
 * Grouping looks up the named group, creates it if absent and adds the widget's path.
 */
package com.renretec.linkserver.plugin.context.ipsla.widgets;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.aggregate.common.widget.chart.xy.WXYBarChart;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.linkserver.group.DefaultGroupContext;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.group.GroupManager;
import com.renretec.linkserver.group.GroupsContext;
import com.renretec.linkserver.plugin.context.ipsla.IpSlaHelper;
import com.renretec.linkserver.plugin.context.ipsla.Lres;
import com.renretec.linkserver.plugin.context.ipsla.builders.IpSlaWidgetBuilder;
import com.renretec.linkserver.plugin.context.widgets.TimeSeriesChartBuilder;
import com.renretec.linkserver.plugin.context.widgets.Widget;
import com.renretec.linkserver.plugin.context.widgets.WidgetContext;
import com.renretec.linkserver.plugin.context.widgets.WidgetManager;
import com.renretec.linkserver.plugin.context.widgets.WidgetsContext;

import java.awt.Paint;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class WidgetTestAvailabilityChartBuilder extends IpSlaWidgetBuilder
{
  /**
   * Optional; when null the widget is created but not grouped.
   */
  Group group;

  public WidgetTestAvailabilityChartBuilder(Group group)
  {
    super("widgetTestAvailability", Lres.get().getString("widgetTestAvailabilityChart"));
    this.group = group;
  }

  @Override
  public void build(String userContext) throws ContextException
  {
    int timeUnits[] =
    { 1, 2, 3, 4, 5, 6, 8 };
    TimeSeriesChartBuilder secondBuilder = new TimeSeriesChartBuilder(1, 3, 1, timeUnits);
    // Setting the type before buildChart is what lets the casts to WXYBarChart below succeed; with
    // another type they would throw ClassCastException.
    secondBuilder.setType(WXYBarChart.class.getName());
    secondBuilder.setToolbar(true);

    WXYItemRendererChart secondChart = secondBuilder.buildChart();
    secondChart.setVariableSeries(createListSeries());

    secondChart.setSource(1);

    // The series set here come from the per-status list, and the paints set below are keyed by the
    // same positions.
    secondChart.setVariableSeries(createVaribleSeries());
    ((WXYBarChart) secondChart).setShadowsVisible(true);
    ((WXYBarChart) secondChart).setEnableTimeRange(0);
    ((WXYBarChart) secondChart).setRendererType(1);
    ((WXYBarChart) secondChart).setSeriesPaints(createSeriesPaints());

    // The template built here is not kept; the widget comes from the builder on the next step.
    secondBuilder.buildTemplate();

    Widget chartWidget = secondBuilder.buildWidget(getName(), getDescription());
    String validityExpresion = "";

    chartWidget.setValidityExpression(validityExpresion);

    WidgetManager widgetManager = WidgetManager.get();
    WidgetContext chartWidgetContext = widgetManager.create(userContext, chartWidget);

    if (group != null)
    {
      GroupManager groupManager = GroupManager.get();
      WidgetsContext userWidgetsContext = widgetManager.getWidgetsContext(userContext);
      GroupsContext userGroupsContext = groupManager.getGroupsContext(userWidgetsContext);

      // A group with the same name is reused if it already exists, and created only when the
      // lookup returns null.
      DefaultGroupContext widgetsGroupContext = groupManager.getGroupContext(userGroupsContext, group.getName());
      if (widgetsGroupContext == null)
        widgetsGroupContext = groupManager.create(userGroupsContext, group);

      groupManager.addMember(widgetsGroupContext, chartWidgetContext.getPath());
    }
  }

  // Series are added in reverse status order, so paints are indexed in reverse as well
  private HashMap<Integer, Paint> createSeriesPaints()
  {
    // Trace of the loop: i = 0 stores status 0's colour at key 5 and i = 5 stores status 5's
    // colour at key 0. Key k therefore holds the colour of status 5 - k, matching series k from
    // createVaribleSeries.
    HashMap<Integer, java.awt.Paint> list = new HashMap<Integer, java.awt.Paint>();
    for (int i = 0; i <= 5; i++)
      list.put(5 - i, IpSlaHelper.getColorGeneralizedStatus(i));
    return list;
  }

  /**
   * Produces six series, for status 5 down to 0, each reading the contextStatus variable of the
   * current context "." through the expression {statistics/statusN}. The first series, at position
   * 0, reads {statistics/status5}, and its label is the comment text for that status.
   */
  private List<VariableSeries> createVaribleSeries()
  {
    List<VariableSeries> list = new LinkedList<VariableSeries>();
    for (int i = 5; i >= 0; i--)
    {
      VariableSeries vs = new VariableSeries(IpSlaHelper.getCommentGeneralizedStatus(i), ".", "contextStatus", "{statistics/status" + i + "}", 0);
      list.add(vs);
    }
    return list;
  }

  /**
   * Three series labelled minimum, average and maximum over rttMonLatestRttOperTable; build sets
   * them on the chart first.
   */
  protected LinkedList<VariableSeries> createListSeries()
  {
    LinkedList<VariableSeries> list = new LinkedList<VariableSeries>();

    VariableSeries vs = new VariableSeries(Cres.get().getString("minimum"), "", "rttMonLatestRttOperTable", "", 1, false, 0);
    list.add(vs);
    vs = new VariableSeries(Cres.get().getString("average"), "", "rttMonLatestRttOperTable", "", 0, false, 0);
    list.add(vs);
    vs = new VariableSeries(Cres.get().getString("maximum"), "", "rttMonLatestRttOperTable", "", 2, false, 0);
    list.add(vs);
    return list;
  }

}
