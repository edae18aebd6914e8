/*
 * Builds a horizontal bar chart widget for network management data. createForSameNameQuery makes a
 * builder with no data expression and passes it to the repository manager. buildChart turns the
 * series arrays into a map from name to expression, creates a bar chart named "chart", and fills
 * its binding table from that map. buildTemplate then binds the template's data source to that
 * same "chart" component, using either the fixed data expression or one derived from the user's
 * same-named query.
 */
package com.renretec.linkserver.plugin.context.netmanagement.tools;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.component.WComponent;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.category.WBarChart;
import com.renretec.linkserver.context.RepositoryManager;
import com.renretec.linkserver.group.Group;
import com.renretec.linkserver.plugin.context.netmanagement.tools.types.charts.NetChartBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jfree.chart.plot.PlotOrientation;

public class DefaultNetChartBuilder extends NetChartBuilder {
  
  /**
   * Matched to seriesNames by index; a null array gives the chart no series rows.
   */
  private final String[] seriesExpressions;
  private final String categoryExpression;
  private final String[] seriesNames;
  /**
   * Null means buildTemplate derives a per-user data source each time instead of using a fixed
   * one.
   */
  private String dataExpression;
  
  public static void createForSameNameQuery(String widgetName, String widgetDescription, String[] values,
      String categoryExpression, String[] seriesNames, Group group) throws ContextException {
    // Null data expression makes the template bind to the same-named query's data for the user.
    NetChartBuilder builder = new DefaultNetChartBuilder(widgetName, widgetDescription, group, null, values,
        categoryExpression, seriesNames);
    RepositoryManager.get().add(builder);
  }
  
  public DefaultNetChartBuilder(String name, String description, Group group, String dataExpression,
      String[] seriesExpressions, String categoryExpression, String[] seriesNames) {
    // Name, description and group are kept by the parent builder; getName later supplies the query
    // name in buildTemplate.
    super(name, description, group);
    this.dataExpression = dataExpression;
    this.seriesExpressions = seriesExpressions;
    this.categoryExpression = categoryExpression;
    this.seriesNames = seriesNames;
  }
  
  @Override
  protected WComponent buildChart() {
    Map<String, String> valuesBySeries = createSeriesValues();
    
    WBarChart chart = new WBarChart("chart");
    // Renderer 3 is used with several series and 2 with one.
    chart.setRendererType((seriesNames.length > 1) ? 3 : 2);
    chart.getPlot().setOrientation(PlotOrientation.HORIZONTAL);
    adjustAxisIn(chart);
    // The category expression passed here is the field value, shared by every series row.
    setBindingsIn(valuesBySeries, categoryExpression, chart);
    return chart;
  }
  
  @Override
  protected WidgetTemplate buildTemplate(String username) {
    WidgetTemplate template = super.buildTemplate(username);
    // Without a data expression, one is resolved for each template from the user's same-named query.
    String expression = dataExpression;
    if (expression == null) {
      String sourceContext = ContextUtils.queryContextName(username, getName());
      // For a query context name C returned by queryContextName, the expression becomes
      // "{C:data}".
      expression = "{" + sourceContext + ":" + "data" + "}";
    }
    // "chart" must match the name given to WBarChart in buildChart, or the data binding targets no
    // component.
    addBinding(template, expression, "chart");
    return template;
  }
  
  protected Map<String, String> createSeriesValues() {
    // LinkedHashMap keeps the series in array order, so binding rows follow the order the caller
    // gave.
    Map<String, String> valuesBySeries = new LinkedHashMap<String, String>();
    if (seriesExpressions != null) {
      for (int i = 0; i < seriesExpressions.length; i++) {
        // seriesNames must be at least as long as seriesExpressions; duplicate names overwrite
        // earlier series.
        valuesBySeries.put(seriesNames[i], seriesExpressions[i]);
      }
      return valuesBySeries;
    }
    return valuesBySeries;
  }
  
  private void setBindingsIn(Map<String, String> valuesBySeries, String categoryExpression, WBarChart chart) {
    // The format comes from the chart itself, so the series, category and value columns match what
    // the chart reads.
    DataTable bindings = new DataTable(chart.getChartBindingsFormat());
    for (Map.Entry<String, String> entry : valuesBySeries.entrySet()) {
      DataRecord bindingsRecord = bindings.addRecord();
      // The series name is wrapped in single quotes to make it a string literal in the binding
      // expression.
      bindingsRecord.setValue("series", "'" + entry.getKey() + "'");
      // Every series row gets the same category expression, so all bars are grouped by one
      // category.
      bindingsRecord.setValue("category", categoryExpression);
      bindingsRecord.setValue("value", entry.getValue());
    }
    chart.setChartBindings(bindings);
  }
  
}
