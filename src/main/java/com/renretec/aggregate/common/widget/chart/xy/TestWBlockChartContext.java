/*
 * Runs the shared chart context test case against WBlockChart, first giving it a gray paint scale,
 * unit-sized blocks, and bubble label and XYZ tool tip generators on top of the inherited XY
 * setup.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContextTestCase;

import org.jfree.chart.labels.BubbleXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYZToolTipGenerator;
import org.jfree.chart.renderer.GrayPaintScale;

public class TestWBlockChartContext extends WBaseChartContextTestCase
{
  @Override
  protected Class<? extends WBaseChart> chartClass()
  {
    return WBlockChart.class;
  }
  
  @Override
  public void setupXYChart(WXYItemRendererChart chart)
  {
    super.setupXYChart(chart);
    
    WBlockChart blockChart = (WBlockChart) chart;
    
    // The range 0.0 to 1.0 spans the z values of the default sample grid: the centre gets 1 -
    // 0/20000 = 1 and a corner gets 1 - 20000/20000 = 0.
    blockChart.setPaintScale(new GrayPaintScale(0.0, 1.0));
    // Replaces the 20.0 block size set in createPlot.
    blockChart.setBlockHeight(1.0);
    blockChart.setBlockWidth(1.0);
    blockChart.setBaseItemLabelGenerator(new BubbleXYItemLabelGenerator());
    blockChart.setBaseToolTipGenerator(new StandardXYZToolTipGenerator());
  }
}
