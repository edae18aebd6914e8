/*
 * Runs the shared chart context test case against WXYAreaChart, relying entirely on the inherited
 * setup and tests.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContextTestCase;

public class TestWXYAreaChartContext extends WBaseChartContextTestCase
{
  @Override
  protected Class<? extends WBaseChart> chartClass()
  {
    return WXYAreaChart.class;
  }
}
