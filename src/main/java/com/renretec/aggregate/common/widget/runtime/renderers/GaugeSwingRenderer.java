/*
 * Swing renderer for a gauge widget that builds its panel through GaugeRendererHelper. It builds a
 * fresh panel when first created and again on every property change.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.chart.WGauge;
import com.renretec.aggregate.common.widget.chart.WGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import javax.swing.JPanel;

public class GaugeSwingRenderer extends DefaultSwingComponentRenderer<WGauge, WGaugeContext, JPanel, SwingRendererSupport> {

  public GaugeSwingRenderer(final WGaugeContext component, final AbstractSwingWidgetEngine engine) {

    super(component, engine);
  }

  @Override
  public JPanel createRender() {

    return GaugeRendererHelper.render(getComponent());

  }
  
  @Override
  public void componentPropertyChanged(final String prop) {

    // Any property change rebuilds the whole dial panel from the model instead of patching it. The
    // new panel is installed before the inherited property handling runs.
    setRender(GaugeRendererHelper.render(getComponent()));
    
    super.componentPropertyChanged(prop);
    
  }

}
