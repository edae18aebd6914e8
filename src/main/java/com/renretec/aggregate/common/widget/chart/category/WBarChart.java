/*
 * Lets a bar chart widget switch among six JFreeChart bar renderers while keeping each renderer's
 * own settings. createPlot builds all six once and starts the CategoryPlot on the plain
 * BarRenderer. init then sets the label generator and the waterfall paints, so it must run after
 * createPlot. setRendererType swaps the plot's renderer, while every other setter writes straight
 * into the renderer or renderers that use that property, even when they are not on the plot, and
 * fires a change under its V_ name. Getters read back from those same renderers, so values survive
 * switching types.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.chart.ChartThemeProvider;

import java.awt.Paint;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.LayeredBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.chart.renderer.category.WaterfallBarRenderer;

public class WBarChart extends WAbstractBarChart
{
  public static final String V_RENDER_AS_PERCENTAGES = "renderAsPercentages";
  public static final String V_X_OFFSET = "XOffset";
  public static final String V_Y_OFFSET = "YOffset";
  public static final String V_WALL_PAINT = "wallPaint";
  public static final String V_SERIES_BAR_WIDTH = "seriesBarWidth";
  public static final String V_FIRST_BAR_PAINT = "firstBarPaint";
  public static final String V_LAST_BAR_PAINT = "lastBarPaint";
  public static final String V_POSITIVE_BAR_PAINT = "positiveBarPaint";
  public static final String V_NEGATIVE_BAR_PAINT = "negativeBarPaint";
  public static final String V_RENDERER_TYPE = "rendererType";
  /**
   * Renderer type codes accepted by setRendererType; the context's selection list offers the same
   * numbers 0 through 5.
   */
  public static final int BAR = 0;
  public static final int STACKED = 1;
  public static final int BAR_3D = 2;
  public static final int STACKED_3D = 3;
  public static final int LAYERED = 4;
  public static final int WATERFALL = 5;
  
  /**
   * Last type accepted by setRendererType; it stays 0 (BAR) until set, matching the BarRenderer
   * that createPlot puts on the plot.
   */
  private int rendererType;
  /**
   * One instance per type, built in createPlot and kept while inactive, so a setting made for one
   * type is still there when the user switches back.
   */
  private BarRenderer barRenderer;
  private StackedBarRenderer stackedBarRenderer;
  private BarRenderer3D barRenderer3D;
  private StackedBarRenderer3D stackedBarRenderer3D;
  private LayeredBarRenderer layeredBarRenderer;
  private WaterfallBarRenderer waterfallBarRenderer;
  /**
   * Series index to bar width, kept alongside the values that setSeriesBarWidth pushes into
   * layeredBarRenderer.
   */
  private HashMap<Integer, Float> seriesBarWidth = new LinkedHashMap<Integer, Float>();
  
  public WBarChart(String code)
  {
    super(code, "barChart", WBarChartContext.class, Cres.get().getString("wBarChart"), "gb_component_chart_bar", "ls_widgets_charts_bar");
  }
  
  @Override
  public WBarChart clone()
  {
    WBarChart clone = (WBarChart) super.clone();
    try
    {
      // Each renderer and the width map is copied one by one so the clone does not share mutable
      // renderer state with this chart.
      clone.barRenderer = (BarRenderer) barRenderer.clone();
      clone.stackedBarRenderer = (StackedBarRenderer) stackedBarRenderer.clone();
      clone.barRenderer3D = (BarRenderer3D) barRenderer3D.clone();
      clone.stackedBarRenderer3D = (StackedBarRenderer3D) stackedBarRenderer3D.clone();
      clone.layeredBarRenderer = (LayeredBarRenderer) layeredBarRenderer.clone();
      clone.waterfallBarRenderer = (WaterfallBarRenderer) waterfallBarRenderer.clone();
      clone.seriesBarWidth = (HashMap<Integer, Float>) seriesBarWidth.clone();
    }
    catch (CloneNotSupportedException e)
    {
      // Rethrown unchecked because this clone() declares no checked exception.
      throw new IllegalStateException(e.getMessage(), e);
    }
    return clone;
  }
  
  @Override
  protected DataTable createDefaultSourceData()
  {
    // Same default table as the line chart, which fits the dataset built through WLineChartContext
    // in the context class.
    return WLineChart.defaultSourceData();
  }
  
  @Override
  public BarRenderer getRenderer()
  {
    // The cast holds for all six renderer fields, since each JFreeChart renderer class used here
    // extends BarRenderer.
    return (BarRenderer) getPlot().getRenderer();
  }
  
  @Override
  protected Plot createPlot()
  {
    barRenderer = new BarRenderer();
    stackedBarRenderer = new StackedBarRenderer();
    barRenderer3D = new BarRenderer3D();
    stackedBarRenderer3D = new StackedBarRenderer3D();
    layeredBarRenderer = new LayeredBarRenderer();
    waterfallBarRenderer = new WaterfallBarRenderer();
    // The plot starts with no dataset and the plain bar renderer, which matches rendererType 0.
    CategoryPlot plot = new CategoryPlot(null, defaultCategoryAxis(), defaultAxis(), barRenderer);
    plot.setForegroundAlpha(0.85F);
    return plot;
  }
  
  @Override
  protected void init()
  {
    super.init();
    
    // Applied to whatever renderer is on the plot at this point, so it depends on createPlot
    // having run first.
    getRenderer().setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
    
    // The first and last waterfall bars take the base paint of the active renderer, while rises
    // and falls default to green and red.
    waterfallBarRenderer.setFirstBarPaint(getRenderer().getBasePaint());
    waterfallBarRenderer.setLastBarPaint(getRenderer().getBasePaint());
    waterfallBarRenderer.setPositiveBarPaint(ChartThemeProvider.GREEN_PAINT);
    waterfallBarRenderer.setNegativeBarPaint(ChartThemeProvider.RED_PAINT);
  }
  
  public int getRendererType()
  {
    return rendererType;
  }
  
  public void setRendererType(int type)
  {
    // Boxed so it can be handed to firePropertyChange as an Object.
    Object oldValue = getRendererType();
    Object renderer = null;
    // A type outside 0 to 5 matches no case and leaves renderer null, which is still passed to
    // setRendererCopyingProperties.
    switch (type)
    {
      case BAR:
        renderer = barRenderer;
        break;
      case STACKED:
        renderer = stackedBarRenderer;
        break;
      case BAR_3D:
        renderer = barRenderer3D;
        break;
      case STACKED_3D:
        renderer = stackedBarRenderer3D;
        break;
      case LAYERED:
        renderer = layeredBarRenderer;
        break;
      case WATERFALL:
        renderer = waterfallBarRenderer;
        break;
    }
    // The swap happens before rendererType and the event change, so listeners see the new renderer
    // already in place.
    setRendererCopyingProperties((AbstractRenderer) renderer);
    rendererType = type;
    firePropertyChange(V_RENDERER_TYPE, oldValue, type);
  }
  
  public boolean getRenderAsPercentages()
  {
    // Read from the 2D stacked renderer only; the setter keeps both stacked renderers equal.
    return stackedBarRenderer.getRenderAsPercentages();
  }
  
  public void setRenderAsPercentages(boolean value)
  {
    Object oldValue = stackedBarRenderer.getRenderAsPercentages();
    stackedBarRenderer.setRenderAsPercentages(value);
    stackedBarRenderer3D.setRenderAsPercentages(value);
    firePropertyChange(V_RENDER_AS_PERCENTAGES, oldValue, value);
  }
  
  public double getXOffset()
  {
    return stackedBarRenderer3D.getXOffset();
  }
  
  public void setXOffset(double x)
  {
    Object oldValue = stackedBarRenderer3D.getXOffset();
    // The 3D renderers expose no setter for the offset, so the field is written directly
    ReflectUtils.setPrivateField(stackedBarRenderer3D, "xOffset", x);
    // Both 3D renderers get the same offset; getXOffset reads it back from the stacked one.
    ReflectUtils.setPrivateField(barRenderer3D, "xOffset", x);
    firePropertyChange(V_X_OFFSET, oldValue, x);
  }
  
  public double getYOffset()
  {
    return stackedBarRenderer3D.getYOffset();
  }
  
  public void setYOffset(double y)
  {
    Object oldValue = stackedBarRenderer3D.getYOffset();
    ReflectUtils.setPrivateField(stackedBarRenderer3D, "yOffset", y);
    ReflectUtils.setPrivateField(barRenderer3D, "yOffset", y);
    firePropertyChange(V_Y_OFFSET, oldValue, y);
  }
  
  public Paint getWallPaint()
  {
    return stackedBarRenderer3D.getWallPaint();
  }
  
  public void setWallPaint(Paint value)
  {
    Object oldValue = stackedBarRenderer3D.getWallPaint();
    stackedBarRenderer3D.setWallPaint(value);
    barRenderer3D.setWallPaint(value);
    firePropertyChange(V_WALL_PAINT, oldValue, value);
  }
  
  public HashMap<Integer, Float> getSeriesBarWidth()
  {
    // Returns the live map, not a copy; changing it does not reach layeredBarRenderer until
    // setSeriesBarWidth is called again.
    return seriesBarWidth;
  }
  
  public void setSeriesBarWidth(HashMap<Integer, Float> value)
  {
    Object oldValue = seriesBarWidth;
    // Old widths are cleared first so a series missing from the new map does not keep its previous
    // width; for example {0=0.5} after {0=0.3, 1=0.2} leaves only series 0 with a set width.
    clearRendererLists(new String[] {"seriesBarWidthList"}, layeredBarRenderer);
    
    // A null map fails here with NullPointerException after the old widths are cleared but before
    // seriesBarWidth or any event changes.
    for (Integer i : value.keySet())
      layeredBarRenderer.setSeriesBarWidth(i, value.get(i));
    
    // The caller's map is stored by reference.
    seriesBarWidth = value;
    firePropertyChange(V_SERIES_BAR_WIDTH, oldValue, value);
  }
  
  public Paint getFirstBarPaint()
  {
    return waterfallBarRenderer.getFirstBarPaint();
  }
  
  public void setFirstBarPaint(Paint value)
  {
    Object oldValue = waterfallBarRenderer.getFirstBarPaint();
    // Waterfall paints live only on waterfallBarRenderer, so they take effect only while
    // rendererType is WATERFALL.
    waterfallBarRenderer.setFirstBarPaint(value);
    firePropertyChange(V_FIRST_BAR_PAINT, oldValue, value);
  }
  
  public Paint getLastBarPaint()
  {
    return waterfallBarRenderer.getLastBarPaint();
  }
  
  public void setLastBarPaint(Paint value)
  {
    Object oldValue = waterfallBarRenderer.getLastBarPaint();
    waterfallBarRenderer.setLastBarPaint(value);
    firePropertyChange(V_LAST_BAR_PAINT, oldValue, value);
  }
  
  public Paint getNegativeBarPaint()
  {
    return waterfallBarRenderer.getNegativeBarPaint();
  }
  
  public void setNegativeBarPaint(Paint value)
  {
    Object oldValue = waterfallBarRenderer.getNegativeBarPaint();
    waterfallBarRenderer.setNegativeBarPaint(value);
    firePropertyChange(V_NEGATIVE_BAR_PAINT, oldValue, value);
  }
  
  public Paint getPositiveBarPaint()
  {
    return waterfallBarRenderer.getPositiveBarPaint();
  }
  
  public void setPositiveBarPaint(Paint value)
  {
    Object oldValue = waterfallBarRenderer.getPositiveBarPaint();
    waterfallBarRenderer.setPositiveBarPaint(value);
    firePropertyChange(V_POSITIVE_BAR_PAINT, oldValue, value);
  }
}
