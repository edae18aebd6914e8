/*
 * Builds the Swing panel for a base chart component. It recomputes the dataset from the chart
 * bindings, copies the component background onto the chart and re-sorts the subtitles. It then
 * gets the panel from ChartBuilder.createChartPanel, which reuses the builder's single panel after
 * the first call.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.util.List;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

public class BaseChartBuilder extends ChartBuilder {

  public BaseChartBuilder() {
    super();
  }
  
  public BaseChartBuilder(boolean useDefaultChartBindings) {
    super(useDefaultChartBindings);
  }

  @Override
  public ChartPanel buildChartPanel(WComponentContext chartContext, List<WComponentContext> childContexts, boolean firstRender) throws Exception {
    @SuppressWarnings("unchecked")
    WBaseChartContext<? extends WComponentContext, ? extends WBaseChart> baseChartContext = (WBaseChartContext<? extends WComponentContext, ? extends WBaseChart>) chartContext;
    WBaseChart component = (WBaseChart)chartContext.getComponent();
    JFreeChart chart = component.getChart();
    ChartPanel panel;
    // All chart changes happen while holding the chart's monitor, so two renders of the same chart
    // cannot interleave dataset, background and subtitle updates.
    synchronized (chart) {
      baseChartContext.setDataset(prepareDataset(baseChartContext));
      chart.setBackgroundPaint(component.getBackground());
      setupAndSortSubtitles(chart);
      panel = createChartPanel(chart, baseChartContext);
    }
    return panel;
  }
  

}
