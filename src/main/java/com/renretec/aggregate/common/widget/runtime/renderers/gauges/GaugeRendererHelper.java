/*
 * Turns a simple gauge's model into a JFreeChart dial plot inside a transparent ChartPanel. It
 * adds a clone of each background, frame, cap, scale, pointer, indicator, annotation and range the
 * gauge holds, then adds the gauge's datasets. Datasets are linked to scales by number, so the
 * keys of the scale map and the positions in the dataset list must agree.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.gauges;

import com.renretec.aggregate.common.widget.gauge.SimpleGaugeView;
import com.renretec.aggregate.common.widget.gauge.WSimpleGauge;

import java.awt.Color;
import java.util.Map;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialFrame;
import org.jfree.chart.plot.dial.DialLayer;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.DialScale;
import org.jfree.chart.plot.dial.DialTextAnnotation;
import org.jfree.chart.plot.dial.DialValueIndicator;
import org.jfree.chart.plot.dial.StandardDialRange;
import org.jfree.chart.plot.dial.StandardDialScale;

/**
 * Builds the dial chart panel of a simple gauge.
 */
public class GaugeRendererHelper
{
  /**
   * A transparent chart panel with a dial plot made of copies of the gauge's layers (the gauge
   * keeps its own ones, the panel being built again on each change). The datasets are shared, so
   * values written to them show at once.
   */
  public static JPanel createSimpleGaugeRender(WSimpleGauge gauge)
  {
    try
    {
      DialPlot plot = new DialPlot();
      
      SimpleGaugeView view = gauge.getView();
      // Without a view the plot keeps its default view.
      if (view != null)
      {
        plot.setView(view.getX(), view.getY(), view.getWidth(), view.getHeight());
      }
      
      if (gauge.getGaugeBackground() != null)
      {
        // A clone that throws CloneNotSupportedException is caught below for the whole build, so
        // one layer that cannot be copied aborts the panel.
        plot.setBackground((DialBackground) gauge.getGaugeBackground().clone());
      }
      if (gauge.getFrameInternal() != null)
      {
        plot.setDialFrame((DialFrame) gauge.getFrameInternal().clone());
      }
      if (gauge.getCap() != null)
      {
        plot.setCap((DialCap) gauge.getCap().clone());
      }
      
      // Scales get indices in key order, each dataset being read against the scale of its key
      int index = 0;
      for (Map.Entry<Integer, StandardDialScale> en : gauge.getScales().entrySet())
      {
        // Example: scales under keys 0 and 2 become scales 0 and 1, and dataset 2 is then read
        // against scale 1.
        plot.addScale(index, (DialScale) en.getValue().clone());
        plot.mapDatasetToScale(en.getKey(), index);
        index++;
      }
      
      for (DialPointer p : gauge.getNormalPointers())
      {
        plot.addPointer((DialPointer) p.clone());
      }
      
      for (DialPointer p : gauge.getPinPointers())
      {
        plot.addPointer((DialPointer) p.clone());
      }
      
      for (DialValueIndicator i : gauge.getIndicators())
      {
        plot.addLayer((DialValueIndicator) i.clone());
      }
      
      for (DialTextAnnotation a : gauge.getAnnotations())
      {
        plot.addLayer((DialLayer) a.clone());
      }
      
      for (StandardDialRange r : gauge.getRanges())
      {
        plot.addLayer((DialLayer) r.clone());
      }
      
      for (int i = 0; i < gauge.getDatasets().size(); i++)
      {
        plot.setDataset(i, gauge.getDatasets().get(i));
      }
      
      JFreeChart chart = new JFreeChart(plot);
      // Alpha 0 on both the chart and the panel, together with setOpaque(false), lets what is
      // behind the gauge show through.
      chart.setBackgroundPaint(new Color(0, 0, 0, 0));
      chart.setBorderVisible(false);
      
      ChartPanel panel = new ChartPanel(chart);
      panel.setBackground(new Color(0, 0, 0, 0));
      panel.setOpaque(false);
      // Smaller panels draw the chart at 200 pixels and scale it down
      panel.setMinimumDrawHeight(200);
      panel.setMinimumDrawWidth(200);
      return panel;
    }
    catch (CloneNotSupportedException ex)
    {
      // Rethrown unchecked, so callers of this method need not handle a checked exception.
      throw new IllegalStateException(ex);
    }
  }
}
