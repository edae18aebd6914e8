/*
 * Supplies a linear bargraph gauge as the Swing render of a gauge widget and keeps every other
 * behaviour of LinearGaugeSwingRenderer, including its stop step that turns LCD blinking off.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.widget.gauge.WAbstractGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import eu.hansolo.steelseries.gauges.AbstractGauge;
import eu.hansolo.steelseries.gauges.LinearBargraph;

public class LinearBargraphGaugeSwingRenderer extends LinearGaugeSwingRenderer {
    
    public LinearBargraphGaugeSwingRenderer(WAbstractGaugeContext component, AbstractSwingWidgetEngine engine) {
        super(component, engine);
    }

    @Override
    public AbstractGauge createRender() {
        // The gauge made here must be an AbstractLinear, because the inherited stop casts the
        // render to that type without checking.
        LinearBargraph gauge = new LinearBargraph();
        onlyAfterCreateSynchronizeProperty(gauge);
        return gauge;
    }
    
}
