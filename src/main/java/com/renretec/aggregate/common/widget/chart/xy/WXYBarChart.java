/*
 * Presents a JFreeChart XYPlot as an XY bar chart widget and exposes its bar settings as
 * properties that fire change events. createPlot builds three renderers (plain, stacked and
 * clustered) and installs the plain one. setRendererType swaps which of them the plot uses. Most
 * accessors act on whichever renderer is installed at the moment, but the percentage and
 * centre-at-start settings always act on the stacked and clustered instances. The X-interval
 * settings are only held as fields here, and WXYBarChartContext reads them when it builds the
 * dataset.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;
import com.renretec.aggregate.common.widget.chart.properties.ItemLabelPositionProperties;
import com.renretec.aggregate.common.widget.context.WAbstractContext;

import java.awt.Shape;
import java.util.Random;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.xy.ClusteredXYBarRenderer;
import org.jfree.chart.renderer.xy.GradientXYBarPainter;
import org.jfree.chart.renderer.xy.StackedXYBarRenderer;
import org.jfree.chart.renderer.xy.XYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;

public class WXYBarChart extends WXYItemRendererChart
{
  /**
   * Column layout of the source table: a series column, then x, xLow, xHigh, yLow and yHigh, added
   * in that order by the static block below.
   */
  public static final TableFormat DATASET_FORMAT = new TableFormat(true);
  
  public static final String X = "x";
  public static final String X_LOW = "xLow";
  public static final String X_HIGH = "xHigh";
  public static final String Y_LOW = "yLow";
  public static final String Y_HIGH = "yHigh";
  
  public static final String V_USE_X_INTERVAL = "useXInterval";
  public static final String V_X_INTERVAL_WIDTH = "xIntervalWidth";
  public static final String V_AUTO_X_INTERVAL = "autoXInterval";
  public static final String V_MARGIN = "margin";
  public static final String V_DRAW_BAR_OUTLINE = "drawBarOutline";
  public static final String V_BASE = "base";
  public static final String V_USE_Y_INTERVAL = "useYInterval";
  public static final String V_BAR_ALIGNMENT_FACTOR = "barAlignmentFactor";
  public static final String V_BAR_PAINTER = "barPainter";
  public static final String V_SHADOWS_VISIBLE = "shadowsVisible";
  public static final String V_SHADOW_X_OFFSET = "shadowXOffset";
  public static final String V_SHADOW_Y_OFFSET = "shadowYOffset";
  public static final String V_LEGEND_BAR = "legendBar";
  public static final String V_ITEM_LABEL_POSITION_FALLBACK = "itemLabelPositionFallback";
  public static final String V_RENDER_AS_PERCENTAGES = "renderAsPercentages";
  public static final String V_CENTER_BAR_AT_START_VALUE = "centerBarAtStartValue";
  
  public static final String V_RENDERER_TYPE = "rendererType";
  /**
   * The renderer type codes are 0, 1 and 3, not 0 to 2. WXYBarChartContext's enablement bindings
   * compare against the literals 1 and 3, so these values must stay in step with them.
   */
  public static final int SIMPLE = 0;
  public static final int STACKED = 1;
  public static final int CLUSTERED = 3;
  
  /**
   * createDefaultSourceData builds positional record arrays, so the field order set here (series,
   * x, xLow, xHigh, yLow, yHigh) must match those arrays.
   */
  static
  {
    DATASET_FORMAT.addField(SERIES_FORMAT);
    DATASET_FORMAT.addField("<" + X + "><F><D=" + Res.get().getString("chX") + ">");
    DATASET_FORMAT.addField("<" + X_LOW + "><F><D=" + Res.get().getString("chXLow") + ">");
    DATASET_FORMAT.addField("<" + X_HIGH + "><F><D=" + Res.get().getString("chXHigh") + ">");
    DATASET_FORMAT.addField("<" + Y_LOW + "><F><D=" + Res.get().getString("chYLow") + ">");
    DATASET_FORMAT.addField("<" + Y_HIGH + "><F><D=" + Res.get().getString("chYHigh") + ">");
  }
  
  /**
   * These three settings change how the dataset is built, not how the renderer draws, so they are
   * plain fields. WXYBarChartContext.buildDataset reads them.
   */
  private boolean useXInterval = true;
  private int xIntervalWidth = 1;
  private boolean autoXInterval = true;
  
  /**
   * All three renderers are created once in createPlot and kept for the chart's lifetime.
   * setRendererType only picks one of them, and the percentage and centre-at-start properties use
   * their own instance whichever one is installed.
   */
  private XYBarRenderer xyBarRenderer;
  private StackedXYBarRenderer stackedXYBarRenderer;
  private ClusteredXYBarRenderer clusteredXYBarRenderer;
  
  public WXYBarChart(String name)
  {
    super(name, "xyBarChart", WXYBarChartContext.class, Cres.get().getString("wXYBarChart"), "gb_component_chart_bar_xy", "ls_widgets_charts_bar_xy");
  }
  
  @Override
  public WXYBarChart clone()
  {
    // The copy's renderer fields are reassigned to renderer clones, so the copy and this chart
    // never hold the same renderer instances in these fields.
    WXYBarChart clone = (WXYBarChart)super.clone();
    try
    {
      clone.xyBarRenderer = (XYBarRenderer)xyBarRenderer.clone();
      clone.stackedXYBarRenderer = (StackedXYBarRenderer)stackedXYBarRenderer.clone();
      clone.clusteredXYBarRenderer = (ClusteredXYBarRenderer)clusteredXYBarRenderer.clone();
      
      // Round-trips the legend shape through FCShape's table form and sets the result on the
      // clone, which also fires a legend-bar change on the clone.
      if (getRenderer() != null)
        clone.setLegendBar(FCShape.toBean(FCShape.toTable(getLegendBar())));
      
      return clone;
    }
    catch (CloneNotSupportedException e)
    {
      // Renderer cloning declares a checked exception, so it is rethrown unchecked to keep clone()
      // free of checked exceptions.
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
  
  @Override
  protected void init()
  {
    super.init();
    // Replaces the installed renderer's bar painter with a GradientXYBarPainter built from
    // all-zero arguments. Only the renderer in the plot at this moment gets this painter.
    getRenderer().setBarPainter(new GradientXYBarPainter(0.0, 0.0, 0.0));
  }
  
  @Override
  protected DataTable createDefaultSourceData()
  {
    DataTable res = new DataTable(WAbstractContext.createListFormat(DATASET_FORMAT));
    // A fixed seed makes the sample bars come out identical on every run.
    Random generator = new Random(1234567L);
    
    for (float i = 1; i < 5; i++)
    {
      float y = generator.nextInt(100);
      res.addRecord(new Object[] {SERIES_I, i, i - 0.3f, i + 0.3f, y - 10, y + 20});
    }
    for (float i = 0; i < 4; i++)
    {
      float y = generator.nextInt(100) + 100;
      res.addRecord(new Object[] {SERIES_II, i, i - 0.5f, i + 0.5f, y - 30, y + 40});
    }
    for (float i = 0; i < 5; i++)
    {
      float y = generator.nextInt(100) + 200;
      res.addRecord(new Object[] {SERIES_III, i, i - 0.7f, i + 0.7f, y - 50, y + 60});
    }
    
    return res;
  }
  
  @Override
  public XYBarRenderer getRenderer()
  {
    // The cast holds for all three renderers, because StackedXYBarRenderer and
    // ClusteredXYBarRenderer both extend XYBarRenderer.
    return (XYBarRenderer)getPlot().getRenderer();
  }
  
  @Override
  protected Plot createPlot()
  {
    xyBarRenderer = new XYBarRenderer();
    // Only the plain renderer gets this margin. The stacked and clustered renderers keep their
    // JFreeChart defaults.
    xyBarRenderer.setMargin(0.3);
    stackedXYBarRenderer = new StackedXYBarRenderer();
    clusteredXYBarRenderer = new ClusteredXYBarRenderer();
    NumberAxis xAxis = defaultAxis();
    // Stops the x range from being stretched back to zero, so data starting at x = 1 is not padded
    // out to 0.
    xAxis.setAutoRangeIncludesZero(false);
    
    // The plot starts with no dataset. WXYBarChartContext.buildDataset supplies one later.
    XYPlot plot = new XYPlot(null, xAxis, defaultAxis(), xyBarRenderer);
    // Partial transparency lets overlapping bars from different series show through one another.
    plot.setForegroundAlpha(0.85f);
    
    return plot;
  }
  
  public int getRendererType()
  {
    // Both subclasses are XYBarRenderer instances, so they must be tested before falling back to
    // SIMPLE. Neither extends the other, so their order between themselves does not matter.
    if (getRenderer() instanceof ClusteredXYBarRenderer)
      return CLUSTERED;
    
    if (getRenderer() instanceof StackedXYBarRenderer)
      return STACKED;
    
    return SIMPLE;
  }
  
  public void setRendererType(int t)
  {
    // Captured before the swap so the event can report the previous type.
    Object o = Integer.valueOf(getRendererType());
    
    AbstractRenderer renderer = null;
    if (t == SIMPLE)
      renderer = xyBarRenderer;
    if (t == STACKED)
      renderer = stackedXYBarRenderer;
    if (t == CLUSTERED)
      renderer = clusteredXYBarRenderer;
    
    // buildDataset picks the dataset class partly by renderer type (stacked always gets a table
    // dataset). Clearing first avoids leaving a dataset of the wrong kind attached to the new
    // renderer.
    getPlot().setDataset(null);
    setRendererCopyingProperties(renderer);
    
    // Fired after the swap, so listeners that query the chart see the new renderer.
    firePropertyChange(V_RENDERER_TYPE, o, t);
  }
  
  public boolean getUseXInterval()
  {
    return useXInterval;
  }
  
  public void setUseXInterval(boolean value)
  {
    // The old value is boxed before assignment so the change event carries both values. The other
    // setters below follow the same capture, set and fire order.
    Boolean b = useXInterval;
    
    useXInterval = value;
    
    firePropertyChange(V_USE_X_INTERVAL, b, value);
  }
  
  public int getxIntervalWidth()
  {
    return xIntervalWidth;
  }
  
  public void setxIntervalWidth(int xIntervalWidth)
  {
    Integer integer = this.xIntervalWidth;
    
    this.xIntervalWidth = xIntervalWidth;
    
    firePropertyChange(V_X_INTERVAL_WIDTH, integer, xIntervalWidth);
  }
  
  public boolean getAutoXInterval()
  {
    return autoXInterval;
  }
  
  public void setAutoXInterval(boolean autoXInterval)
  {
    Boolean b = this.autoXInterval;
    
    this.autoXInterval = autoXInterval;
    
    firePropertyChange(V_AUTO_X_INTERVAL, b, autoXInterval);
  }
  
  public double getBarAlignmentFactor()
  {
    // Renderer-backed getters read the installed renderer, so after setRendererType they report
    // that renderer's own values.
    return getRenderer().getBarAlignmentFactor();
  }
  
  public void setBarAlignmentFactor(double value)
  {
    Object o = Double.valueOf(getRenderer().getBarAlignmentFactor());
    getRenderer().setBarAlignmentFactor(value);
    firePropertyChange(V_BAR_ALIGNMENT_FACTOR, o, value);
  }
  
  public XYBarPainter getBarPainter()
  {
    return getRenderer().getBarPainter();
  }
  
  public void setBarPainter(XYBarPainter value)
  {
    // The old value is the painter reference itself, which is not copied, so listeners receive the
    // same instance the renderer held.
    Object o = getRenderer().getBarPainter();
    getRenderer().setBarPainter(value);
    firePropertyChange(V_BAR_PAINTER, o, value);
  }
  
  public double getBase()
  {
    return getRenderer().getBase();
  }
  
  public void setBase(double value)
  {
    Object o = Double.valueOf(getRenderer().getBase());
    getRenderer().setBase(value);
    firePropertyChange(V_BASE, o, value);
  }
  
  public boolean isDrawBarOutline()
  {
    return getRenderer().isDrawBarOutline();
  }
  
  public void setDrawBarOutline(boolean value)
  {
    Object o = Boolean.valueOf(getRenderer().isDrawBarOutline());
    getRenderer().setDrawBarOutline(value);
    firePropertyChange(V_DRAW_BAR_OUTLINE, o, value);
  }
  
  public Shape getLegendBar()
  {
    return getRenderer().getLegendBar();
  }
  
  public void setLegendBar(Shape value)
  {
    Object o = getRenderer().getLegendBar();
    getRenderer().setLegendBar(value);
    firePropertyChange(V_LEGEND_BAR, o, value);
  }
  
  public double getMargin()
  {
    return getRenderer().getMargin();
  }
  
  public void setMargin(double value)
  {
    Object o = Double.valueOf(getRenderer().getMargin());
    getRenderer().setMargin(value);
    firePropertyChange(V_MARGIN, o, value);
  }
  
  public ItemLabelPositionProperties getItemLabelPositionFallback()
  {
    // Builds a new properties object from both fallback positions on each call. Changing the
    // returned object does not affect the renderer until it is passed to the setter.
    return new ItemLabelPositionProperties(getRenderer().getPositiveItemLabelPositionFallback(), getRenderer().getNegativeItemLabelPositionFallback());
  }
  
  public void setItemLabelPositionFallback(ItemLabelPositionProperties value)
  {
    // value must be non-null. The event's old value is only the positive fallback position, while
    // its new value is the whole properties object.
    Object o = getRenderer().getPositiveItemLabelPositionFallback();
    getRenderer().setPositiveItemLabelPositionFallback(value.getPositiveItemLabelPosition());
    getRenderer().setNegativeItemLabelPositionFallback(value.getNegativeItemLabelPosition());
    firePropertyChange(V_ITEM_LABEL_POSITION_FALLBACK, o, value);
  }
  
  public double getShadowXOffset()
  {
    return getRenderer().getShadowXOffset();
  }
  
  public void setShadowXOffset(double value)
  {
    Object o = Double.valueOf(getRenderer().getShadowXOffset());
    getRenderer().setShadowXOffset(value);
    firePropertyChange(V_SHADOW_X_OFFSET, o, value);
  }
  
  public double getShadowYOffset()
  {
    return getRenderer().getShadowYOffset();
  }
  
  public void setShadowYOffset(double value)
  {
    Object o = Double.valueOf(getRenderer().getShadowYOffset());
    getRenderer().setShadowYOffset(value);
    firePropertyChange(V_SHADOW_Y_OFFSET, o, value);
  }
  
  public boolean getShadowsVisible()
  {
    return getRenderer().getShadowsVisible();
  }
  
  public void setShadowsVisible(boolean value)
  {
    Object o = Boolean.valueOf(getRenderer().getShadowsVisible());
    // JFreeChart names this setter setShadowVisible, singular, though the getter is
    // getShadowsVisible.
    getRenderer().setShadowVisible(value);
    firePropertyChange(V_SHADOWS_VISIBLE, o, value);
  }
  
  public boolean getUseYInterval()
  {
    return getRenderer().getUseYInterval();
  }
  
  public void setUseYInterval(boolean value)
  {
    Object o = Boolean.valueOf(getRenderer().getUseYInterval());
    getRenderer().setUseYInterval(value);
    firePropertyChange(V_USE_Y_INTERVAL, o, value);
  }
  
  public boolean getRenderAsPercentages()
  {
    // Always reads the stacked renderer, so the setting survives type switches and only takes
    // effect while the stacked type is installed. The context enables this field only for type 1.
    return stackedXYBarRenderer.getRenderAsPercentages();
  }
  
  public void setRenderAsPercentages(boolean value)
  {
    Object o = Boolean.valueOf(stackedXYBarRenderer.getRenderAsPercentages());
    stackedXYBarRenderer.setRenderAsPercentages(value);
    firePropertyChange(V_RENDER_AS_PERCENTAGES, o, value);
  }
  
  public Boolean getCenterBarAtStartValue()
  {
    // ClusteredXYBarRenderer has no public accessor for this flag, so it is read and written
    // through reflection on its private field.
    return (Boolean)ReflectUtils.getPrivateField(clusteredXYBarRenderer, "centerBarAtStartValue");
  }
  
  public void setCenterBarAtStartValue(Boolean value)
  {
    Object o = getCenterBarAtStartValue();
    ReflectUtils.setPrivateField(clusteredXYBarRenderer, "centerBarAtStartValue", value);
    firePropertyChange(V_CENTER_BAR_AT_START_VALUE, o, value);
  }
}
