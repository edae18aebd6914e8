/*
 * Runs the shared chart context test case against WXYBarChart, then sets a zero bar margin and a
 * standard bar painter on its renderer.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContextTestCase;

import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;

public class TestWXBarChartContext extends WBaseChartContextTestCase
{
  @Override
  protected Class<? extends WBaseChart> chartClass()
  {
    return WXYBarChart.class;
  }
  
  @Override
  public void setupXYChart(WXYItemRendererChart chart)
  {
    super.setupXYChart(chart);
    
    // The chart is cast, not its renderer, because WXYBarChart's getRenderer already returns an
    // XYBarRenderer.
    XYBarRenderer renderer = ((WXYBarChart) chart).getRenderer();
    
    renderer.setMargin(0.0);
    renderer.setBarPainter(new StandardXYBarPainter());
  }
}
