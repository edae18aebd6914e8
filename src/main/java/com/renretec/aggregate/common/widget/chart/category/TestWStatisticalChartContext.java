package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContextTestCase;

/**
 * Runs the shared chart-context tests against a statistical chart with a zero item margin.
 */
public class TestWStatisticalChartContext extends WBaseChartContextTestCase {
  
  @Override
  protected Class<? extends WBaseChart> chartClass ()
  {
    return WStatisticalChart.class;
  }
  
  @Override
  public void setupCategoryChart (WCategoryItemRendererChart chart)
  {
    super.setupCategoryChart(chart);
    
    WStatisticalChart c = (WStatisticalChart) chart;
    
    c.setItemMargin(0D);
  }
}
