/*
 * Builds a chart panel on a background thread, then swaps the result into the host panel on the
 * Swing event thread. run calls the builder with the renderer's component context and the child
 * contexts. Any exception is kept in a field instead of propagating. The event-thread task then
 * reads chartPanel and exception. If no chart panel was produced, it logs an error and shows a
 * failure label built from the stored exception in its place.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.BaseChartSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.ChartRendererHelper;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartPanel;

public class ChartRendererThread extends Thread {

  private final List<WComponentContext> childContexts;

  private final JPanel panel;

  private final ChartBuilder chartBuilder;

  private final AbstractSwingRenderer renderer;

  private ChartPanel chartPanel;

  private Exception exception;

  public ChartRendererThread(ChartBuilder chartBuilder, AbstractSwingRenderer renderer, JPanel panel, List<WComponentContext> childContexts) {
    this.chartBuilder = chartBuilder;
    this.renderer = renderer;
    
    this.childContexts = childContexts;
    this.panel = panel;
  }
  
  public ChartRendererThread(ChartBuilder chartBuilder, AbstractSwingRenderer renderer, JPanel panel) {
    // A chart without children passes an immutable empty list as its child contexts.
    this(chartBuilder, renderer, panel, Collections.<WComponentContext>emptyList());
  }
  

  @Override
  public void run() {

    try {
      chartPanel = chartBuilder.buildChartPanel(renderer.getComponentContext(), childContexts);
    }
    catch (Exception ex) {
      // The exception is held so the event-thread task can report it; chartPanel stays null in
      // this case.
      exception = ex;
    }

    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        JComponent component = chartPanel;
        // A null panel means either the builder threw or it returned null; in the second case
        // exception is null when passed to the failure-label helper.
        if (component == null) {
          Logger.getLogger("ag.widgets").error("Failed to render chart: " + renderer.getComponent().getName());
          component = ChartRendererHelper.createChartRenderingFailedLabelAndLog(exception);
        }
        // The replacement happens through invokeLater because Swing components must be changed on
        // the event dispatch thread.
        BaseChartSwingRenderer.replaceMainComponent(panel, component);
      }
    });
  }
}
