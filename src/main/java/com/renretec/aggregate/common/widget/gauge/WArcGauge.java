/*
 * Arc gauge with every radial gauge property, registered under key arcGauge2 with WArcGaugeContext
 * and a 200 by 200 starting size.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.Cres;

/**
 * Arc gauge: a radial gauge with all its settings, listed under its own name.
 */
public class WArcGauge extends WRadialGauge
{
  public WArcGauge(String name)
  {
    super(name, "arcGauge2", WArcGaugeContext.class, Cres.get().getString("wArcGauge"), "gb_component_arcgauge", "ls_widgets_arc_gauge");
    setWidth(200);
    setHeight(200);
  }
}
