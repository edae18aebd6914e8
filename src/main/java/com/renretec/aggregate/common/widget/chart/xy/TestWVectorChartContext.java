/*
 * Runs the shared chart context test case against WVectorChart, relying entirely on the inherited
 * setup and tests.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContextTestCase;

public class TestWVectorChartContext extends WBaseChartContextTestCase
{
  @Override
  protected Class<? extends WBaseChart> chartClass()
  {
    return WVectorChart.class;
  }
}
