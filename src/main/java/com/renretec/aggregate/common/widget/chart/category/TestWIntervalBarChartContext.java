/*
 * Hands WIntervalBarChart to the inherited chart-context test case. After the parent's category
 * setup, it zeroes the item margin and sets a StandardBarPainter.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContextTestCase;

import org.jfree.chart.renderer.category.StandardBarPainter;

public class TestWIntervalBarChartContext extends WBaseChartContextTestCase {
  
  @Override
  protected Class<? extends WBaseChart> chartClass ()
  {
    return WIntervalBarChart.class;
  }
  
  @Override
  public void setupCategoryChart (WCategoryItemRendererChart chart)
  {
    super.setupCategoryChart(chart);
    
    // The cast throws ClassCastException unless the chart passed in is a WIntervalBarChart.
    WIntervalBarChart c = (WIntervalBarChart) chart;
    
    c.setItemMargin(0D);
    
    c.setBarPainter(new StandardBarPainter());
  }
}
