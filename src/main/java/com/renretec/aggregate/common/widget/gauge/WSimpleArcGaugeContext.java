/*
 * Supplies the arc gauge's variables by reusing the base gauge definitions but swapping the frame
 * variable for one named arcFrame with the arc-frame format, matching the property WSimpleArcGauge
 * fires.
 */
package com.renretec.aggregate.common.widget.gauge;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;

public class WSimpleArcGaugeContext extends WSimpleGaugeContext
{

  public WSimpleArcGaugeContext(WSimpleGauge component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    
    // The clone keeps the base definition's other settings and must be taken before V_FRAME is
    // removed below.
    VariableDefinition vdFrame = getVariableDefinition(V_FRAME).clone();
    vdFrame.setFormat(ChartConverters.VFT_ARC_FRAME);
    vdFrame.setName(WSimpleArcGauge.V_ARC_FRAME);
    removeVariableDefinition(V_FRAME);
    addVariableDefinition(vdFrame);
  }


}
