/*
 * A combined XY chart widget that keeps its parent's setup but builds a CombinedRangeXYPlot, so
 * its XY subplots share one range axis.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;

import org.jfree.chart.plot.CombinedRangeXYPlot;
import org.jfree.chart.plot.Plot;

public class WCombinedRangeXYChart extends WCombinedDomainXYChart
{
	public WCombinedRangeXYChart(final String name)
	{
		super(name, "combinedRangeXYChart", WCombinedRangeXYChartContext.class, Cres.get().getString("wCombinedRangeXYChart"), "gb_component_chart_combined_range_xy", "ls_widgets_charts_combined_range_xy");
	}

	@Override
	public WXYItemRendererChart createCompositeChart()
	{
		// Only the plot is replaced. The axis returned by defaultAxis() is passed to the
		// JFreeChart constructor as the common range axis.
		return new WCombinedXYChart()
		{
			@Override
			protected Plot createPlot()
			{
				return new CombinedRangeXYPlot(defaultAxis());
			}
		};
	}

}
