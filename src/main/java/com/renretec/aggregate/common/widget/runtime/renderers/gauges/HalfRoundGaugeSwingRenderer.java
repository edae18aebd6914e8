/*
 * Renders a gauge component as a steelseries Radial2Top in place of the render its parent creates.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.widget.gauge.WAbstractGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import eu.hansolo.steelseries.gauges.AbstractGauge;
import eu.hansolo.steelseries.gauges.Radial2Top;

public class HalfRoundGaugeSwingRenderer extends RadialGaugeSwingRenderer
{
  public HalfRoundGaugeSwingRenderer(WAbstractGaugeContext component, AbstractSwingWidgetEngine engine)
  {
    super(component, engine);
  }
  
  @Override
  public AbstractGauge createRender()
  {
    // The properties are copied onto the new gauge before it is handed to the caller.
    Radial2Top gauge = new Radial2Top();
    onlyAfterCreateSynchronizeProperty(gauge);
    return gauge;
  }
}
