/*
 * Adds nothing to RadialGaugeSwingRenderer: an arc gauge is rendered exactly as that class renders
 * it, and the constructor only passes its arguments on.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.widget.gauge.WAbstractGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

public class ArcGaugeSwingRenderer extends RadialGaugeSwingRenderer
{
  public ArcGaugeSwingRenderer(WAbstractGaugeContext component, AbstractSwingWidgetEngine engine)
  {
    super(component, engine);
  }
}
