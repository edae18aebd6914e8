/*
 * Builds an overlay plot in which each child chart adds its own renderer and dataset to the
 * composite chart's single plot, each at its own index. Each child is mapped to that child's
 * domain and range axes. A crosshair is shown only when its stored setting is on and the plot has
 * an axis at index 0. The old datasets and renderers are cleared, and the children are sorted with
 * sortContexts before they are added, so index 0 belongs to the first child in sorted order.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.WRendererChart;
import com.renretec.aggregate.common.widget.chart.WRendererChartContext;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChart;
import com.renretec.aggregate.common.widget.chart.util.PlotAdapterAbstract;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.util.List;

import org.jfree.data.general.Dataset;

/**
 * Creates overplot chart
 *
 */
public class MixedChartBuilder extends CompositeChartBuilder {

  public MixedChartBuilder() {
    super();
  }

  public MixedChartBuilder(boolean useDefaultChartBindings) {
    super(useDefaultChartBindings);
  }
 
  /** {@inheritDoc} */
  @Override
  public void buildPlot(WCompositeChart parentChart, List<WComponentContext> childComponentContexts) throws Exception {

    PlotAdapterAbstract parentPlot = parentChart.getCompositePlotAdapter();

    parentPlot.setDomainCrosshairVisible(parentChart.getDomainCrosshairVisibleMemento() && parentPlot.getDomainAxis(0) != null);
    parentPlot.setRangeCrosshairVisible(parentChart.getRangeCrosshairVisibleMemento() && parentPlot.getRangeAxis(0) != null);


    // Clearing first keeps datasets and renderers from an earlier build at indices past the
    // current child count from lingering on the plot.
    parentPlot.clearDatasets();
    parentPlot.clearRenderers();
    sortContexts(childComponentContexts);

    int i = 0;
    for (WComponentContext c : childComponentContexts) {

      WRendererChartContext childContext = (WRendererChartContext) c;
      WRendererChart childComponent = (WRendererChart) childContext.getComponent();
      // The dataset is prepared before the axis indices are read at the mapping lines, so a
      // subclass may adjust the child's axis indices while preparing it.
      Dataset dataset = prepareDataset((WBaseChartContext) childContext);

      parentPlot.setRenderer(i, childComponent.getRenderer());
      parentPlot.setDataset(i, dataset);
      // Child axis indices are one-based and the plot's are zero-based, so a child with domain
      // axis index 1 maps to plot axis 0.
      parentPlot.mapDatasetToDomainAxis(i, childComponent.getDomainAxisIndex() - 1);
      parentPlot.mapDatasetToRangeAxis(i, childComponent.getRangeAxisIndex() - 1);
      
      i++;
    }
  }
}
