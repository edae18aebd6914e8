/*
 * Builds a transparent Swing chart panel that draws a JFreeChart dial from a WGauge model. Every
 * background, frame, cap, scale, pointer, indicator, annotation and range taken from the model is
 * cloned before it goes into the plot, so the model's own objects are never attached to it. Scales
 * are tied to datasets through the scale map's keys, and the datasets are then set by their
 * position in the list.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.widget.GaugeView;
import com.renretec.aggregate.common.widget.chart.WGauge;

import java.awt.Color;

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

public class GaugeRendererHelper {
  public static JPanel render(WGauge gauge) {

    try {

      DialPlot plot = new DialPlot();

      GaugeView view = gauge.getView();

      plot.setView(view.getX(), view.getY(), view.getWidth(), view.getHeight());

      plot.setBackground((DialBackground) gauge.getGaugeBackground().clone());
      plot.setDialFrame((DialFrame) gauge.getFrameInternal().clone());
      plot.setCap((DialCap) gauge.getCap().clone());

      // Scale slots are numbered 0, 1, 2 in the map's iteration order, and each key is mapped as a
      // dataset index to its slot. For example, keys {3, 5} give slot 0 to dataset 3 and slot 1 to
      // dataset 5.
      int index = 0;
      for (Integer dataset : gauge.getScales().keySet()) {
        plot.addScale(index, (DialScale) gauge.getScales().get(dataset).clone());
        plot.mapDatasetToScale(dataset, index);
        index++;
      }

      // Normal pointers are added before pin pointers. Indicators, annotations and ranges are then
      // added as layers in that order.
      for (DialPointer p : gauge.getNormalPointers()) {
        plot.addPointer((DialPointer) p.clone());
      }

      for (DialPointer p : gauge.getPinPointers()) {
        plot.addPointer((DialPointer) p.clone());
      }

      for (DialValueIndicator i : gauge.getIndicators()) {
        plot.addLayer((DialValueIndicator) i.clone());
      }

      for (DialTextAnnotation a : gauge.getAnnotations()) {
        plot.addLayer((DialLayer) a.clone());
      }

      for (StandardDialRange r : gauge.getRanges()) {
        plot.addLayer((DialLayer) r.clone());
      }

      // Datasets are set by list position, so the scale map keys above only take effect for
      // indices that exist in this list.
      for (int i = 0; i < gauge.getDatasets().size(); i++) {
        plot.setDataset(i, gauge.getDatasets().get(i));
      }

      JFreeChart chart = new JFreeChart(plot);
      // Alpha 0 on the chart and on the panel, together with setOpaque(false), lets the container
      // behind show through.
      chart.setBackgroundPaint(new Color(0, 0, 0, 0));
      chart.setBorderVisible(false);
      ChartPanel cp = new ChartPanel(chart);
      cp.setBackground(new Color(0, 0, 0, 0));
      cp.setOpaque(false);
      // ChartPanel draws at no less than 200x200 and scales the drawing down to fit a smaller
      // panel.
      cp.setMinimumDrawHeight(200);
      cp.setMinimumDrawWidth(200);

      return cp;

    } catch (CloneNotSupportedException ex) {
      // Clone failure is rethrown unchecked, so callers such as createRender need no throws
      // clause.
      throw new IllegalStateException(ex);
    }
  }
}
