/*
 * Renders a gauge widget as a Radial1Square gauge, with the construction, synchronization and stop
 * behaviour of RadialGaugeSwingRenderer.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.widget.gauge.WAbstractGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import eu.hansolo.steelseries.gauges.AbstractGauge;
import eu.hansolo.steelseries.gauges.Radial1Square;

public class QuarterRoundGaugeSwingRenderer extends RadialGaugeSwingRenderer {
    
    public QuarterRoundGaugeSwingRenderer(WAbstractGaugeContext component, AbstractSwingWidgetEngine engine) {
        super(component, engine);
    }

    @Override
    public AbstractGauge createRender() {
        Radial1Square gauge = new Radial1Square();
        // The new gauge goes through onlyAfterCreateSynchronizeProperty before it is returned, so
        // that step has already run when a caller first gets the gauge.
        onlyAfterCreateSynchronizeProperty(gauge);
        return gauge;
    }
    
}
