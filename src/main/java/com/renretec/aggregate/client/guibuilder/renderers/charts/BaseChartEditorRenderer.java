/*
 * Builds the designer view of a chart widget. createRender wraps a chart panel from a lazily
 * created chart builder in a BorderLayout panel. Later property changes do one of three things:
 * rebuild that panel inside the existing render, set the live chart's background and rebuild, or
 * reconfigure the plot's axes and notify its listeners. An exception during building is caught and
 * a failure label takes the chart's place. Subclasses choose the chart type only by overriding
 * createChartBuilder.
 */
package com.renretec.aggregate.client.guibuilder.renderers.charts;

import com.renretec.aggregate.client.guibuilder.GUIBuilder;
import com.renretec.aggregate.client.guibuilder.renderers.AbstractEditorRenderer;
import com.renretec.aggregate.client.guibuilder.renderers.DesignerModeComponentRenderer;
import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.util.WidgetComponentRendererUtilities;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.BaseChartSwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.ChartRendererHelper;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.BaseChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartBuilder;

import java.awt.BorderLayout;
import java.util.Collections;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.event.PlotChangeEvent;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;

public class BaseChartEditorRenderer
        extends AbstractEditorRenderer<WBaseChart, WBaseChartContext<WComponentContext, WBaseChart>, DesignerModeComponentRenderer, JPanel>
{
  private BaseChartBuilder chartBuilder;

  public BaseChartEditorRenderer(GUIBuilder guiBuilder, WBaseChartContext<WComponentContext, WBaseChart> compContext)
  {
    super(guiBuilder, compContext);
  }

  /**
   * The builder is created on the first call and then reused for every later build of this
   * renderer's chart.
   */
  private BaseChartBuilder getChartBuilder()
  {
    if (chartBuilder == null)
    {
      chartBuilder = createChartBuilder();
    }

    return chartBuilder;
  }

  protected BaseChartBuilder createChartBuilder()
  {
    return new BaseChartBuilder(false);
  }

  @Override
  public JPanel createRender()
  {
    ChartPanel chartPanel = null;
    Exception exception = null;

    try
    {
      chartPanel = renderChart();
    }
    catch (Exception ex)
    {
      exception = ex;
    }

    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());

    // If renderChart threw, chartPanel stays null and the label is built from the caught
    // exception; if it returned null without throwing, the exception passed is null.
    panel.add(chartPanel != null ? chartPanel : ChartRendererHelper.createChartRenderingFailedLabelAndLog(exception),
              BorderLayout.CENTER);

    return panel;
  }

  @Override
  public void componentPropertyChanged(String property)
  {
    // Properties the support class flags get a full rebuild; other properties only adjust the
    // chart already on screen, so the panel is not replaced.
    if (BaseChartSwingRendererSupport.isPropertyChangeForceToRepaint(property, getComponentContext()))
    {
      repaintChart();
    }
    else
    {
      if ("background".equals(property))
      {
        // The new paint is set on the existing chart object before the rebuild.
        getComponent().getChart().setBackgroundPaint(getComponent().getBackgroundPaint());
        repaintChart();
      }
      else
      {
        // XY and category plots re-derive their domain and range axes from the changed settings;
        // other plot types only receive the change event below.
        Plot plot = getComponent().getPlot();
        if (plot instanceof XYPlot)
        {
          XYPlot xyPlot = (XYPlot)plot;
          xyPlot.configureDomainAxes();
          xyPlot.configureRangeAxes();
        }
        else if (plot instanceof CategoryPlot)
        {
          CategoryPlot categoryPlot = (CategoryPlot)plot;
          categoryPlot.configureDomainAxes();
          categoryPlot.configureRangeAxes();
        }
        // Firing a PlotChangeEvent makes the plot's listeners redraw with the updated settings
        // without building a new panel.
        plot.notifyListeners(new PlotChangeEvent(plot));
      }

    }

    // Legend handling and the superclass run for every property, after whichever branch above was
    // taken.
    ChartBuilder.handleLegendProperties(property, getComponent().getChart());
    super.componentPropertyChanged(property);
  }
  
  private void repaintChart()
  {
    ChartPanel chartPanel = null;
    Exception exception = null;

    try
    {
      chartPanel = renderChart();
    }
    catch (Exception ex)
    {
      exception = ex;
    }

    // The new panel or label replaces the main component inside the render this renderer already
    // holds, so the outer panel stays the same object.
    WidgetComponentRendererUtilities.replaceMainComponent(getRender(), chartPanel != null ? chartPanel : ChartRendererHelper.createChartRenderingFailedLabelAndLog(exception));
  }

  protected ChartPanel renderChart() throws Exception
  {
    // The chart is built from this widget's own context, with an empty list of child contexts.
    return getChartBuilder().buildChartPanel(getComponentContext(), Collections.emptyList());
  }
}
