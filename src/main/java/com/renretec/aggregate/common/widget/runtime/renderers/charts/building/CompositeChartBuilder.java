/*
 * Base for builders that assemble one composite JFreeChart from several child chart contexts.
 * buildChartPanel casts the context's component to WCompositeChart and, while holding that chart's
 * monitor, runs buildChart, sets the background and wraps the chart in a panel. buildChart
 * silences plot notifications around the subclass's buildPlot and the subtitle setup, then turns
 * them back on. createChartPanel copies the composite component's domain and range zoom settings
 * onto the panel.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChart;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

public abstract class CompositeChartBuilder extends ChartBuilder {

	protected CompositeChartBuilder() {
	}

	public CompositeChartBuilder(boolean useDefaultChartBindings) {
		super(useDefaultChartBindings);
	}

	protected static void sortContexts(List<WComponentContext> childComponentContexts) {
		// greaterThan is asked in both directions, e.g. A greater than B gives 1; when neither is
		// greater the result is 0 and the stable sort keeps their original order.
		Comparator<WComponentContext> comparator = new Comparator<WComponentContext>() {
			@Override
			public int compare(WComponentContext o1, WComponentContext o2) {
				// Returns 1 when the first is greater, -1 when the second is greater, else 0.
				if (o1.getComponent().greaterThan(o2.getComponent())) {
					return 1;
				}
				return o2.getComponent().greaterThan(o1.getComponent()) ? -1 : 0;
			}
		};
		Collections.sort(childComponentContexts, comparator);
	}

	/**
	 * Subclasses fill the composite plot from the child contexts; buildChart calls this with plot
	 * notifications switched off.
	 */
	public abstract void buildPlot(WCompositeChart parentChart, List<WComponentContext> list) throws Exception;

	@Override
	public ChartPanel buildChartPanel(final WComponentContext chartContext, final List<WComponentContext> childContexts, boolean firstRender)
			throws Exception {
		WCompositeChart mixedChart = (WCompositeChart) chartContext.getComponent();

		JFreeChart chart = mixedChart.getCompositeChart();
		// Another build of the same chart object waits here, so rebuilding, background and panel
		// creation finish as one step per chart.
		synchronized (chart) {
			buildChart(mixedChart, childContexts);
			chart.setBackgroundPaint(mixedChart.getBackground());
			return createChartPanel(chart, chartContext);
		}
	}

	public void buildChart(WCompositeChart parentChart, List<WComponentContext> childComponentContexts) throws Exception {
		// Switching notifications off keeps the plot from firing change events while it is
		// rebuilt; setting them on afterwards fires one change event.
		parentChart.getCompositePlot().setNotify(false);
		buildPlot(parentChart, childComponentContexts);
		setupAndSortSubtitles(parentChart.getCompositeChart());
		parentChart.getCompositePlot().setNotify(true);
	}

	@Override
	public ChartPanel createChartPanel(final JFreeChart chart, final WComponentContext chartContext) {
		// The context must be a WCompositeChartContext; the type arguments of this cast are not
		// checked at runtime.
		WCompositeChartContext<WComponentContext, WCompositeChart> ccc = (WCompositeChartContext<WComponentContext, WCompositeChart>) chartContext;

		ChartPanel chartPanel = super.createChartPanel(chart, chartContext);
		chartPanel.setDomainZoomable(ccc.getComponent().getCompositeChartComponent().getDomainZoomable());
		chartPanel.setRangeZoomable(ccc.getComponent().getCompositeChartComponent().getRangeZoomable());

		return chartPanel;
	}

}
