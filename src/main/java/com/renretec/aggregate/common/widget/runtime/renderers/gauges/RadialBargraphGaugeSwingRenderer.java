/*
 * Renders a gauge widget as a RadialBargraph gauge and takes construction and the stop handling of
 * LCD blinking from RadialGaugeSwingRenderer.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.widget.gauge.WAbstractGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import eu.hansolo.steelseries.gauges.AbstractGauge;
import eu.hansolo.steelseries.gauges.RadialBargraph;

public class RadialBargraphGaugeSwingRenderer extends RadialGaugeSwingRenderer {
    
    public RadialBargraphGaugeSwingRenderer(WAbstractGaugeContext component, AbstractSwingWidgetEngine engine) {
        super(component, engine);
    }

    @Override
    public AbstractGauge createRender() {
        RadialBargraph gauge = new RadialBargraph();
        // Synchronization runs after construction and before the render is handed back, the same
        // order the sibling renderers use.
        onlyAfterCreateSynchronizeProperty(gauge);
        return gauge;
    }
    
}
