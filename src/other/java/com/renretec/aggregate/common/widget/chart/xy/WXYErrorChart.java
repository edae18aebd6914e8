/*
 * Error-bar chart backed by an XYErrorRenderer. The static block fixes the source table layout as
 * a series column plus six float columns. createDefaultSourceData fills that table with a seeded
 * random walk for two series, and createPlot wraps a new renderer in an XYPlot. The error-bar
 * accessors follow the same read-old, write, fire order as the inherited ones.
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

/**
 * A chart that draws error bars on an {@link XYPlot}.
 */
public class WXYErrorChart extends WXYLineAndShapeChart
{
  public static final TableFormat DATASET_FORMAT = new TableFormat(true);
  public static final String X = "x";
  public static final String X_LOW = "xLow";
  public static final String X_HIGH = "xHigh";
  public static final String Y = "y";
  public static final String Y_LOW = "yLow";
  public static final String Y_HIGH = "yHigh";
  
  public static final String V_DRAW_X_ERROR = "drawXError";
  public static final String V_DRAW_Y_ERROR = "drawYError";
  public static final String V_CAP_LENGTH = "capLength";
  public static final String V_ERROR_PAINT = "errorPaint";
  public static final String V_ERROR_STROKE = "errorStroke";
  
  static
  {
    // The series column comes first, then x with its low and high bounds, then y with its bounds;
    // every record array below follows this order.
    DATASET_FORMAT.addField(SERIES_FORMAT);
    DATASET_FORMAT.addField("<" + X + "><F><D=" + Res.get().getString("chX") + ">");
    DATASET_FORMAT.addField("<" + X_LOW + "><F><D=" + Res.get().getString("chXLow") + ">");
    DATASET_FORMAT.addField("<" + X_HIGH + "><F><D=" + Res.get().getString("chXHigh") + ">");
    DATASET_FORMAT.addField("<" + Y + "><F><D=" + Res.get().getString("chY") + ">");
    DATASET_FORMAT.addField("<" + Y_LOW + "><F><D=" + Res.get().getString("chYLow") + ">");
    DATASET_FORMAT.addField("<" + Y_HIGH + "><F><D=" + Res.get().getString("chYHigh") + ">");
  }
  
  public WXYErrorChart(String name)
  {
    super(name, "xyErrorChart", WXYErrorChartContext.class, Cres.get().getString("wErrorChart"), "gb_component_chart_cross", "ls_widgets_charts_error");
  }
  
  protected DataTable createDefaultSourceData()
  {
    DataTable res = new DataTable(DATASET_FORMAT);
    
    float y = 0, x = 0;
    // The fixed seed makes the sample table the same on every call.
    Random r = new Random(10958350164l);
    
    // x advances by 2 per pass, once in the body and once in the update, so passes run at x = 0,
    // 2, 4, 6 and 8. That gives ten records, with SERIES_I at even x and SERIES_II at the odd x
    // after it.
    for (int m = 10; x < m; x = x + 1)
    {
      
      // Each step adds an integer from -2 to 2 to y, and both series share this one walk.
      y = y + (r.nextInt(5) - 2);
      // Each bound lies 0.2 to 1.2 from its value because nextFloat is in [0, 1). For example, x =
      // 4 gets xLow in (2.8, 3.8] and xHigh in [4.2, 5.2).
      res.addRecord(new Object[]
      { SERIES_I, Float.valueOf(x), Float.valueOf(x - r.nextFloat() - 0.2f), Float.valueOf(x + r.nextFloat() + 0.2f), Float.valueOf(y), Float.valueOf(y - r.nextFloat() - 0.2f), Float.valueOf(y + r.nextFloat() + 0.2f) });
      
      y = y + (r.nextInt(5) - 2);
      x = x + 1;
      res.addRecord(new Object[]
      { SERIES_II, Float.valueOf(x), Float.valueOf(x - r.nextFloat() - 0.2f), Float.valueOf(x + r.nextFloat() + 0.2f), Float.valueOf(y), Float.valueOf(y - r.nextFloat() - 0.2f), Float.valueOf(y + r.nextFloat() + 0.2f) });
    }
    
    return res;
  }
  
  protected Plot createPlot()
  {
    final XYErrorRenderer renderer = new XYErrorRenderer();
    // The plot starts without a dataset.
    return new XYPlot(null, defaultAxis(), defaultAxis(), renderer);
  }
  
  public XYErrorRenderer getRenderer()
  {
    // Narrows the inherited return type; the inherited series setters call this too, so they read
    // their private lists from this XYErrorRenderer.
    return (XYErrorRenderer) ((XYPlot) getPlot()).getRenderer();
  }
  
  public double getCapLength()
  {
    return ((XYErrorRenderer) getRenderer()).getCapLength();
  }
  
  public void setCapLength(double value)
  {
    Object o = ((XYErrorRenderer) getRenderer()).getCapLength();
    ((XYErrorRenderer) getRenderer()).setCapLength(value);
    firePropertyChange(V_CAP_LENGTH, o, value);
  }
  
  public boolean getDrawXError()
  {
    return ((XYErrorRenderer) getRenderer()).getDrawXError();
  }
  
  public void setDrawXError(boolean value)
  {
    Object o = ((XYErrorRenderer) getRenderer()).getDrawXError();
    ((XYErrorRenderer) getRenderer()).setDrawXError(value);
    firePropertyChange(V_DRAW_X_ERROR, o, value);
  }
  
  public boolean getDrawYError()
  {
    return ((XYErrorRenderer) getRenderer()).getDrawYError();
  }
  
  public void setDrawYError(boolean value)
  {
    Object o = ((XYErrorRenderer) getRenderer()).getDrawYError();
    ((XYErrorRenderer) getRenderer()).setDrawYError(value);
    firePropertyChange(V_DRAW_Y_ERROR, o, value);
  }
  
  public Paint getErrorPaint()
  {
    return ((XYErrorRenderer) getRenderer()).getErrorPaint();
  }
  
  public void setErrorPaint(Paint value)
  {
    Object o = ((XYErrorRenderer) getRenderer()).getErrorPaint();
    ((XYErrorRenderer) getRenderer()).setErrorPaint(value);
    firePropertyChange(V_ERROR_PAINT, o, value);
  }
  
  public Stroke getErrorStroke()
  {
    return ((XYErrorRenderer) getRenderer()).getErrorStroke();
  }
  
  public void setErrorStroke(Stroke value)
  {
    Object o = ((XYErrorRenderer) getRenderer()).getErrorStroke();
    ((XYErrorRenderer) getRenderer()).setErrorStroke(value);
    firePropertyChange(V_ERROR_STROKE, o, value);
  }
}
