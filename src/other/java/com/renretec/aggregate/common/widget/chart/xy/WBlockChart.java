package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.converters.FCPaintScaleLegend;

import java.awt.Paint;
import java.awt.Stroke;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.jfree.chart.labels.BubbleXYItemLabelGenerator;
import org.jfree.chart.labels.StandardXYZToolTipGenerator;
import org.jfree.chart.labels.XYZToolTipGenerator;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.GrayPaintScale;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.renderer.xy.AbstractXYItemRenderer;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.renderer.xy.XYShapeRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.ui.RectangleAnchor;

/**
 * Plots XYZ data with either a block renderer or a shape renderer. Both are kept, but only the one
 * installed on the plot draws.
 */
public class WBlockChart extends WXYItemRendererChart
{
  /**
   * The fields are series, then float x, y and z, added in that order by the static block below.
   */
  public static final TableFormat DATASET_FORMAT = new TableFormat(true);
  
  public static final String X = "x";
  public static final String Y = "y";
  public static final String Z = "z";
  
  /**
   * These are renderer type codes. getRendererType reports SHAPE for any installed renderer that
   * is not an XYBlockRenderer.
   */
  public static final int BLOCK = 0;
  public static final int SHAPE = 1;
  
  public static final String V_RENDERER_TYPE = "rendererType";
  public static final String V_BLOCK_WIDTH = "blockWidth";
  public static final String V_BLOCK_HEIGHT = "blockHeight";
  public static final String V_BLOCK_ANCHOR = "blockAnchor";
  public static final String V_PAINT_SCALE = "paintScale";
  public static final String V_BUBBLE_BASE_ITEM_LABEL_GENERATOR = "bubbleBaseItemLabelGenerator";
  public static final String V_XYZ_BASE_TOOL_TIP_GENERATOR = "XYZBaseToolTipGenerator";
  public static final String V_DRAW_OUTLINES = "drawOutlines";
  public static final String V_GUIDE_LINE_PAINT = "guideLinePaint";
  public static final String V_GUIDE_LINE_STROKE = "guideLineStroke";
  public static final String V_GUIDE_LINES_VISIBLE = "guideLinesVisible";
  public static final String V_USE_FILL_PAINT = "useFillPaint";
  public static final String V_USE_OUTLINE_PAINT = "useOutlinePaint";
  public static final String V_PAINT_SCALE_LEGEND = "paintScaleLegends";
  
  static
  {
    DATASET_FORMAT.addField(SERIES_FORMAT);
    DATASET_FORMAT.addField("<" + X + "><F><D=" + Res.get().getString("chX") + ">");
    DATASET_FORMAT.addField("<" + Y + "><F><D=" + Res.get().getString("chY") + ">");
    DATASET_FORMAT.addField("<" + Z + "><F><D=" + Res.get().getString("chZ") + ">");
  }
  
  private XYBlockRenderer blockRenderer;
  private XYShapeRenderer shapeRenderer;
  private List<PaintScaleLegend> paintScaleLegend;

  public WBlockChart(String name)
  {
    super(
      name, "blockChart", WBlockChartContext.class, Cres.get().getString("wBlockChart"), "gb_component_chart_block", "ls_widgets_charts_block"
    );
  }
  
  @Override
  public WBlockChart clone()
  {
    WBlockChart clone = (WBlockChart) super.clone();
    // The clone gets its own list and its own renderers, but the list holds the same legend
    // objects as the original.
    clone.paintScaleLegend = new LinkedList<PaintScaleLegend>(paintScaleLegend);
    try
    {
      clone.blockRenderer = (XYBlockRenderer) blockRenderer.clone();
      clone.shapeRenderer = (XYShapeRenderer) shapeRenderer.clone();
    }
    catch (CloneNotSupportedException e)
    {
      // CloneNotSupportedException is rethrown unchecked because this clone declares no checked
      // exception.
      throw new IllegalStateException(e.getMessage(), e);
    }
    return clone;
  }
  
  @Override
  protected DataTable createDefaultSourceData()
  {
    // Sample grid whose z value falls off with the distance from the center
    DataTable res = new DataTable(DATASET_FORMAT);
    // The step is range / 4 = 25 in integer arithmetic, so x and y each take 9 values from -100 to
    // 100, giving 81 records. Stored coordinates are shifted to 0..200.
    int range = 100;
    // z = 1 - (x² + y²) / 20000, which is 1 at the center, 0.5 at an edge midpoint such as (100,
    // 0), and 0 at the corners.
    int maxDistanceSquared = 2 * range * range;
    for (float x = -range; x <= range; x += range / 4)
      for (float y = -range; y <= range; y += range / 4)
        res.addRecord(new Object[]{SERIES_I, x + range, y + range, 1 - (x * x + y * y) / maxDistanceSquared});
    
    return res;
  }
  
  @Override
  protected Plot createPlot()
  {
    // both renderers share one paint scale
    blockRenderer = new XYBlockRenderer();
    // Blocks 20 units wide on the 25-unit default grid leave 5-unit gaps between them.
    blockRenderer.setBlockWidth(20.0);
    blockRenderer.setBlockHeight(20.0);
    
    shapeRenderer = new XYShapeRenderer();
    
    // The default z values lie in 0..1, inside this scale's range. The same instance goes to both
    // renderers.
    GrayPaintScale paintScale = new GrayPaintScale(0.0, 1.03);
    blockRenderer.setPaintScale(paintScale);
    shapeRenderer.setPaintScale(paintScale);
    
    // The plot starts with no dataset and with the block renderer, so the initial type is BLOCK.
    return new XYPlot(null, defaultAxis(), defaultAxis(), blockRenderer);
  }
  
  @Override
  protected void init()
  {
    super.init();
    getPlot().setRangeTickBandPaint(null);
    setBaseItemLabelGenerator(new BubbleXYItemLabelGenerator());
    setBaseToolTipGenerator(new StandardXYZToolTipGenerator());
    // The list must be non-null before setPaintScaleLegends runs, because that method iterates the
    // old list to remove its subtitles.
    paintScaleLegend = new LinkedList<PaintScaleLegend>();
    PaintScaleLegend psl = new FCPaintScaleLegend().convertToBean(new DataTable(FCPaintScaleLegend.FORMAT, 1), null);
    // The stored list is the fixed-size Arrays.asList view until it is replaced.
    setPaintScaleLegends(Arrays.asList(psl));
  }
  
  @Override
  public AbstractXYItemRenderer getRenderer()
  {
    return (AbstractXYItemRenderer) getPlot().getRenderer();
  }
  
  public int getRendererType()
  {
    return getRenderer() instanceof XYBlockRenderer ? BLOCK : SHAPE;
  }
  
  public void setRendererType(int type)
  {
    // The old type is read before the switch so the event carries both values. Any type other than
    // BLOCK selects the shape renderer.
    Object oldValue = getRendererType();
    setRendererCopyingProperties((AbstractRenderer) (type == BLOCK ? blockRenderer : shapeRenderer));
    firePropertyChange(V_RENDERER_TYPE, oldValue, type);
  }
  
  /**
   * Returns the generator for labels associated with items in the chart.
   * 
   * @return The generator (possibly <code>null</code>).
   */
  public BubbleXYItemLabelGenerator getBubbleBaseItemLabelGenerator()
  {
    // This reads the block renderer whatever the current type is. It throws ClassCastException if
    // that renderer holds a generator of another type.
    return (BubbleXYItemLabelGenerator) blockRenderer.getBaseItemLabelGenerator();
  }
  
  public void setBubbleBaseItemLabelGenerator(BubbleXYItemLabelGenerator value)
  {
    Object oldValue = blockRenderer.getBaseItemLabelGenerator();
    blockRenderer.setBaseItemLabelGenerator(value);
    firePropertyChange(V_BUBBLE_BASE_ITEM_LABEL_GENERATOR, oldValue, value);
    
  }
  
  /**
   * Returns the tool tip generator for the renderer.
   * 
   * @return The tool tip generator (possibly <code>null</code>).
   */
  public XYZToolTipGenerator getXYZBaseToolTipGenerator()
  {
    return (XYZToolTipGenerator) blockRenderer.getBaseToolTipGenerator();
  }
  
  public void setXYZBaseToolTipGenerator(XYZToolTipGenerator value)
  {
    Object oldValue = blockRenderer.getBaseToolTipGenerator();
    blockRenderer.setBaseToolTipGenerator(value);
    firePropertyChange(V_XYZ_BASE_TOOL_TIP_GENERATOR, oldValue, value);
    
  }
  
  /**
   * Returns the anchor for drawing each block.
   * 
   * @return The anchor (never <code>null</code>).
   */
  public RectangleAnchor getBlockAnchor()
  {
    return blockRenderer.getBlockAnchor();
  }
  
  public void setBlockAnchor(RectangleAnchor value)
  {
    Object oldValue = blockRenderer.getBlockAnchor();
    blockRenderer.setBlockAnchor(value);
    firePropertyChange(V_BLOCK_ANCHOR, oldValue, value);
  }
  
  /**
   * Returns the block height.
   * 
   * @return The block height (in data space units).
   */
  public double getBlockHeight()
  {
    return blockRenderer.getBlockHeight();
  }
  
  public void setBlockHeight(double value)
  {
    Object oldValue = blockRenderer.getBlockHeight();
    blockRenderer.setBlockHeight(value);
    firePropertyChange(V_BLOCK_HEIGHT, oldValue, value);
  }
  
  /**
   * Returns the block width.
   * 
   * @return The block width (in data space units).
   */
  public double getBlockWidth()
  {
    return blockRenderer.getBlockWidth();
  }
  
  public void setBlockWidth(double value)
  {
    Object oldValue = blockRenderer.getBlockWidth();
    blockRenderer.setBlockWidth(value);
    firePropertyChange(V_BLOCK_WIDTH, oldValue, value);
  }
  
  /**
   * Returns <code>true</code> if the outlines should be drawn, and <code>false</code> otherwise.
   * 
   * @return A boolean.
   * 
   * @see #setDrawOutlines(boolean)
   */
  public boolean getDrawOutlines()
  {
    // The shape-renderer properties below are read and written on shapeRenderer even while the
    // block renderer is installed.
    return shapeRenderer.getDrawOutlines();
  }
  
  public void setDrawOutlines(boolean value)
  {
    Object oldValue = shapeRenderer.getDrawOutlines();
    shapeRenderer.setDrawOutlines(value);
    firePropertyChange(V_DRAW_OUTLINES, oldValue, value);
  }
  
  /**
   * Returns the guide line paint.
   * 
   * @return The guide line paint.
   */
  public Paint getGuideLinePaint()
  {
    return shapeRenderer.getGuideLinePaint();
  }
  
  public void setGuideLinePaint(Paint value)
  {
    Object oldValue = shapeRenderer.getGuideLinePaint();
    shapeRenderer.setGuideLinePaint(value);
    firePropertyChange(V_GUIDE_LINE_PAINT, oldValue, value);
  }
  
  /**
   * Returns the guide line stroke.
   * 
   * @return The guide line stroke.
   */
  public Stroke getGuideLineStroke()
  {
    return shapeRenderer.getGuideLineStroke();
  }
  
  public void setGuideLineStroke(Stroke value)
  {
    Object oldValue = shapeRenderer.getGuideLineStroke();
    shapeRenderer.setGuideLineStroke(value);
    firePropertyChange(V_GUIDE_LINE_STROKE, oldValue, value);
  }
  
  /**
   * Returns whether guide lines are visible.
   * 
   * @return <code>true</code> if guide lines are visible.
   */
  public boolean isGuideLinesVisible()
  {
    return shapeRenderer.isGuideLinesVisible();
  }
  
  public void setGuideLinesVisible(boolean value)
  {
    Object oldValue = shapeRenderer.isGuideLinesVisible();
    shapeRenderer.setGuideLinesVisible(value);
    firePropertyChange(V_GUIDE_LINES_VISIBLE, oldValue, value);
  }
  
  /**
   * Returns the number of passes through the dataset.
   * 
   * @return The number of passes.
   */
  public int getPassCount()
  {
    return shapeRenderer.getPassCount();
  }
  
  /**
   * Returns a boolean that indicates whether or not the renderer should use the renderer's fill paint to fill items.
   * The alternative is to use the series fill paint.
   * 
   * @return A boolean.
   * 
   * @see #setUseFillPaint(boolean)
   */
  public boolean getUseFillPaint()
  {
    return shapeRenderer.getUseFillPaint();
  }
  
  public void setUseFillPaint(boolean value)
  {
    Object oldValue = shapeRenderer.getUseFillPaint();
    shapeRenderer.setUseFillPaint(value);
    firePropertyChange(V_USE_FILL_PAINT, oldValue, value);
  }
  
  /**
   * Returns a boolean that indicates whether or not the renderer should use the renderer's outline paint to draw item
   * outlines. The alternative is to use the series paint.
   * 
   * @return A boolean.
   * 
   * @see #setUseOutlinePaint(boolean)
   */
  public boolean getUseOutlinePaint()
  {
    return shapeRenderer.getUseOutlinePaint();
  }
  
  /**
   * Sets the 'use outline paint' flag of the shape renderer and fires a property change.
   * 
   * @param value a boolean.
   * 
   * @see #getUseOutlinePaint()
   */
  public void setUseOutlinePaint(boolean value)
  {
    Object oldValue = shapeRenderer.getUseOutlinePaint();
    shapeRenderer.setUseOutlinePaint(value);
    firePropertyChange(V_USE_OUTLINE_PAINT, oldValue, value);
  }
  
  /**
   * Returns the scale used to translate a Z value into a color.
   * 
   * @return The scale (never <code>null</code>).
   * 
   * @see #setPaintScale(PaintScale)
   */
  public PaintScale getPaintScale()
  {
    // Any installed renderer that is not a block renderer is treated as an XYShapeRenderer.
    if (getRenderer() instanceof XYBlockRenderer)
    {
      return ((XYBlockRenderer) getRenderer()).getPaintScale();
    }
    else
    {
      return ((XYShapeRenderer) getRenderer()).getPaintScale();
    }
  }
  
  public void setPaintScale(PaintScale value)
  {
    // Only the installed renderer receives the new scale; the other renderer keeps its previous
    // one.
    Object oldValue = getPaintScale();
    if (getRenderer() instanceof XYBlockRenderer)
    {
      ((XYBlockRenderer) getRenderer()).setPaintScale(value);
    }
    else
    {
      ((XYShapeRenderer) getRenderer()).setPaintScale(value);
    }
    // Every legend follows the new scale so it matches the installed renderer.
    for (PaintScaleLegend scaleLegend : paintScaleLegend)
    {
      scaleLegend.setScale(value);
    }
    firePropertyChange(V_PAINT_SCALE, oldValue, value);
  }
  
  public List<PaintScaleLegend> getPaintScaleLegends()
  {
    return paintScaleLegend;
  }
  
  public void setPaintScaleLegends(List<PaintScaleLegend> legend)
  {
    Object oldValue = paintScaleLegend;
    // Old legends are removed from the chart's subtitles before the new ones are added. A null
    // argument throws on iteration.
    for (PaintScaleLegend l : paintScaleLegend)
    {
      getChart().removeSubtitle(l);
    }
    
    for (PaintScaleLegend l : legend)
    {
      // Each new legend takes the installed renderer's current scale.
      l.setScale(getPaintScale());
      getChart().addSubtitle(l);
    }
    
    // The list is stored as given, not copied, and getPaintScaleLegends returns this same
    // reference.
    paintScaleLegend = legend;
    firePropertyChange(V_PAINT_SCALE_LEGEND, oldValue, legend);
  }
}
