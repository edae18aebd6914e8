/*
 * Registers the plot-level property definitions that this combined category chart edits on its
 * range side: the axis-and-location properties, a fixed axis space and a pannable flag. It uses
 * the category renderer context's value formats, so these entries are edited the same way as on a
 * single category chart.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WRendererChartContext;
import com.renretec.aggregate.common.widget.chart.category.WCategoryItemRendererContext;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.chart.properties.ValueAxisAndLocationProperties;

import org.jfree.chart.axis.AxisSpace;

public class WCombinedRangeCategoryChartContext extends WCombinedChartContext
{
	public WCombinedRangeCategoryChartContext(final WCompositeChart component, final WidgetTemplate widget)
	{
		super(component, widget);
	}

	@Override
	protected void addPlotProperties()
	{
		// Only the axis-and-location entry gets a help id. The pannable entry passes null as its
		// value class, while the other two pass concrete types.
		WRendererChartContext.addAxesPD(this, "rangeAxisProperties", Res.get().getString("chRangeAxesProperties"), WCategoryItemRendererContext.VFT_AXIS_AND_LOCATION_PROPERTIES, ValueAxisAndLocationProperties.class).setHelpId("ls_widgets_charts_value_axis");
		WRendererChartContext.addAxesPD(this, "fixedRangeAxisSpace", Res.get().getString("chFixedRangeAxisSpace"), ChartConverters.VFT_AXIS_SPACE, AxisSpace.class);
		WRendererChartContext.addAxesPD(this, "rangePannable", Res.get().getString("chRangePannable"), WCategoryItemRendererContext.VFT_RANGE_PANNABLE, null);
	}

}
