/*
 * Renders a composite chart whose children's datasets come from a ChartDynamicDataProvider bound
 * to the engine. The provider is cleared before each plot build and again after stop().
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChart;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartDynamicDataProvider;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.CombinedChartBuilder;

import java.util.List;

import javax.swing.JPanel;

import org.jfree.data.general.Dataset;

/**
 * Dynamic XY combined chart renderer support.
 * Prepares the datasets of the container's children through a dynamic data provider.
 */
public class CombinedXYChartSwingRendererSupport extends CompositeChartSwingRendererSupport
{
  /**
   * The field is assigned after the superclass has already created the builder. The builder only
   * reads this field when a plot is built, not while it is being constructed.
   */
  private final ChartDynamicDataProvider dataProvider;
  
  public CombinedXYChartSwingRendererSupport(AbstractSwingRenderer<WCompositeChart, WCompositeChartContext<WComponentContext, WCompositeChart>, JPanel, SwingRendererSupport> renderer)
  {
    super(renderer);
    dataProvider = new ChartDynamicDataProvider(renderer.getEngine());
  }
  
  @Override
  protected ChartBuilder createChartBuilder()
  {
    // Replaces the key-based choice made by the superclass with a combined builder that gets its
    // datasets from the dynamic provider.
    return new CombinedDynamicChartBuilder();
  }
  
  @Override
  public void stop()
  {
    // Data held by the provider is released after the superclass has stopped.
    super.stop();
    dataProvider.cleanup();
  }

  private class CombinedDynamicChartBuilder extends CombinedChartBuilder
  {    
    @Override
    public void buildPlot(WCompositeChart compositeChart, List<WComponentContext> childComponentContexts) throws Exception
    {
      // Clears the provider's previous data before each plot build, so a rebuild starts without
      // datasets from the earlier build.
      dataProvider.cleanup();
      
      super.buildPlot(compositeChart, childComponentContexts);
    } 

    @Override
    protected Dataset prepareDataset(WBaseChartContext rendererChartContext) throws Exception
    {
      // Each child chart context gets its dataset from the shared provider.
      return dataProvider.prepareDataset(rendererChartContext);
    }    
  }
}
