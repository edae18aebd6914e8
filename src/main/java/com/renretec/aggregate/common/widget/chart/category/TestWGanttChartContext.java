/*
 * Hands WGanttChart to the inherited chart-context test case. After the parent's category setup,
 * it zeroes the start percent, end percent and item margin, and sets a StandardBarPainter.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContextTestCase;

import org.jfree.chart.renderer.category.StandardBarPainter;

public class TestWGanttChartContext extends WBaseChartContextTestCase {
  
  @Override
  protected Class<? extends WBaseChart> chartClass ()
  {
    return WGanttChart.class;
  }
  
  @Override
  public void setupCategoryChart (WCategoryItemRendererChart chart)
  {
    super.setupCategoryChart(chart);
    // The cast throws ClassCastException unless the chart passed in is a WGanttChart.
    WGanttChart c = (WGanttChart) chart;
    c.setStartPercent(0D);
    c.setEndPercent(0D);
    c.setItemMargin(0D);
    c.setBarPainter(new StandardBarPainter());
  }
}
