/*
 * Builds a chart panel on the Swing event thread and swaps it into a host panel, showing a failure
 * label instead when no panel comes out. run itself only queues the work through
 * SwingUtilities.invokeLater, so it may be called from any thread while the build always happens
 * on the event dispatch thread. The builder receives the renderer's component context, the child
 * contexts and the first-render flag. The built panel and any caught exception are stored in
 * fields that the queued task writes and then reads in the same pass.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.ChartRendererHelper;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;

public class ChartRendererThread implements Runnable {

	private final List<WComponentContext> childContexts;
	private final JPanel panel;
	private final ChartBuilder chartBuilder;
	private final AbstractSwingRenderer renderer;

	/**
	 * Written and read only inside the queued task; a null value after the build selects the
	 * failure label.
	 */
	private ChartPanel chartPanel;
	private Exception exception;
	private final boolean firstRender;

	public ChartRendererThread(
			final boolean firstRender, final ChartBuilder chartBuilder, final AbstractSwingRenderer renderer, final JPanel panel,
			final List<WComponentContext> childContexts)
	{
		this.firstRender = firstRender;
		this.chartBuilder = chartBuilder;
		this.renderer = renderer;
		this.childContexts = childContexts;
		this.panel = panel;
	}

	public ChartRendererThread(final boolean firstRender, final ChartBuilder chartBuilder, final AbstractSwingRenderer renderer, final JPanel panel)
	{
		// Passes an immutable empty list, so the builder gets no child contexts.
		this(firstRender, chartBuilder, renderer, panel, Collections.<WComponentContext> emptyList());
	}

	@Override
	public void run() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					chartPanel = chartBuilder.buildChartPanel(renderer.getComponentContext(), childContexts, firstRender);
				} catch (final Exception ex) {
					exception = ex;
				}

				// A null panel, whether the builder threw or returned null, is replaced by a label
				// that also logs the stored exception.
				JComponent component = chartPanel;
				if (chartPanel == null) {
					component = ChartRendererHelper.createChartRenderingFailedLabelAndLog(renderer.getComponentContext(), exception);
				}
				WidgetComponentRendererUtilities.replaceMainComponent(panel, component);
			}
		});
	}

}
