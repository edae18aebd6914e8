/*
 * Swaps the gauge context's frame variable for arcFrame, a clone of it that uses the arc frame
 * format.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;

public class WArcGaugeContext extends WGaugeContext {

    public WArcGaugeContext(WGauge component, WidgetTemplate widget) {
        super(component, widget);
    }

    @Override
    protected void createVariableDefinitions() {
        super.createVariableDefinitions();
        
        // Change the frame format
        
        VariableDefinition vdFrame = getVariableDefinition("frame").clone();
        // The clone is taken while frame is still registered; its new name matches
        // WArcGauge.V_ARC_FRAME, the property that getArcFrame and setArcFrame serve.
        vdFrame.setFormat(ChartConverters.VFT_ARC_FRAME);
        vdFrame.setName(WArcGauge.V_ARC_FRAME);
        
        removeVariableDefinition("frame");
        addVariableDefinition(vdFrame);
    }
}
