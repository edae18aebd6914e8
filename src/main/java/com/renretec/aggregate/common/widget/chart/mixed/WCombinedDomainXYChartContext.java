/*
 * Registers the plot-level property definitions that this combined XY chart edits on its domain
 * side: the axis-and-location properties, a fixed axis space and a pannable flag. Each definition
 * goes through WRendererChartContext.addAxesPD, which receives this context, the property name, a
 * localized label, a value format and a value class.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WRendererChartContext;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.chart.properties.ValueAxisAndLocationProperties;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererContext;

import org.jfree.chart.axis.AxisSpace;

public class WCombinedDomainXYChartContext extends WCombinedChartContext
{
	public WCombinedDomainXYChartContext(final WCompositeChart component, final WidgetTemplate widget)
	{
		super(component, widget);
	}

	@Override
	protected void addPlotProperties()
	{
		// Only the axis-and-location entry gets a help id. The pannable entry passes null as its
		// value class, while the other two pass a concrete type.
		WRendererChartContext.addAxesPD(this, "domainAxisProperties", Res.get().getString("chDomainAxesProperties"), WXYItemRendererContext.VFT_AXIS_AND_LOCATION_PROPERTIES, ValueAxisAndLocationProperties.class).setHelpId("ls_widgets_charts_value_axis");
		WRendererChartContext.addAxesPD(this, "fixedDomainAxisSpace", Res.get().getString("chFixedDomainAxisSpace"), ChartConverters.VFT_AXIS_SPACE, AxisSpace.class);
		WRendererChartContext.addAxesPD(this, "domainPannable", Res.get().getString("chDomainPannable"), WXYItemRendererContext.VFT_DOMAIN_PANNABLE, null);
	}

}
