/*
 * Adds the category plot properties to the shared set after the parent's, then shows the domain
 * crosshair row key definition and sets the crosshair accessors.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.category.WCategoryItemRendererContext;

public class WMixedCategoryChartContext extends WAbstractMixedChartContext<WMixedCategoryChart>
{
  public WMixedCategoryChartContext(WMixedCategoryChart component, WidgetTemplate widget)
  {
    super(component, widget);
  }  
    
  @Override
  protected void addSharedProperties()
  {
    super.addSharedProperties();
    WCategoryItemRendererContext.addPlotProperties(this);
    // Forces this definition to be visible, whatever addPlotProperties set for it.
    getVariableDefinition("domainCrosshairRowKey").setHidden(false);
    setCrosshairAccessors();
  }
}
