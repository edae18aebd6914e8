/*
 * Base for builders that assemble one composite chart from child charts. buildChartPanel takes the
 * composite chart from the context's component and fills it through buildChart. It then applies
 * the component's background and wraps the chart in a panel. buildChart switches plot notification
 * off while the subclass's buildPlot fills the plot and the subtitles are set up. It switches
 * notification back on at the end, so the many changes end in one redraw notice.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChart;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

public abstract class CompositeChartBuilder extends ChartBuilder {

  
  protected CompositeChartBuilder() {
    super();
  }

  public CompositeChartBuilder(boolean useDefaultChartBindings) {
    super(useDefaultChartBindings);
  }


  /**
   * Sorts in place using greaterThan in both directions; when neither component is greater they
   * compare equal, and because Collections.sort is stable, such children keep their given order.
   */
  protected static void sortContexts(List<WComponentContext> childComponentContexts) {
    Comparator<WComponentContext> comparator = new Comparator<WComponentContext>() {
      public int compare(WComponentContext o1, WComponentContext o2) {

        if (o1.getComponent().greaterThan(o2.getComponent())) {
          return 1;
        }
        return o2.getComponent().greaterThan(o1.getComponent()) ? -1 : 0;
      }
    };

    Collections.sort(childComponentContexts, comparator);
  }

  public abstract void buildPlot(WCompositeChart parentChart, List<WComponentContext> childComponentContexts) throws Exception;

  
  /** {@inheritDoc} */
  @Override
  public ChartPanel buildChartPanel(WComponentContext chartContext, List<WComponentContext> childContexts) throws Exception {
    WCompositeChart mixedChart = (WCompositeChart) chartContext.getComponent();
    JFreeChart chart = mixedChart.getCompositeChart();
    buildChart(mixedChart, childContexts);
    chart.setBackgroundPaint(mixedChart.getBackground());
    
    return createChartPanel(chart, mixedChart);
  }


  public void buildChart(WCompositeChart parentChart, List<WComponentContext> childComponentContexts) throws Exception {
    parentChart.getCompositePlot().setNotify(false);
    buildPlot(parentChart, childComponentContexts);
    setupAndSortSubtitles(parentChart.getCompositeChart());
    // Turning notification back on makes JFreeChart fire one plot change event for all the
    // preceding changes.
    parentChart.getCompositePlot().setNotify(true);
  }

  
}
