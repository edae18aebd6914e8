/*
 * Builds a combined chart in which each child chart contributes one subplot of a shared composite
 * plot. buildPlot clears the existing subplots, orders the children, and for each child prototypes
 * its plot through the composite adapter, gives it the child's dataset and adds it with the
 * child's weight. After the inherited panel building, the type of combined plot decides which axis
 * of each subplot has its auto-range toggled off and on again. That toggle makes the axis
 * recompute its bounds from the data now in the subplot.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.WRendererChart;
import com.renretec.aggregate.common.widget.chart.WRendererChartContext;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChart;
import com.renretec.aggregate.common.widget.chart.util.PlotAdapterAbstract;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.CombinedRangeXYPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;

public class CombinedChartBuilder extends CompositeChartBuilder {

	public CombinedChartBuilder() {
	}

	public CombinedChartBuilder(boolean useDefaultChartBindings) {
		super(useDefaultChartBindings);
	}

	@Override
	public ChartPanel buildChartPanel(final WComponentContext chartContext, final List<WComponentContext> childContexts, boolean firstRender) throws Exception {
		final ChartPanel chartPanel = super.buildChartPanel(chartContext, childContexts, firstRender);

		// Runs after the panel is built, so the subplots already hold their datasets when the
		// ranges are recomputed.
		resetWrongAutoRangeInSubplots(chartPanel);

		return chartPanel;
	}

	/**
	 * Only three combined plot types are handled and any other plot is left unchanged; in each
	 * case the toggled axis is the one each subplot keeps for itself.
	 */
	private void resetWrongAutoRangeInSubplots(final ChartPanel chartPanel) {
		final Plot plot = chartPanel.getChart().getPlot();

		if (plot instanceof CombinedRangeXYPlot) {
			// Special case: we have to manually reassign domain axis's range, otherwise it will have wrong "auto range" settings.
			final CombinedRangeXYPlot combinedRangeXYPlot = (CombinedRangeXYPlot) plot;

			// Iterates over a copy of the subplot list.
			final List<XYPlot> subplots = new ArrayList<XYPlot>(combinedRangeXYPlot.getSubplots());
			for (XYPlot subplot : subplots) {
				// Axes with a fixed range are skipped; turning auto-range off and back on makes an
				// auto-ranged axis recalculate its bounds.
				if (subplot.getDomainAxis().isAutoRange()) {
					subplot.getDomainAxis().setAutoRange(false);
					subplot.getDomainAxis().setAutoRange(true);
				}
			}

		} else if (plot instanceof CombinedDomainXYPlot) {
			// Special case: we have to manually reassign range axis's range, otherwise it will have wrong "auto range" settings.
			final CombinedDomainXYPlot combinedRangeXYPlot = (CombinedDomainXYPlot) plot;

			// With a shared domain each subplot keeps its own range axis, so that axis is the one
			// recomputed.
			final List<XYPlot> subplots = new ArrayList<XYPlot>(combinedRangeXYPlot.getSubplots());
			for (XYPlot subplot : subplots) {
				if (subplot.getRangeAxis().isAutoRange()) {
					subplot.getRangeAxis().setAutoRange(false);
					subplot.getRangeAxis().setAutoRange(true);
				}
			}

		} else if (plot instanceof CombinedDomainCategoryPlot) {
			// Special case: we have to manually reassign range axis's range, otherwise it will have wrong "auto range" settings.
			final CombinedDomainCategoryPlot combinedRangeXYPlot = (CombinedDomainCategoryPlot) plot;

			// Category subplots sharing one category domain get the same treatment on their range
			// axes.
			final List<CategoryPlot> subplots = new ArrayList<CategoryPlot>(combinedRangeXYPlot.getSubplots());
			for (CategoryPlot subplot : subplots) {
				if (subplot.getRangeAxis().isAutoRange()) {
					subplot.getRangeAxis().setAutoRange(false);
					subplot.getRangeAxis().setAutoRange(true);
				}
			}

		}
	}

	@Override
	public void buildPlot(WCompositeChart parentChart, List<WComponentContext> childComponentContexts) throws Exception {
		// Chart-wide plot.
		PlotAdapterAbstract compositePlotAdapter = parentChart.getCompositePlotAdapter();
		// Clearing first means a rebuild replaces the subplots of an earlier build instead of
		// appending to them.
		compositePlotAdapter.clearSubplots();

		// Sorts the caller's list in place, and subplots are added in that sorted order.
		sortContexts(childComponentContexts);

		for (WComponentContext c : childComponentContexts) {
			// Per-widget Chart
			WRendererChartContext childChartContext = (WRendererChartContext) c;
			WRendererChart childChartComponent = (WRendererChart) childChartContext.getComponent();

			Plot childPlot = childChartComponent.getPlot();
			// The adapter for the child plot places the child's prepared dataset at index 0.
			PlotAdapterAbstract childPlotAdapter = compositePlotAdapter.prototype(childPlot);
			childPlotAdapter.setDataset(0, prepareDataset((WBaseChartContext) childChartContext));

			// Set weight and add the child to the common chart.
			compositePlotAdapter.add(childPlot, childChartComponent.getWeight());
		}

	}

}
