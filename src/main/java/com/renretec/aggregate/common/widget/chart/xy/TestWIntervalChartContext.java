/*
 * Runs the shared chart context test case against WIntervalChart, relying entirely on the
 * inherited setup and tests.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContextTestCase;

public class TestWIntervalChartContext extends WBaseChartContextTestCase
{
  @Override
  protected Class<? extends WBaseChart> chartClass()
  {
    return WIntervalChart.class;
  }
}
