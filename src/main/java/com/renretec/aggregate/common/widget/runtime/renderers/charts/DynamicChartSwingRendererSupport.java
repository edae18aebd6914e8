/*
 * Renders a single chart whose dataset comes from a ChartDynamicDataProvider bound to the engine.
 * A builder replaces the base dataset preparation, clearing the provider before each preparation,
 * and stop() clears it before the base stop.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.BaseChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartDynamicDataProvider;

import javax.swing.JPanel;

import org.jfree.data.general.Dataset;

public class DynamicChartSwingRendererSupport extends BaseChartSwingRendererSupport
{
  /**
   * Assigned after the builder already exists. The builder only reads it when it prepares a
   * dataset.
   */
  private final ChartDynamicDataProvider dataProvider;

  public DynamicChartSwingRendererSupport(AbstractSwingRenderer<WBaseChart, WBaseChartContext<WComponentContext, WBaseChart>, JPanel, SwingRendererSupport> renderer)
  {
    super(renderer);
    this.dataProvider = new ChartDynamicDataProvider(renderer.getEngine());
  }

  @Override
  protected BaseChartBuilder createChartBuilder()
  {
    // Extends the base Swing builder, so the context menu items are still added on the first
    // build.
    return new DynamicChartBuilder();
  }

  @Override
  public void stop()
  {
    // Unlike the composite variants, this clears the provider before the base stop runs.
    dataProvider.cleanup();
    super.stop();
  }

  private class DynamicChartBuilder extends BaseChartSwingBuilder
  {
    
    @Override
    protected Dataset prepareDataset(WBaseChartContext rendererChartContext) throws Exception 
    {
      // Drops the data from the previous preparation before a new dataset is made.
      dataProvider.cleanup();
      
      // Uses the renderer's own component context and ignores the context passed in.
      return dataProvider.prepareDataset(
              (WBaseChartContext)getRenderer().getComponentContext()
      );
    }    
  }
}
