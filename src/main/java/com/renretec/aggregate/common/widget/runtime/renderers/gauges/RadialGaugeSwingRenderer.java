/*
 * Builds a Radial gauge as the Swing render of a gauge widget. The other gauge shapes extend this
 * class and change only the gauge made in createRender. Each createRender passes its new gauge
 * through onlyAfterCreateSynchronizeProperty before returning it.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.widget.gauge.WAbstractGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import eu.hansolo.steelseries.gauges.AbstractGauge;
import eu.hansolo.steelseries.gauges.AbstractRadial;
import eu.hansolo.steelseries.gauges.Radial;

public class RadialGaugeSwingRenderer extends AbstractGaugeSwingRenderer {
    
    public RadialGaugeSwingRenderer(WAbstractGaugeContext component, AbstractSwingWidgetEngine engine) {
        super(component, engine);
    }

    @Override
    public AbstractGauge createRender() {
        Radial gauge = new Radial();
        onlyAfterCreateSynchronizeProperty(gauge);
        return gauge;
    }
    
    @Override
    public void stop() {
        super.stop();
        
        AbstractGauge ren = getRender();
        // With the instanceof test, a subclass whose render is not an AbstractRadial can reuse
        // this stop without a cast failure. For such a render, only the parent stop does anything
        // here.
        if (ren instanceof AbstractRadial) {
            ((AbstractRadial) ren).setLcdBlinking(false);
        }
        
    }
}
