/*
 * Supplies a polar chart panel with zero preferred size and draw limits from 1 to
 * Integer.MAX_VALUE. Because of these limits, JFreeChart draws the chart at whatever size the
 * layout gives rather than scaling it from a bounded drawing size.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import java.awt.Dimension;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.PolarChartPanel;

public class PolarChartBuilder extends BaseChartBuilder {

  public PolarChartBuilder(boolean useDefaultChartBindings) {
    super(useDefaultChartBindings);
  }

  @Override
  protected ChartPanel instantiateChartPanel(JFreeChart chart) {
    PolarChartPanel panel = new PolarChartPanel(chart);
    panel.setPreferredSize(new Dimension(0, 0));
    panel.setMinimumDrawWidth(1);
    panel.setMinimumDrawHeight(1);
    panel.setMaximumDrawWidth(Integer.MAX_VALUE);
    panel.setMaximumDrawHeight(Integer.MAX_VALUE);
    return panel;
  }

}
