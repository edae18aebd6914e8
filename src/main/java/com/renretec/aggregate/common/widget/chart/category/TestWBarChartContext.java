/*
 * Hands WBarChart to the inherited chart-context test case. After the parent's category setup, it
 * zeroes the item margin and sets a StandardBarPainter.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContextTestCase;

import org.jfree.chart.renderer.category.StandardBarPainter;

public class TestWBarChartContext extends WBaseChartContextTestCase {
  
  @Override
  protected Class<? extends WBaseChart> chartClass ()
  {
    return WBarChart.class;
  }
  
  @Override
  public void setupCategoryChart (WCategoryItemRendererChart chart)
  {
    super.setupCategoryChart(chart);
    
    WBarChart c = (WBarChart) chart;
    
    // A zero item margin leaves no gap between bars in the same category.
    c.setItemMargin(0D);
    
    c.setBarPainter(new StandardBarPainter());
  }
}
