/*
 * Runs the shared chart context test case against WFinancialChart, tuning its candlestick renderer
 * after the inherited XY setup.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContextTestCase;

import org.jfree.chart.labels.HighLowItemLabelGenerator;
import org.jfree.chart.renderer.xy.CandlestickRenderer;

public class TestWFinancialChartContext extends WBaseChartContextTestCase
{
  @Override
  protected Class<? extends WBaseChart> chartClass()
  {
    return WFinancialChart.class;
  }
  
  @Override
  public void setupXYChart(WXYItemRendererChart chart)
  {
    super.setupXYChart(chart);
    
    // The cast throws ClassCastException unless the chart's renderer is a CandlestickRenderer.
    CandlestickRenderer renderer = (CandlestickRenderer) chart.getRenderer();
    
    renderer.setAutoWidthFactor(0.5);
    // Two separate HighLowItemLabelGenerator instances serve as the item label generator and the
    // tool tip generator.
    renderer.setBaseItemLabelGenerator(new HighLowItemLabelGenerator());
    renderer.setBaseToolTipGenerator(new HighLowItemLabelGenerator());
  }
}
