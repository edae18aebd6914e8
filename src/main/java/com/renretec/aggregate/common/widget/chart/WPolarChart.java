/*
 * Wraps a JFreeChart PolarPlot and its DefaultPolarItemRenderer as a chart widget, exposing the
 * plot's settings as bean-style properties. Each setter reads the old value from the plot, writes
 * the new value into the plot, then fires a property change under the matching V_ key. The plot
 * therefore holds the state itself. Corner text items and per-series fill flags are reached
 * through reflection on private fields. Source rows carry series, theta and radius columns as laid
 * out by DATASET_FORMAT.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.CloneUtils;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.context.WAbstractContext;

import java.awt.Font;
import java.awt.Paint;
import java.awt.Stroke;
import java.util.List;
import java.util.Map;

import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PolarPlot;
import org.jfree.chart.renderer.DefaultPolarItemRenderer;
import org.jfree.util.BooleanList;

public class WPolarChart extends WRendererChart<PolarPlot>
{
  /**
   * Record format for source data: a series column, then theta and radius columns. The static
   * block below fills it in.
   */
  public static final TableFormat DATASET_FORMAT = new TableFormat(true);

  public static final String THETA = "theta";
  public static final String RADIUS = "radius";
  public static final String V_AXIS = "axis";
  public static final String V_ANGLE_TICK_UNIT = "angleTickUnit";
  public static final String V_ANGLE_LABELS_VISIBLE = "angleLabelsVisible";
  public static final String V_ANGLE_LABEL_FONT = "angleLabelFont";
  public static final String V_ANGLE_LABEL_PAINT = "angleLabelPaint";
  public static final String V_ANGLE_GRIDLINES_VISIBLE = "angleGridlinesVisible";
  public static final String V_ANGLE_GRIDLINE_STROKE = "angleGridlineStroke";
  public static final String V_ANGLE_GRIDLINE_PAINT = "angleGridlinePaint";
  public static final String V_RADIUS_GRIDLINES_VISIBLE = "radiusGridlinesVisible";
  public static final String V_RADIUS_GRIDLINE_STROKE = "radiusGridlineStroke";
  public static final String V_RADIUS_GRIDLINE_PAINT = "radiusGridlinePaint";
  public static final String V_CORNER_TEXT_ITEMS = "cornerTextItems";
  public static final String V_SERIES_FILLED = "seriesFilled";

  static
  {
    // Field order here fixes the column order that createDefaultSourceData relies on when it
    // builds each row as {series, theta, radius}.
    DATASET_FORMAT.addField(SERIES_FORMAT);
    DATASET_FORMAT.addField("<" + THETA + "><F>" + "<D=" + Res.get().getString("chTheta") + ">");
    DATASET_FORMAT.addField("<" + RADIUS + "><F>" + "<D=" + Res.get().getString("chRadius") + ">");
  }

  public WPolarChart(String id)
  {
    super(id, "polarChart", WPolarChartContext.class, Cres.get().getString("wPolarChart"), "gb_component_chart_polar", "ls_widgets_charts_polar");
  }

  @Override
  protected DataTable createDefaultSourceData()
  {
    DataTable res = new DataTable(WAbstractContext.createListFormat(DATASET_FORMAT));
    float r = 0;

    // Produces 17 rows. Theta runs 0, 45, ... 720, which is two full turns. Radius is incremented
    // before use, so it goes 10, 20, ... 170, giving an outward spiral in a single series.
    for (float th = 0; th <= 720; th += 45)
    {
      res.addRecord(new Object[] { SERIES_I, th, (r += 10) });
    }

    return res;
  }

  @Override
  public DefaultPolarItemRenderer getRenderer()
  {
    // The cast holds because createPlot installs a DefaultPolarItemRenderer; a renderer of another
    // type set on the plot would fail here.
    return (DefaultPolarItemRenderer) getPlot().getRenderer();
  }

  @Override
  protected Plot createPlot()
  {
    // The plot starts with no dataset; the context supplies one later through setDataset.
    return new PolarPlot(null, defaultAxis(), new DefaultPolarItemRenderer());
  }

  @Override
  public WBaseChart clone()
  {
    WPolarChart clone = (WPolarChart) super.clone();
    // Corner text items sit in a private field of the plot and are reached by reflection, so the
    // clone is given its own deep copy of the list.
    clone.setCornerTextItems(CloneUtils.deepClone(getCornerTextItems()));
    // Setting the clone's renderer back on the clone's plot makes PolarPlot point the renderer's
    // plot reference at that plot.
    clone.getPlot().setRenderer(clone.getRenderer());
    return clone;
  }

  public Map<Integer, Boolean> getSeriesFilled()
  {
    return booleanMap(V_SERIES_FILLED);
  }

  public void setSeriesFilled(Map<Integer, Boolean> seriesFilled)
  {
    Map<Integer, Boolean> oldValue = getSeriesFilled();

    // The renderer keeps fill flags in a private BooleanList, which is cleared here by reflection.
    // Without the clear, flags for series indices absent from the new map would keep their earlier
    // values.
    BooleanList seriesFilledL = (BooleanList) ReflectUtils.getPrivateField(getRenderer(), "seriesFilled");

    seriesFilledL.clear();

    for (Integer i : seriesFilled.keySet())
    {
      // Keys are series indices, matching the Map<Integer, Boolean> format that the context
      // defines for this property.
      getRenderer().setSeriesFilled(i, seriesFilled.get(i));
    }

    firePropertyChange(V_SERIES_FILLED, oldValue, seriesFilled);
  }

  public ValueAxis getAxis()
  {
    return getPlot().getAxis();
  }

  public void setAxis(ValueAxis axis)
  {
    // The old value is captured before the plot changes so the event reports the previous axis.
    // Every setter below follows the same read, write, fire order.
    ValueAxis oldValue = getPlot().getAxis();
    getPlot().setAxis(axis);
    firePropertyChange(V_AXIS, oldValue, axis);
  }

  public double getAngleTickUnit()
  {
    // The plot stores a NumberTickUnit; only its size is exposed, and the setter wraps the double
    // in a new unit.
    return getPlot().getAngleTickUnit().getSize();
  }

  public void setAngleTickUnit(double unit)
  {
    double oldValue = getPlot().getAngleTickUnit().getSize();
    getPlot().setAngleTickUnit(new NumberTickUnit(unit));
    firePropertyChange(V_ANGLE_TICK_UNIT, oldValue, unit);
  }

  public boolean isAngleLabelsVisible()
  {
    return getPlot().isAngleLabelsVisible();
  }

  public void setAngleLabelsVisible(boolean visible)
  {
    boolean oldValue = getPlot().isAngleLabelsVisible();
    getPlot().setAngleLabelsVisible(visible);
    firePropertyChange(V_ANGLE_LABELS_VISIBLE, oldValue, visible);
  }

  public Font getAngleLabelFont()
  {
    return getPlot().getAngleLabelFont();
  }

  public void setAngleLabelFont(Font font)
  {
    Font oldValue = getPlot().getAngleLabelFont();
    getPlot().setAngleLabelFont(font);
    firePropertyChange(V_ANGLE_LABEL_FONT, oldValue, font);
  }

  public Paint getAngleLabelPaint()
  {
    return getPlot().getAngleLabelPaint();
  }

  public void setAngleLabelPaint(Paint paint)
  {
    Paint oldValue = getPlot().getAngleLabelPaint();
    getPlot().setAngleLabelPaint(paint);
    firePropertyChange(V_ANGLE_LABEL_PAINT, oldValue, paint);
  }

  public boolean isAngleGridlinesVisible()
  {
    return getPlot().isAngleGridlinesVisible();
  }

  public void setAngleGridlinesVisible(boolean visible)
  {
    boolean oldValue = getPlot().isAngleGridlinesVisible();
    getPlot().setAngleGridlinesVisible(visible);
    firePropertyChange(V_ANGLE_GRIDLINES_VISIBLE, oldValue, visible);
  }

  public Stroke getAngleGridlineStroke()
  {
    return getPlot().getAngleGridlineStroke();
  }

  public void setAngleGridlineStroke(Stroke stroke)
  {
    Stroke oldValue = getPlot().getAngleGridlineStroke();
    getPlot().setAngleGridlineStroke(stroke);
    firePropertyChange(V_ANGLE_GRIDLINE_STROKE, oldValue, stroke);
  }

  public Paint getAngleGridlinePaint()
  {
    return getPlot().getAngleGridlinePaint();
  }

  public void setAngleGridlinePaint(Paint paint)
  {
    Paint oldValue = getPlot().getAngleGridlinePaint();
    getPlot().setAngleGridlinePaint(paint);
    firePropertyChange(V_ANGLE_GRIDLINE_PAINT, oldValue, paint);
  }

  public boolean isRadiusGridlinesVisible()
  {
    return getPlot().isRadiusGridlinesVisible();
  }

  public void setRadiusGridlinesVisible(boolean visible)
  {
    boolean oldValue = getPlot().isRadiusGridlinesVisible();
    getPlot().setRadiusGridlinesVisible(visible);
    firePropertyChange(V_RADIUS_GRIDLINES_VISIBLE, oldValue, visible);
  }

  public Stroke getRadiusGridlineStroke()
  {
    return getPlot().getRadiusGridlineStroke();
  }

  public void setRadiusGridlineStroke(Stroke stroke)
  {
    Stroke oldValue = getPlot().getRadiusGridlineStroke();
    getPlot().setRadiusGridlineStroke(stroke);
    firePropertyChange(V_RADIUS_GRIDLINE_STROKE, oldValue, stroke);
  }

  public Paint getRadiusGridlinePaint()
  {
    return getPlot().getRadiusGridlinePaint();
  }

  public void setRadiusGridlinePaint(Paint paint)
  {
    Paint oldValue = getPlot().getRadiusGridlinePaint();
    getPlot().setRadiusGridlinePaint(paint);
    firePropertyChange(V_RADIUS_GRIDLINE_PAINT, oldValue, paint);
  }

  public List<String> getCornerTextItems()
  {
    // Read from PolarPlot's private cornerTextItems field by reflection; the cast assumes the
    // field holds strings.
    return (List<String>) ReflectUtils.getPrivateField(getPlot(), "cornerTextItems");
  }

  public void setCornerTextItems(List<String> cornerTextItems)
  {
    List<String> oldValue = getCornerTextItems();
    // Replaces the plot's field wholesale; the previous list was read first so the event can carry
    // it.
    ReflectUtils.setPrivateField(getPlot(), "cornerTextItems", cornerTextItems);
    firePropertyChange(V_CORNER_TEXT_ITEMS, oldValue, cornerTextItems);
  }
}
