/*
 * Defines an XY chart widget that draws each point with error bars on both axes, using a
 * JFreeChart XYErrorRenderer. A static block builds the dataset format: a series field, then float
 * columns x, xLow, xHigh, y, yLow and yHigh. createPlot installs the error renderer. Each
 * error-bar property getter and setter goes through getRenderer, and each setter fires a property
 * change carrying the previous value. The default data is a seeded random walk, so the sample
 * chart comes out the same every time.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;

import java.awt.Paint;
import java.awt.Stroke;
import java.util.Random;

import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYErrorRenderer;

public class WXYErrorChart extends WXYLineAndShapeChart {
  /**
   * Columns are added in the static block, and addRecord fills them by position: series, x, xLow,
   * xHigh, y, yLow, yHigh.
   */
  public static final TableFormat DATASET_FORMAT = new TableFormat(true);
  public static final String X = "x";
  public static final String X_LOW = "xLow";
  public static final String X_HIGH = "xHigh";
  public static final String Y = "y";
  public static final String Y_LOW = "yLow";
  public static final String Y_HIGH = "yHigh";
  
  /**
   * These names are used both in firePropertyChange and as the field names of the editor formats
   * in WXYErrorChartContext, so they must stay in step.
   */
  public static final String V_DRAW_X_ERROR = "drawXError";
  public static final String V_DRAW_Y_ERROR = "drawYError";
  
  public static final String V_CAP_LENGTH = "capLength";
  public static final String V_ERROR_PAINT = "errorPaint";
  public static final String V_ERROR_STROKE = "errorStroke";
  
  static {
    // The series field goes first so that the series value is the first positional argument of
    // each addRecord call.
    DATASET_FORMAT.addField(SERIES_FORMAT);
    DATASET_FORMAT.addField("<" + X + "><F><D=" + Res.get().getString("chX") + ">");
    DATASET_FORMAT.addField("<" + X_LOW + "><F><D=" + Res.get().getString("chXLow") + ">");
    DATASET_FORMAT.addField("<" + X_HIGH + "><F><D=" + Res.get().getString("chXHigh") + ">");
    DATASET_FORMAT.addField("<" + Y + "><F><D=" + Res.get().getString("chY") + ">");
    DATASET_FORMAT.addField("<" + Y_LOW + "><F><D=" + Res.get().getString("chYLow") + ">");
    DATASET_FORMAT.addField("<" + Y_HIGH + "><F><D=" + Res.get().getString("chYHigh") + ">");
  }
  
  public WXYErrorChart(String name) {
    super(name, "xyErrorChart", WXYErrorChartContext.class, Cres.get().getString("wErrorChart"), "gb_component_chart_cross", "ls_widgets_charts_error");
  }
  
  @Override
  protected DataTable createDefaultSourceData() {
    DataTable res = new DataTable(DATASET_FORMAT);
    
    float y = 0;
    // A fixed seed makes the default data identical on every run.
    Random r = new Random(10958350164l);
    int m = 10;
    for (float x = 0; x < 10; x += 1) {
      // nextInt(5) - 2 gives a step from -2 to 2, so y wanders by at most 2 per point.
      y += r.nextInt(5) - 2;
      // Each bound lies a random distance of 0.2 to just under 1.2 from the value (nextFloat is in
      // [0, 1)), so no error bar has zero length.
      res.addRecord(SERIES_I, x, x - r.nextFloat() - 0.2f, x + r.nextFloat() + 0.2f, y, y - r.nextFloat() - 0.2f, y + r.nextFloat() + 0.2f);
      y += r.nextInt(5) - 2;
      x += 1;
      res.addRecord(SERIES_II, x, x - r.nextFloat() - 0.2f, x + r.nextFloat() + 0.2f, y, y - r.nextFloat() - 0.2f, y + r.nextFloat() + 0.2f);
    }
    
    return res;
  }
  
  @Override
  protected Plot createPlot() {
    
    XYErrorRenderer r = new XYErrorRenderer();
    // The plot starts with no dataset.
    return new XYPlot(null, defaultAxis(), defaultAxis(), r);
  }
  
  @Override
  public XYErrorRenderer getRenderer() {
    // The cast holds only while the plot keeps the XYErrorRenderer installed by createPlot.
    return (XYErrorRenderer) getPlot().getRenderer();
  }
  
  public double getCapLength() {
    return getRenderer().getCapLength();
  }
  
  public void setCapLength(double value) {
    // The old value is read before the renderer is changed so that listeners receive both old and
    // new values. The same pattern is used by each setter below.
    Object o = getRenderer().getCapLength();
    getRenderer().setCapLength(value);
    firePropertyChange(V_CAP_LENGTH, o, value);
  }
  
  public boolean getDrawXError() {
    return getRenderer().getDrawXError();
  }
  
  public void setDrawXError(boolean value) {
    Object o = getRenderer().getDrawXError();
    getRenderer().setDrawXError(value);
    firePropertyChange(V_DRAW_X_ERROR, o, value);
  }
  
  public boolean getDrawYError() {
    return getRenderer().getDrawYError();
  }
  
  public void setDrawYError(boolean value) {
    Object o = getRenderer().getDrawYError();
    getRenderer().setDrawYError(value);
    firePropertyChange(V_DRAW_Y_ERROR, o, value);
  }
  
  public Paint getErrorPaint() {
    return getRenderer().getErrorPaint();
  }
  
  /**
   * The context edits this property with a nullable paint format, so null can arrive here.
   */
  public void setErrorPaint(Paint value) {
    Object o = getRenderer().getErrorPaint();
    getRenderer().setErrorPaint(value);
    firePropertyChange(V_ERROR_PAINT, o, value);
  }
  
  public Stroke getErrorStroke() {
    return getRenderer().getErrorStroke();
  }
  
  public void setErrorStroke(Stroke value) {
    Object o = getRenderer().getErrorStroke();
    getRenderer().setErrorStroke(value);
    firePropertyChange(V_ERROR_STROKE, o, value);
  }
}
