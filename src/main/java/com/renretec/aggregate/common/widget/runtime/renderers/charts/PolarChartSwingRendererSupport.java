/*
 * Renders polar charts. It swaps in a PolarChartBuilder subclass that adds the base support's
 * popup menu items on the first build, and the start, rebuild and redraw handling is inherited
 * unchanged.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.BaseChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.PolarChartBuilder;

import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;

public class PolarChartSwingRendererSupport extends BaseChartSwingRendererSupport
{

  public PolarChartSwingRendererSupport(AbstractSwingRenderer<WBaseChart, WBaseChartContext<WComponentContext, WBaseChart>, JPanel, SwingRendererSupport> renderer)
  {
    super(renderer);
  }

  @Override
  protected BaseChartBuilder createChartBuilder()
  {
    // Passes false as useDefaultChartBindings to the polar builder.
    return new PolarChartSwingBuilder(false);
  }
  
  /**
   * Extends PolarChartBuilder rather than BaseChartSwingBuilder, so it repeats the menu hook of
   * the base builder.
   */
  private class PolarChartSwingBuilder extends PolarChartBuilder
  {
    
    public PolarChartSwingBuilder(boolean useDefaultChartBindings)
    {
      super(useDefaultChartBindings);
    }

    @Override
    public ChartPanel buildChartPanel(WComponentContext chartContext, List<WComponentContext> childContexts, boolean firstRender) throws Exception
    {
      ChartPanel chartPanel = super.buildChartPanel(chartContext, childContexts, firstRender);
      
      // As in the base builder, only the first build adds the menu items; rebuilds pass false.
      if (firstRender)
        addContextMenuItems(chartContext, chartPanel);
      
      return chartPanel;
    }    
    
  }
  
}
