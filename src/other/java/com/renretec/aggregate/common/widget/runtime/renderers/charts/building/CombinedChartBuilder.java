/*
 * Builds a combined chart in which each sorted child chart keeps its own plot and becomes a
 * weighted subplot of the composite plot. For each child, the prepared dataset is put at index 0
 * of the child's plot, through an adapter obtained from the composite adapter. The plot is then
 * added with the child's weight. Existing subplots are cleared first, so a rebuild does not add
 * them twice.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.WRendererChart;
import com.renretec.aggregate.common.widget.chart.WRendererChartContext;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChart;
import com.renretec.aggregate.common.widget.chart.util.PlotAdapterAbstract;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.util.List;

import org.jfree.chart.plot.Plot;

/**
 * Adds the plots of child charts as weighted subplots of the composite plot
 *
 */
public class CombinedChartBuilder extends CompositeChartBuilder {

  
  public CombinedChartBuilder() {
    super();
  }

  public CombinedChartBuilder(boolean useDefaultChartBindings) {
    super(useDefaultChartBindings);
  }

  
  @Override
  public void buildPlot(WCompositeChart parentChart, List<WComponentContext> childComponentContexts) throws Exception {
    PlotAdapterAbstract compositePlotAdapter = parentChart.getCompositePlotAdapter();
    compositePlotAdapter.clearSubplots();

    sortContexts(childComponentContexts);

    for (WComponentContext c : childComponentContexts) {

      WRendererChartContext childChartContext = (WRendererChartContext) c;
      WRendererChart childChartComponent = (WRendererChart) (Object) childChartContext.getComponent();
      Plot childPlot = childChartComponent.getPlot();
      // The adapter from prototype is used here only to set the dataset on the child plot.
      PlotAdapterAbstract childPlotAdapter = compositePlotAdapter.prototype(childPlot);
      childPlotAdapter.setDataset(0, prepareDataset((WBaseChartContext) childChartContext));      
      // The child's weight is passed with its plot, so each child's share of the combined area
      // follows its weight relative to the others.
      compositePlotAdapter.add(childPlot, childChartComponent.getWeight());      
    }
  }

}
