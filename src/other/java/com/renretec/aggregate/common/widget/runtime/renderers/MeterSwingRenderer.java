/*
 * Shows a meter widget through MeterRendererHelper. A fresh chart panel is built on creation and
 * again on every property change, whichever property changed, so any change redraws the whole
 * meter.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.chart.WMeter;
import com.renretec.aggregate.common.widget.chart.WMeterContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import javax.swing.JPanel;

public class MeterSwingRenderer extends DefaultSwingComponentRenderer<WMeter, WMeterContext, JPanel, SwingRendererSupport> {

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
      setRender(MeterRendererHelper.render(getComponent()));
      super.componentPropertyChanged(prop);
   }
}
