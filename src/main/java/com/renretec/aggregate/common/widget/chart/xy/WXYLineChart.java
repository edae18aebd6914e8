/*
 * Defines an XY line chart widget that can switch among four JFreeChart renderers: plain
 * line-and-shape, 3D line, spline and step. createPlot creates all four renderers and starts the
 * plot with the plain one. setRendererType hands the chosen renderer to
 * setRendererCopyingProperties and records the type. Each renderer-specific property (offsets,
 * wall paint, precision, step point) reads and writes its own renderer directly, whichever
 * renderer is active. clone copies the four renderers so that a clone does not share them with the
 * original.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WAbstractContext;

import java.awt.Paint;

import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.xy.XYLine3DRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYSplineRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;

public class WXYLineChart extends WXYLineAndShapeChart {
  /**
   * The fields are series, x and y, filled in the static block; defaultSourceData adds records by
   * position in that order.
   */
  public static final TableFormat DATASET_FORMAT = new TableFormat(true);
  static final String  X = "x";
  static final String  Y = "y";
  
  public static final String V_X_OFFSET = "XOffset";
  public static final String V_Y_OFFSET = "YOffset";
  public static final String V_WALL_PAINT = "wallPaint";
  
  public static final String V_PRECISION = "precision";
  
  public static final String V_STEP_POINT = "stepPoint";
  
  public static final String V_RENDERER_TYPE = "rendererType";
  public static final int LINE = 0;
  public static final int LINE_3D = 1;
  public static final int SPLINE = 2;
  public static final int STEP = 3;
  /**
   * The default of 0 equals LINE, which matches the renderer that createPlot installs.
   */
  private int rendererType;
  
  /**
   * These four are assigned only in createPlot. The property accessors and clone dereference them,
   * so they need createPlot to have run first.
   */
  private XYLineAndShapeRenderer xyLineAndShapeRenderer;
  private XYLine3DRenderer xyLine3DRenderer;
  private XYSplineRenderer xySplineRenderer;
  private XYStepRenderer xyStepRenderer;
  
  static {
    DATASET_FORMAT.addField(SERIES_FORMAT);
    DATASET_FORMAT.addField("<" + X + "><F><D=" + Res.get().getString("chX") + ">");
    DATASET_FORMAT.addField("<" + Y + "><F><D=" + Res.get().getString("chY") + ">");
  }
  
  /**
   * Builds the sample data: eight points per series, at x = 1 to 8.
   */
  protected static DataTable defaultSourceData() {
    DataTable res = new DataTable(WAbstractContext.createListFormat(DATASET_FORMAT));
    
    res.addRecord(SERIES_I, 1f, 500.2f);
    res.addRecord(SERIES_I, 2f, 694.1f);
    res.addRecord(SERIES_I, 3f, -534.4f);
    res.addRecord(SERIES_I, 4f, 453.2f);
    res.addRecord(SERIES_I, 5f, 500.2f);
    res.addRecord(SERIES_I, 6f, 300.7f);
    res.addRecord(SERIES_I, 7f, 734.4f);
    res.addRecord(SERIES_I, 8f, 453.2f);
    
    res.addRecord(SERIES_II, 1f, 700.2f);
    res.addRecord(SERIES_II, 2f, 534.1f);
    res.addRecord(SERIES_II, 3f, 323.4f);
    res.addRecord(SERIES_II, 4f, 125.2f);
    res.addRecord(SERIES_II, 5f, 653.2f);
    res.addRecord(SERIES_II, 6f, 432.7f);
    res.addRecord(SERIES_II, 7f, 564.4f);
    res.addRecord(SERIES_II, 8f, 322.2f);
    
    return res;
  }
  
  public WXYLineChart(String name) {
    super(name, "xyLineChart", WXYLineChartContext.class, Cres.get().getString("wXYLineChart"), "gb_component_chart_line_xy", "ls_widgets_charts_line_xy");
  }
  
  @Override
  public WXYLineChart clone() {
    // super.clone leaves the renderer fields pointing at the original's objects, so each renderer
    // is cloned to keep the two charts' settings apart.
    WXYLineChart clone = (WXYLineChart) super.clone();
    
    try {
      clone.xyLineAndShapeRenderer = (XYLineAndShapeRenderer) xyLineAndShapeRenderer.clone();
      clone.xyLine3DRenderer = (XYLine3DRenderer) xyLine3DRenderer.clone();
      clone.xySplineRenderer = (XYSplineRenderer) xySplineRenderer.clone();
      clone.xyStepRenderer = (XYStepRenderer) xyStepRenderer.clone();
      
      return clone;
    } catch (CloneNotSupportedException e) {
      // The checked exception is rethrown unchecked because clone here declares none.
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
  
  @Override
  protected DataTable createDefaultSourceData() {
    return defaultSourceData();
  }
  
  @Override
  protected Plot createPlot() {
    // All four renderers are built up front, so each one keeps its own settings while another is
    // shown.
    xyLineAndShapeRenderer = new XYLineAndShapeRenderer();
    xySplineRenderer = new XYSplineRenderer();
    xyLine3DRenderer = new XYLine3DRenderer();
    xyStepRenderer = new XYStepRenderer();
    
    XYLineAndShapeRenderer r = xyLineAndShapeRenderer;
    // The plot starts with no dataset.
    return new XYPlot(null, defaultAxis(), defaultAxis(), r);
  }
  
  public int getRendererType() {
    return rendererType;
  }
  
  public void setRendererType(int t) {
    // The current type is read before any change so the event can report the old value.
    Object o = getRendererType();
    AbstractRenderer r = null;
    // Values 0 to 3 select the four renderers; for example, SPLINE (2) selects xySplineRenderer.
    if (t == LINE) {
      r = xyLineAndShapeRenderer;
    } else if (t == LINE_3D) {
      r = xyLine3DRenderer;
    } else if (t == SPLINE) {
      r = xySplineRenderer;
    } else if (t == STEP) {
      r = xyStepRenderer;
    }
    
    // The plot's renderer is swapped before rendererType is updated and the event fires.
    setRendererCopyingProperties(r);
    rendererType = t;
    firePropertyChange(V_RENDERER_TYPE, o, t);
  }
  
  public double getXOffset() {
    // XOffset, YOffset and wall paint always read the 3D renderer, even when another renderer is
    // active.
    return xyLine3DRenderer.getXOffset();
  }
  
  public void setXOffset(double value) {
    Object o = xyLine3DRenderer.getXOffset();
    xyLine3DRenderer.setXOffset(value);
    firePropertyChange(V_X_OFFSET, o, value);
  }
  
  public double getYOffset() {
    return xyLine3DRenderer.getYOffset();
  }
  
  public void setYOffset(double value) {
    Object o = xyLine3DRenderer.getYOffset();
    xyLine3DRenderer.setYOffset(value);
    firePropertyChange(V_Y_OFFSET, o, value);
  }
  
  public Paint getWallPaint() {
    return xyLine3DRenderer.getWallPaint();
  }
  
  public void setWallPaint(Paint value) {
    Object o = xyLine3DRenderer.getWallPaint();
    xyLine3DRenderer.setWallPaint(value);
    firePropertyChange(V_WALL_PAINT, o, value);
  }
  
  public int getPrecision() {
    // Precision belongs to the spline renderer. The context limits it to 0 through
    // Integer.MAX_VALUE.
    return xySplineRenderer.getPrecision();
  }
  
  public void setPrecision(int value) {
    Object o = xySplineRenderer.getPrecision();
    xySplineRenderer.setPrecision(value);
    firePropertyChange(V_PRECISION, o, value);
  }
  
  public double getStepPoint() {
    // The step point belongs to the step renderer. The context limits it to 0 through 1.
    return xyStepRenderer.getStepPoint();
  }
  
  public void setStepPoint(double value) {
    Object o = xyStepRenderer.getStepPoint();
    xyStepRenderer.setStepPoint(value);
    firePropertyChange(V_STEP_POINT, o, value);
  }
}
