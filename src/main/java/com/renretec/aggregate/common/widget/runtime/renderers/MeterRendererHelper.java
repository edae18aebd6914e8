/*
 * Builds a transparent Swing chart panel for a meter widget: the meter's own ThermometerPlot is
 * filled with its value, axis and subranges, then wrapped in a new JFreeChart. The same plot
 * object comes back on every call, so a weak map remembers the last chart built on each plot. That
 * chart is detached from the plot before the next one is made.
 */
package com.renretec.aggregate.common.widget.runtime.renderers;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.widget.chart.WMeter;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.ThermometerPlot;

public class MeterRendererHelper
{
   /**
    * Maps each plot to the last chart built on it. Weak keys and weak references let both be
    * collected once nothing else holds them, and the synchronized wrapper guards concurrent
    * access.
    */
   private static final Map<ThermometerPlot, WeakReference<JFreeChart>> CHARTS = Collections.synchronizedMap(new WeakHashMap<ThermometerPlot, WeakReference<JFreeChart>>());

   public static JPanel render(WMeter meter)
   {
      ThermometerPlot plot = meter.getPlot();
      plot.setDataset(meter.getValue());
      plot.setRangeAxis(meter.getAxis());

      // Subrange rows are applied in order, so a later row with the same subrange index overwrites
      // an earlier one.
      for (DataRecord rec : meter.getSubranges())
         setSubrangeInfo(plot, rec);

      WeakReference<JFreeChart> previous = CHARTS.get(plot);
      JFreeChart old = previous != null ? previous.get() : null;
      // A JFreeChart listens to its plot, so without this removal every later plot change would
      // still notify the stale chart as well as the new one.
      if (old != null)
         plot.removeChangeListener(old);

      JFreeChart chart = new JFreeChart(plot);
      CHARTS.put(plot, new WeakReference<JFreeChart>(chart));
      // Alpha 0 makes the chart and panel backgrounds fully transparent, so whatever lies behind
      // shows through.
      chart.setBackgroundPaint(new Color(0, 0, 0, 0));
      chart.setBorderVisible(false);

      ChartPanel cp = new ChartPanel(chart);
      cp.setMinimumDrawHeight(100);
      cp.setMinimumDrawWidth(100);
      cp.setOpaque(false);
      cp.setBackground(new Color(0, 0, 0, 0));

      return cp;
   }

   /**
    * Each row supplies a subrange index, value bounds and display bounds, plus a nested paint
    * table that FCPaint converts into the paint for that subrange.
    */
   private static void setSubrangeInfo(ThermometerPlot plot, DataRecord data)
   {
      int subrange = data.getInt("subrange");
      plot.setSubrangeInfo(subrange, data.getFloat("lowerBound"), data.getFloat("upperBound"), data.getFloat("displayLow"), data.getFloat("displayHigh"));

      plot.setSubrangePaint(subrange, new FCPaint().convertToBean(data.getDataTable("paint"), null));
   }
}
