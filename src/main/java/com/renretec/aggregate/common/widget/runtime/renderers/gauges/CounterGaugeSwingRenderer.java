/*
 * Renders a gauge component as a steelseries RadialCounter in place of the render its parent
 * creates.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.widget.gauge.WAbstractGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import eu.hansolo.steelseries.gauges.AbstractGauge;
import eu.hansolo.steelseries.gauges.RadialCounter;

public class CounterGaugeSwingRenderer extends RadialGaugeSwingRenderer
{
  public CounterGaugeSwingRenderer(WAbstractGaugeContext component, AbstractSwingWidgetEngine engine)
  {
    super(component, engine);
  }
  
  @Override
  public AbstractGauge createRender()
  {
    // The properties are copied onto the new gauge before it is returned, so it is first shown
    // already set up.
    RadialCounter gauge = new RadialCounter();
    onlyAfterCreateSynchronizeProperty(gauge);
    return gauge;
  }
}
