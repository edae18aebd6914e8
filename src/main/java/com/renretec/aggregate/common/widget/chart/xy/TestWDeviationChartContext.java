/*
 * Runs the shared chart context test case against WDeviationChart, hiding lines, shapes and shape
 * fill for series index 1 after the inherited XY setup.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContextTestCase;

import java.util.LinkedHashMap;

public class TestWDeviationChartContext extends WBaseChartContextTestCase
{
  @Override
  protected Class<? extends WBaseChart> chartClass()
  {
    return WDeviationChart.class;
  }
  
  @Override
  public void setupXYChart(WXYItemRendererChart chart)
  {
    super.setupXYChart(chart);
    
    // The cast throws ClassCastException unless the chart under test is a WXYLineAndShapeChart.
    WXYLineAndShapeChart shapeChart = (WXYLineAndShapeChart) chart;
    
    LinkedHashMap<Integer, Boolean> seriesVisibility = new LinkedHashMap<Integer, Boolean>();
    
    // Only series index 1 gets an entry, and this one map is passed to all three setters below.
    seriesVisibility.put(1, false);
    shapeChart.setSeriesLinesVisible(seriesVisibility);
    shapeChart.setSeriesShapesVisible(seriesVisibility);
    shapeChart.setSeriesShapesFilled(seriesVisibility);
  }
}
