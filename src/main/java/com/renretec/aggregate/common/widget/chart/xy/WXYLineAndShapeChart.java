/*
 * Exposes the settings of a JFreeChart XYLineAndShapeRenderer as bound chart properties. Each
 * setter reads the old value, writes the new one into the plot's renderer and then fires a
 * property change under the matching V_ name. Per-series flags travel as maps from series index to
 * Boolean. Their setters empty the renderer's private per-series list by reflection before
 * writing, so the given map replaces all earlier per-series state. Cloning rebuilds the legend
 * line through the FCShape table conversion.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;

import java.awt.Shape;
import java.util.Map;

import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.util.BooleanList;

public abstract class WXYLineAndShapeChart extends WXYItemRendererChart
{
  public static final String V_BASE_LINES_VISIBLE = "baseLinesVisible";
  public static final String V_LEGEND_LINE = "legendLine";
  public static final String V_BASE_SHAPES_VISIBLE = "baseShapesVisible";
  public static final String V_BASE_SHAPES_FILLED = "baseShapesFilled";
  public static final String V_DRAW_OUTLINES = "drawOutlines";
  public static final String V_USE_FILL_PAINT = "useFillPaint";
  public static final String V_USE_OUTLINE_PAINT = "useOutlinePaint";
  public static final String V_DRAW_SERIES_LINE_AS_PATH = "drawSeriesLineAsPath";
  public static final String V_SERIES_LINES_VISIBLE = "seriesLinesVisible";
  public static final String V_SERIES_SHAPES_VISIBLE = "seriesShapesVisible";
  public static final String V_SERIES_SHAPES_FILLED = "seriesShapesFilled";
  
  /**
   * These have the same text as the V_SERIES_ constants, but here the text names the renderer's
   * private BooleanList fields that the series setters read by reflection.
   */
  public static final String SERIES_LINES_VISIBLE = "seriesLinesVisible";
  public static final String SERIES_SHAPES_VISIBLE = "seriesShapesVisible";
  public static final String SERIES_SHAPES_FILLED = "seriesShapesFilled";
  
  public WXYLineAndShapeChart(String name, String key, Class contextType, String description, String iconId, String helpId)
  {
    super(name, key, contextType, description, iconId, helpId);
  }
  
  /**
   * Returns the plot's renderer under its general type. The reflection calls below read fields
   * from this object, while the writes go through getLASRenderer.
   */
  public AbstractXYItemRenderer getRenderer()
  {
    return (AbstractXYItemRenderer) getPlot().getRenderer();
  }
  
  public WXYLineAndShapeChart clone()
  {
    WXYLineAndShapeChart clone = (WXYLineAndShapeChart) super.clone();
    
    // The legend line is converted to a table with FCShape.toTable and back to a bean, and the
    // result is set on the clone; setting it there also fires a legend-line change on the clone.
    if (getLASRenderer() != null)
    {
      clone.setLegendLine(FCShape.toBean(FCShape.toTable(getLegendLine())));
    }
    
    return clone;
  }
  
  /**
   * Casts without a check, so a plot whose renderer is not an XYLineAndShapeRenderer throws
   * ClassCastException here and in every base accessor below.
   */
  public XYLineAndShapeRenderer getLASRenderer()
  {
    return (XYLineAndShapeRenderer) getPlot().getRenderer();
  }
  
  public Map<Integer, Boolean> getSeriesLinesVisible()
  {
    // The map is produced by the inherited booleanMap helper under the property name, not read
    // from the renderer's list directly.
    return booleanMap(V_SERIES_LINES_VISIBLE);
  }
  
  public void setSeriesLinesVisible(Map<Integer, Boolean> seriesVisible)
  {
    // The old map is taken before the list is cleared, so the change event carries the previous
    // per-series state.
    Object o = getSeriesLinesVisible();
    
    // Clearing drops every per-series entry, so a series left out of the new map keeps no earlier
    // value. For example, with {0: true, 1: false} set before and {0: false} passed now, only
    // series 0 has an entry afterwards.
    BooleanList list = (BooleanList) ReflectUtils.getPrivateField(getRenderer(), SERIES_LINES_VISIBLE);
    list.clear();
    
    for (int i : seriesVisible.keySet())
    {
      // Each key is a series index and each value is the flag written for that series.
      getLASRenderer().setSeriesLinesVisible(i, seriesVisible.get(i));
    }
    
    firePropertyChange(V_SERIES_LINES_VISIBLE, o, seriesVisible);
  }
  
  public Map<Integer, Boolean> getSeriesShapesVisible()
  {
    return booleanMap(V_SERIES_SHAPES_VISIBLE);
  }
  
  public void setSeriesShapesVisible(Map<Integer, Boolean> seriesVisible)
  {
    Object o = getSeriesShapesVisible();
    
    // Uses the same replace-all order as setSeriesLinesVisible, applied to the shapes-visible
    // list.
    BooleanList list = (BooleanList) ReflectUtils.getPrivateField(getRenderer(), SERIES_SHAPES_VISIBLE);
    list.clear();
    
    for (int i : seriesVisible.keySet())
    {
      getLASRenderer().setSeriesShapesVisible(i, seriesVisible.get(i));
    }
    
    firePropertyChange(V_SERIES_SHAPES_VISIBLE, o, seriesVisible);
  }
  
  public Map<Integer, Boolean> getSeriesShapesFilled()
  {
    return booleanMap(V_SERIES_SHAPES_FILLED);
  }
  
  public void setSeriesShapesFilled(Map<Integer, Boolean> seriesVisible)
  {
    Object o = getSeriesShapesFilled();
    
    // Uses the same replace-all order again; the values here are the per-series fill flags,
    // whatever the parameter name says.
    BooleanList list = (BooleanList) ReflectUtils.getPrivateField(getRenderer(), SERIES_SHAPES_FILLED);
    list.clear();
    
    for (int i : seriesVisible.keySet())
    {
      getLASRenderer().setSeriesShapesFilled(i, seriesVisible.get(i));
    }
    
    firePropertyChange(V_SERIES_SHAPES_FILLED, o, seriesVisible);
  }
  
  public boolean getBaseLinesVisible()
  {
    return getLASRenderer().getBaseLinesVisible();
  }
  
  public void setBaseLinesVisible(boolean value)
  {
    // The old value is read before the write so listeners receive both; the booleans are boxed for
    // firePropertyChange.
    Object o = getLASRenderer().getBaseLinesVisible();
    getLASRenderer().setBaseLinesVisible(value);
    firePropertyChange(V_BASE_LINES_VISIBLE, o, value);
  }
  
  public boolean getBaseShapesFilled()
  {
    return getLASRenderer().getBaseShapesFilled();
  }
  
  public void setBaseShapesFilled(boolean value)
  {
    Object o = getLASRenderer().getBaseShapesFilled();
    getLASRenderer().setBaseShapesFilled(value);
    firePropertyChange(V_BASE_SHAPES_FILLED, o, value);
  }
  
  public boolean getBaseShapesVisible()
  {
    return getLASRenderer().getBaseShapesVisible();
  }
  
  public void setBaseShapesVisible(boolean value)
  {
    Object o = getLASRenderer().getBaseShapesVisible();
    getLASRenderer().setBaseShapesVisible(value);
    firePropertyChange(V_BASE_SHAPES_VISIBLE, o, value);
  }
  
  public boolean getDrawOutlines()
  {
    return getLASRenderer().getDrawOutlines();
  }
  
  public void setDrawOutlines(boolean value)
  {
    Object o = getLASRenderer().getDrawOutlines();
    getLASRenderer().setDrawOutlines(value);
    firePropertyChange(V_DRAW_OUTLINES, o, value);
  }
  
  public boolean getDrawSeriesLineAsPath()
  {
    return getLASRenderer().getDrawSeriesLineAsPath();
  }
  
  public void setDrawSeriesLineAsPath(boolean value)
  {
    Object o = getLASRenderer().getDrawSeriesLineAsPath();
    getLASRenderer().setDrawSeriesLineAsPath(value);
    firePropertyChange(V_DRAW_SERIES_LINE_AS_PATH, o, value);
  }
  
  public Shape getLegendLine()
  {
    return getLASRenderer().getLegendLine();
  }
  
  public void setLegendLine(Shape value)
  {
    // Follows the same read, write, fire order as the boolean setters, with a Shape as the value.
    Object o = getLASRenderer().getLegendLine();
    getLASRenderer().setLegendLine(value);
    firePropertyChange(V_LEGEND_LINE, o, value);
  }
  
  public boolean getUseFillPaint()
  {
    return getLASRenderer().getUseFillPaint();
  }
  
  public void setUseFillPaint(boolean value)
  {
    Object o = getLASRenderer().getUseFillPaint();
    getLASRenderer().setUseFillPaint(value);
    firePropertyChange(V_USE_FILL_PAINT, o, value);
  }
  
  public boolean getUseOutlinePaint()
  {
    return getLASRenderer().getUseOutlinePaint();
  }
  
  public void setUseOutlinePaint(boolean value)
  {
    Object o = getLASRenderer().getUseOutlinePaint();
    getLASRenderer().setUseOutlinePaint(value);
    firePropertyChange(V_USE_OUTLINE_PAINT, o, value);
  }
}
