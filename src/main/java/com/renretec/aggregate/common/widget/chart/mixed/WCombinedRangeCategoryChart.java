/*
 * A combined category chart widget that keeps its parent's setup but swaps the plot for
 * JFreeChart's CombinedRangeCategoryPlot, whose subplots share one range axis.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.chart.category.WCategoryItemRendererChart;

import org.jfree.chart.plot.CombinedRangeCategoryPlot;
import org.jfree.chart.plot.Plot;

public class WCombinedRangeCategoryChart extends WCombinedDomainCategoryChart
{
	public WCombinedRangeCategoryChart(final String name)
	{
		super(name, "combinedRangeCategoryChart", WCombinedRangeCategoryChartContext.class, Cres.get().getString("wCombinedRangeCategoryChart"), "gb_component_chart_combined_range_category", "ls_widgets_charts_combined_range_category");
	}

	@Override
	public WCategoryItemRendererChart createCompositeChart()
	{
		// The anonymous subclass changes only the plot type. The axis returned by defaultAxis()
		// becomes the range axis that all subplots share.
		return new WCombinedCategoryChart()
		{
			@Override
			protected Plot createPlot()
			{
				return new CombinedRangeCategoryPlot(defaultAxis());
			}
		};
	}

}
