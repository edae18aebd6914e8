/*
 * Context for the combined-domain category chart. It fills the addPlotProperties hook called by
 * WCombinedChartContext.addSharedProperties. The hook adds a category domain-axis property and a
 * fixed domain-axis space property.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WRendererChartContext;
import com.renretec.aggregate.common.widget.chart.category.WCategoryItemRendererContext;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.chart.properties.CategoryAxisAndLocationProperties;

import org.jfree.chart.axis.AxisSpace;

public class WCombinedDomainCategoryChartContext extends WCombinedChartContext
{

  public WCombinedDomainCategoryChartContext(WCompositeChart component, WidgetTemplate widget)
  {
    super(component, widget);
  }

  @Override
  protected void addPlotProperties()
  {
    // The name must stay "domainAxisProperties", because WCombinedChartContext looks this name up
    // to limit it to one record and relabel it.
    WRendererChartContext.addAxesPD(this, "domainAxisProperties", Res.get().getString(
            "chDomainAxesProperties"), WCategoryItemRendererContext.VFT_DOMAIN_AXIS_PROPERTIES,
            CategoryAxisAndLocationProperties.class).setHelpId("ls_widgets_charts_category_axis");
    // Converted through ChartConverters.VFT_AXIS_SPACE to and from a JFreeChart AxisSpace.
    WRendererChartContext.addAxesPD(this, "fixedDomainAxisSpace", Res.get().getString(
            "chFixedDomainAxisSpace"), ChartConverters.VFT_AXIS_SPACE, AxisSpace.class);
  }
}
