/*
 * Renders a meter widget as a panel built entirely by MeterRendererHelper from the component's
 * current state. A change to any property other than width or height replaces the whole panel with
 * a fresh one, while size changes keep the panel and go only to the default handling.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.chart.WMeter;
import com.renretec.aggregate.common.widget.chart.WMeterContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import javax.swing.JPanel;

public class MeterSwingRenderer extends DefaultSwingComponentRenderer<WMeter, WMeterContext, JPanel, SwingRendererSupport>
{

    public MeterSwingRenderer(WMeterContext component, AbstractSwingWidgetEngine engine)
    {
        super(component, engine);
    }

    @Override
    public JPanel createRender()
    {
        return MeterRendererHelper.render(getComponent());
    }

    @Override
    public void componentPropertyChanged(String prop)
    {
        if (!"width".equals(prop) && !"height".equals(prop))
        {
            setRender(MeterRendererHelper.render(getComponent()));
        }
        super.componentPropertyChanged(prop);
    }
}
