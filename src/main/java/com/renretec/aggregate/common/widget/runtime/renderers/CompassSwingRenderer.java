/*
 * Builds a JFreeChart compass panel from the component's datasets, needles and template plot. When
 * properties change, it keeps that one panel in place and swaps a newly built chart into it.
 * createRender remembers the panel it returns so componentPropertyChanged can reach it. The static
 * render method works on any compass by itself.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.chart.CompassNeedle;
import com.renretec.aggregate.common.widget.chart.WCompass;
import com.renretec.aggregate.common.widget.chart.WCompassContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;

import java.awt.Color;
import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CompassPlot;
import org.jfree.data.general.DefaultValueDataset;

/**
 * Renders a compass as a compass chart: one needle for each dataset, drawn as the needle of the
 * same index says (the first needle for datasets without one of their own).
 */
public class CompassSwingRenderer extends DefaultSwingComponentRenderer<WCompass, WCompassContext, JPanel, SwingRendererSupport>
{
  private ChartPanel chartPanel;
  
  public CompassSwingRenderer(WCompassContext component, AbstractSwingWidgetEngine engine)
  {
    super(component, engine);
  }
  
  @Override
  public JPanel createRender()
  {
    // Remembered so later property changes can put a new chart into this same panel instead of
    // replacing the component.
    chartPanel = (ChartPanel) render(getComponent());
    return chartPanel;
  }
  
  @Override
  public void componentPropertyChanged(String prop)
  {
    // Size changes are applied to the panel; anything else builds the chart again
    if (!"width".equals(prop) && !"height".equals(prop) && chartPanel != null)
    {
      // A whole new panel is built only to take its chart, so the existing panel keeps its place
      // in the container. Before the first createRender, chartPanel is null and this step is
      // skipped.
      chartPanel.setChart(((ChartPanel) render(getComponent())).getChart());
    }
    super.componentPropertyChanged(prop);
  }
  
  /**
   * A transparent chart panel with a compass plot set up as the component's plot. The datasets
   * are shared with the component, so values written to them show at once.
   */
  public static JPanel render(WCompass compass)
  {
    List<DefaultValueDataset> datasets = compass.getDatasets();
    List<CompassNeedle> needles = compass.getNeedles();
    CompassPlot model = compass.getPlot();
    
    // With no datasets the plot starts empty. Otherwise the first dataset goes to the constructor
    // and the rest are added in order, so dataset i becomes series i.
    CompassPlot plot = datasets.isEmpty() ? new CompassPlot() : new CompassPlot(datasets.get(0));
    for (int i = 1; i < datasets.size(); i++)
    {
      plot.addDataset(datasets.get(i));
    }
    
    // Only these rose, border and revolution settings are copied from the component's plot;
    // without one, JFreeChart's defaults remain.
    if (model != null)
    {
      plot.setRosePaint(model.getRosePaint());
      plot.setRoseCenterPaint(model.getRoseCenterPaint());
      plot.setRoseHighlightPaint(model.getRoseHighlightPaint());
      plot.setDrawBorder(model.getDrawBorder());
      plot.setRevolutionDistance(model.getRevolutionDistance());
    }
    
    // At least one series is styled even with no datasets. With 3 datasets and 2 needles, series 0
    // and 1 take needles 0 and 1 and series 2 falls back to needle 0. With no needles the loop
    // does not run.
    int count = Math.max(datasets.size(), 1);
    for (int i = 0; i < count && !needles.isEmpty(); i++)
    {
      CompassNeedle needle = needles.get(i < needles.size() ? i : 0);
      plot.setSeriesNeedle(i, needle.getType());
      plot.setSeriesPaint(i, needle.getFillPaint());
      plot.setSeriesOutlinePaint(i, needle.getOutlinePaint());
    }
    
    JFreeChart chart = new JFreeChart(plot);
    // Alpha 0 makes the chart and panel backgrounds see-through, so the container's background
    // shows around the compass.
    chart.setBackgroundPaint(new Color(0, 0, 0, 0));
    chart.setBorderVisible(false);
    chart.removeLegend();
    
    ChartPanel panel = new ChartPanel(chart);
    // When the panel is smaller than 100 pixels, ChartPanel draws the chart at 100 and scales it
    // down, rather than laying the compass out smaller.
    panel.setMinimumDrawHeight(100);
    panel.setMinimumDrawWidth(100);
    panel.setOpaque(false);
    panel.setBackground(new Color(0, 0, 0, 0));
    return panel;
  }
}
