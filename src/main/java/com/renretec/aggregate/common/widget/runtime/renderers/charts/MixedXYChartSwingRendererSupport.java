/*
 * Renders a mixed composite chart through a MixedDynamicChartBuilder that shares one
 * ChartDynamicDataProvider with this support. The provider is created on first use and cleared
 * after stop().
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChart;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartDynamicDataProvider;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.MixedDynamicChartBuilder;

import javax.swing.JPanel;

/**
 * Dynamic XY mixed chart renderer support.
 * Builds the chart with a MixedDynamicChartBuilder backed by a lazily created dynamic data provider.
 */
public class MixedXYChartSwingRendererSupport extends CompositeChartSwingRendererSupport
{
  /**
   * Left without an initializer on purpose: createChartBuilder assigns it during superclass
   * construction, and an initializer here would run afterwards and reset it to null.
   */
  private ChartDynamicDataProvider dataProvider;

  public MixedXYChartSwingRendererSupport(AbstractSwingRenderer<WCompositeChart, WCompositeChartContext<WComponentContext, WCompositeChart>, JPanel, SwingRendererSupport> renderer)
  {
    super(renderer);
  }

  /**
   * Creates the provider on first call and returns that same instance afterwards, so the builder
   * and stop() work with one provider.
   */
  public ChartDynamicDataProvider getDataProvider()
  {
    if (dataProvider == null)
    {
      AbstractSwingWidgetEngine engine = getRenderer().getEngine();
      dataProvider = new ChartDynamicDataProvider(engine);
    }

    return dataProvider;
  }

  @Override
  protected ChartBuilder createChartBuilder()
  {
    AbstractSwingWidgetEngine engine = getRenderer().getEngine();
    // The builder gets the shared provider and the engine. This runs while the superclass is still
    // initializing its fields.
    return new MixedDynamicChartBuilder(getDataProvider(), engine);
  }

  @Override
  public void stop()
  {
    // Clears the provider after the base stop; calling it here creates a provider if none exists
    // yet.
    super.stop();
    getDataProvider().cleanup();
  }

}
