/*
 * Defines a vector-field chart widget: a five-column table format (series, x, y, deltaX, deltaY),
 * a grid of sample vectors, and an XYPlot drawn by a VectorRenderer. WVectorChartContext reads the
 * X, Y, DELTA_X and DELTA_Y keys from each expression mapping to build the dataset, and
 * getRenderer works only while the plot's renderer is a VectorRenderer.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;

import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.VectorRenderer;
import org.jfree.ui.RectangleInsets;

public class WVectorChart extends WXYItemRendererChart {

  public static final TableFormat DATASET_FORMAT = new TableFormat(true);

  public static final String X = "x";
  public static final String Y = "y";
  public static final String DELTA_X = "deltaX";
  public static final String DELTA_Y = "deltaY";

  static {
    // Field order must match the positional record arrays in createDefaultSourceData.
    DATASET_FORMAT.addField(SERIES_FORMAT);
    DATASET_FORMAT.addField("<" + X + ">" + "<F>" + "<D=" + Res.get().getString("chX") + ">");
    DATASET_FORMAT.addField("<" + Y + ">" + "<F>" + "<D=" + Res.get().getString("chY") + ">");
    DATASET_FORMAT.addField("<" + DELTA_X + ">" + "<F>" + "<D=" + Res.get().getString("chDeltaX") + ">");
    DATASET_FORMAT.addField("<" + DELTA_Y + ">" + "<F>" + "<D=" + Res.get().getString("chDeltaY") + ">");
  }

  public WVectorChart(String name) {
    super(name, "vectorChart", WVectorChartContext.class, Cres.get().getString("wVectorChart"), "gb_component_chart_vector", "ls_widgets_charts_vector");
  }

  @Override
  protected DataTable createDefaultSourceData() {
    DataTable res = new DataTable(DATASET_FORMAT);
    
    // A 10 by 10 grid gives 100 records, all in one series.
    for (float r = 0; r < 10; r += 1) {
      for (float c = 0; c < 10; c += 1) {
        // deltaX depends only on r and deltaY only on c, both within [-0.5, 0.5]; at r = 0 deltaX
        // is 0, and at c = 0 deltaY is 0.5.
        res.addRecord(new Object[]{SERIES_I, r, c, (float) (Math.sin(r / 2.5) / 2), (float) (Math.cos(c / 2.5) / 2)});
      }
    }
    
    return res;
  }

  @Override
  protected Plot createPlot() {
    final VectorRenderer renderer = new VectorRenderer();
    XYPlot plot = new XYPlot(null, defaultAxis(), defaultAxis(), renderer);
    
    // Sets an offset of 5 on every side between the axes and the data area.
    plot.setAxisOffset(new RectangleInsets(5, 5, 5, 5));
    
    return plot;
  }

  @Override
  public VectorRenderer getRenderer() {
    return (VectorRenderer) getPlot().getRenderer();
  }
}
