/*
 * Renders a gauge widget as a FixedLinear gauge. Construction and property handling come through
 * RadialGaugeSwingRenderer, and stop adds a step that switches off LCD blinking on the linear
 * gauge.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.widget.gauge.WAbstractGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import eu.hansolo.steelseries.gauges.AbstractGauge;
import eu.hansolo.steelseries.gauges.AbstractLinear;

public class LinearGaugeSwingRenderer extends RadialGaugeSwingRenderer {

    public LinearGaugeSwingRenderer(WAbstractGaugeContext component, AbstractSwingWidgetEngine engine) {
        super(component, engine);
    }

    @Override
    public AbstractGauge createRender() {
        FixedLinear gauge = new FixedLinear();
        onlyAfterCreateSynchronizeProperty(gauge);
        return gauge;
    }
    
    @Override
    public void stop() {
        super.stop();
        
        // The parent stop runs first, and its AbstractRadial check changes only radial renders.
        // The cast here is unchecked, so the render must be an AbstractLinear.
        AbstractLinear ren = (AbstractLinear) getRender();
        ren.setLcdBlinking(false);
    }
    
}
