/*
 * Renders a simple gauge widget as a JPanel built by GaugeRendererHelper. The panel is rebuilt
 * whenever a changed property is one of the gauge's variables, and every change is then passed on
 * to the parent handler.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.gauge.WSimpleGauge;
import com.renretec.aggregate.common.widget.gauge.WSimpleGaugeContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.DefaultSwingComponentRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;

import javax.swing.JPanel;

public class SimpleGaugeSwingRenderer extends DefaultSwingComponentRenderer<WSimpleGauge, WSimpleGaugeContext, JPanel, SwingRendererSupport> {

    public SimpleGaugeSwingRenderer(WSimpleGaugeContext component, AbstractSwingWidgetEngine engine) {
        super((WAbstractContext) component, engine);
    }

    @Override
    public JPanel createRender() {
        return GaugeRendererHelper.createSimpleGaugeRender(getComponent());
    }
        
    @Override
    public void componentPropertyChanged(String prop) {
        // A property that does not appear in gaugeVariablesString() keeps the current panel and
        // only reaches the parent handler.
        boolean propertyBelongsToGaugeContext = getComponentContext().gaugeVariablesString().contains(prop);
        if (propertyBelongsToGaugeContext) {
            // The rebuilt panel is set before super.componentPropertyChanged runs, so it is
            // already in place when the parent handles the same property.
            setRender(GaugeRendererHelper.createSimpleGaugeRender(getComponent()));
        }
        
        super.componentPropertyChanged(prop);
    }
    
}
