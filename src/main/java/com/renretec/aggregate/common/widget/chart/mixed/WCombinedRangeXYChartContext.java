/*
 * Registers the range-side plot properties of this combined XY chart: the axis-and-location
 * properties, a fixed axis space and a pannable flag. It uses the XY renderer context's value
 * formats and WRendererChartContext.addAxesPD.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WRendererChartContext;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.chart.properties.ValueAxisAndLocationProperties;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererContext;

import org.jfree.chart.axis.AxisSpace;

public class WCombinedRangeXYChartContext extends WCombinedChartContext
{
	public WCombinedRangeXYChartContext(final WCompositeChart component, final WidgetTemplate widget)
	{
		super(component, widget);		
	}

	
	@Override
	protected void addPlotProperties()
	{
		// Only the axis-and-location entry gets a help id. The pannable entry passes null as its
		// value class, while the other two pass AxisSpace and ValueAxisAndLocationProperties.
		WRendererChartContext.addAxesPD(this, "rangeAxisProperties", Res.get().getString("chRangeAxesProperties"), WXYItemRendererContext.VFT_AXIS_AND_LOCATION_PROPERTIES, ValueAxisAndLocationProperties.class).setHelpId("ls_widgets_charts_value_axis");
		WRendererChartContext.addAxesPD(this, "fixedRangeAxisSpace", Res.get().getString("chFixedRangeAxisSpace"), ChartConverters.VFT_AXIS_SPACE, AxisSpace.class);
		WRendererChartContext.addAxesPD(this, "rangePannable", Res.get().getString("chRangePannable"), WXYItemRendererContext.VFT_RANGE_PANNABLE, null);
	}
}
