/*
 * Supplies the Swing renderer for chart components. It passes the chart context and the engine to
 * the default component renderer. Its initial render is a panel that holds only a loading label,
 * made by ChartRendererHelper.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.common.widget.component.WAbstractComponent;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import javax.swing.JPanel;

public class BaseChartSwingRenderer extends DefaultSwingComponentRenderer<WAbstractComponent, WAbstractContext<WComponentContext, WAbstractComponent>, JPanel, SwingRendererSupport>
{
  
  public BaseChartSwingRenderer(WAbstractContext chart, AbstractSwingWidgetEngine engine)
  {
    super(chart, engine);
  }
  
  @Override
  public JPanel createRender()
  {
    // The panel uses BorderLayout with the loading label in its center, so the component shows
    // text before any chart has been built for it.
    return ChartRendererHelper.createChartRender();
  }
  
}
