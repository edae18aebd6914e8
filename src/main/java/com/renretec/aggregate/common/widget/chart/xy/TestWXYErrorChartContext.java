/*
 * Runs the shared chart context test case against WXYErrorChart; its setupXYChart override only
 * delegates to the inherited setup and adds no settings.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContextTestCase;

public class TestWXYErrorChartContext extends WBaseChartContextTestCase
{
  @Override
  protected Class<? extends WBaseChart> chartClass()
  {
    return WXYErrorChart.class;
  }
  
  @Override
  public void setupXYChart(WXYItemRendererChart chart)
  {
    super.setupXYChart(chart);
  }
}
