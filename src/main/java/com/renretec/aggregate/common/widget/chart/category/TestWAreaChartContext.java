/*
 * Hands WAreaChart to the inherited WBaseChartContextTestCase as its chart class, with no extra
 * setup or tests.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContextTestCase;

public class TestWAreaChartContext extends WBaseChartContextTestCase {

  @Override
  protected Class<? extends WBaseChart> chartClass ()
  {
    return WAreaChart.class;
  }
  
}
