/*
 * Context for mixed category charts that adds category plot properties and wires the crosshair
 * accessors.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.category.WCategoryItemRendererContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

public class WMixedCategoryChartContext extends WAbstractMixedChartContext<WComponentContext, WMixedCategoryChart> {

    public WMixedCategoryChartContext(WMixedCategoryChart component, WidgetTemplate widget) {
        super(component, widget);
    }

    @Override
    protected void addSharedProperties() {
        super.addSharedProperties();
        WCategoryItemRendererContext.addPlotProperties(this);
        getVariableDefinition("domainCrosshairRowKey").setHidden(false);
        // Runs last because the accessors look up crosshair definitions added by the calls above.
        setCrosshairAccessors();
    }

}
