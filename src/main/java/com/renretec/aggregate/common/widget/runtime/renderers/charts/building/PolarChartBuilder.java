/*
 * Produces polar charts in a PolarChartPanel sized by its layout instead of its own preferred
 * size.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.widget.chart.WBaseChartContext;

import java.awt.Dimension;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.PolarChartPanel;

public class PolarChartBuilder extends BaseChartBuilder
{
  public PolarChartBuilder(boolean useDefaultChartBindings)
  {
    super(useDefaultChartBindings);
  }

  @Override
  protected ChartPanel instantiateChartPanel(JFreeChart chart, WBaseChartContext chartContext)
  {
    PolarChartPanel panel = new PolarChartPanel(chart);
    panel.setPreferredSize(new Dimension(0, 0));
    // With draw limits of 1 and Integer.MAX_VALUE, JFreeChart draws at the panel's true size
    // instead of scaling a fixed-size image.
    panel.setMinimumDrawWidth(1);
    panel.setMinimumDrawHeight(1);
    panel.setMaximumDrawWidth(Integer.MAX_VALUE);
    panel.setMaximumDrawHeight(Integer.MAX_VALUE);

    return panel;
  }
}
