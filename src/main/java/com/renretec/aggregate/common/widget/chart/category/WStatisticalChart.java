/*
 * Statistical category chart widget that draws, for each series and category, a mean with a
 * deviation, using either a bar renderer or a line-and-shape renderer. createPlot builds both
 * renderers and installs the line one. setRendererType then hands the chosen renderer to
 * setRendererCopyingProperties to switch the plot. Line and shape properties read and write only
 * the line renderer. Item margin, error indicator paint and error indicator stroke are written to
 * both renderers, so they still hold after a switch. Each setter reads the old value before
 * changing anything and fires a property change with the old and new values.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.Res;

import java.awt.Paint;
import java.awt.Stroke;
import java.util.Map;

import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.AbstractCategoryItemRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StatisticalBarRenderer;
import org.jfree.chart.renderer.category.StatisticalLineAndShapeRenderer;
import org.jfree.util.BooleanList;

public class WStatisticalChart extends WAbstractBarChart
{
  /**
   * Source data layout with the columns series, category, mean, deviation. The static block below
   * adds them in that order, which is the argument order used by addRecord in
   * createDefaultSourceData.
   */
  public static final TableFormat DATASET_FORMAT = new TableFormat(true);
  public static final String MEAN = "mean";
  public static final String DEVIATION = "deviation";
  
  public static final String V_BASE_LINES_VISIBLE = "baseLinesVisible";
  public static final String V_BASE_SHAPES_VISIBLE = "baseShapesVisible";
  public static final String V_BASE_SHAPES_FILLED = "baseShapesFilled";
  public static final String V_USE_FILL_PAINT = "useFillPaint";
  public static final String V_DRAW_OUTLINES = "drawOutlines";
  public static final String V_USE_OUTLINE_PAINT = "useOutlinePaint";
  public static final String V_USE_SERIES_OFFSET = "useSeriesOffset";
  
  public static final String V_SERIES_LINES_VISIBLE = "seriesLinesVisible";
  public static final String V_SERIES_SHAPES_VISIBLE = "seriesShapesVisible";
  public static final String V_SERIES_SHAPES_FILLED = "seriesShapesFilled";
  
  /**
   * These hold the same strings as the V_SERIES_* keys. They are passed to booleanMap, and they
   * match the private renderer field names that the series setters clear by reflection.
   */
  public static final String SERIES_LINES_VISIBLE = "seriesLinesVisible";
  public static final String SERIES_SHAPES_VISIBLE = "seriesShapesVisible";
  public static final String SERIES_SHAPES_FILLED = "seriesShapesFilled";
  
  public static final String V_ERROR_INDICATOR_PAINT = "errorIndicatorPaint";
  public static final String V_ERROR_INDICATOR_STROKE = "errorIndicatorStroke";
  public static final String V_RENDERER_TYPE = "rendererType";
  
  /**
   * These values are stored in rendererType and offered as selection values by the context's
   * VFT_RENDERER_TYPE. Only these two values pick a renderer in setRendererType.
   */
  public static final int BAR = 0;
  public static final int LINE = 1;
  
  /**
   * Starts as LINE to match createPlot, which installs lineRenderer in the plot.
   */
  private int rendererType = LINE;
  /**
   * Both renderers stay alive for the widget's whole life, but the plot holds only one at a time.
   * Settings shared by both renderers are written to each of them.
   */
  private StatisticalBarRenderer barRenderer;
  private StatisticalLineAndShapeRenderer lineRenderer;
  
  /**
   * The order of addField sets the column order that createDefaultSourceData and the context's
   * expressions rely on.
   */
  static
  {
    DATASET_FORMAT.addField(SERIES_FORMAT);
    DATASET_FORMAT.addField(CATEGORY_FORMAT);
    DATASET_FORMAT.addField("<" + MEAN + "><F><D=" + Res.get().getString("chMean") + ">");
    DATASET_FORMAT.addField("<" + DEVIATION + "><F><D=" + Res.get().getString("chDeviation") + ">");
  }
  
  public WStatisticalChart(final String id)
  {
    super(id, "statisticalChart", WStatisticalChartContext.class, Cres.get().getString("wStatisticalChart"), "gb_component_chart_statistical", "ls_widgets_charts_statistical");
  }
  
  @Override
  public WStatisticalChart clone()
  {
    // Each renderer is cloned and assigned to the copy, so later edits on one widget do not reach
    // the other widget's renderers.
    WStatisticalChart clone = (WStatisticalChart) super.clone();
    
    try
    {
      clone.barRenderer = (StatisticalBarRenderer) barRenderer.clone();
      clone.lineRenderer = (StatisticalLineAndShapeRenderer) lineRenderer.clone();
      return clone;
      
    }
    catch (CloneNotSupportedException e)
    {
      // JFreeChart renderer clone declares CloneNotSupportedException, and this override declares
      // none, so the exception is wrapped as unchecked.
      throw new IllegalStateException(e.getMessage(), e);
    }
  }
  
  @Override
  protected DataTable createDefaultSourceData()
  {
    DataTable dataset = new DataTable(DATASET_FORMAT);
    
    dataset.addRecord(SERIES_I, CATEGORY_TXT + " 1", 100f, 24f);
    dataset.addRecord(SERIES_I, CATEGORY_TXT + " 2", 150f, 44f);
    dataset.addRecord(SERIES_I, CATEGORY_TXT + " 3", 130f, 21f);
    dataset.addRecord(SERIES_I, CATEGORY_TXT + " 4", 70f, 13f);
    
    dataset.addRecord(SERIES_II, CATEGORY_TXT + " 1", 220f, 24f);
    dataset.addRecord(SERIES_II, CATEGORY_TXT + " 2", 180f, 44f);
    dataset.addRecord(SERIES_II, CATEGORY_TXT + " 3", 280f, 21f);
    dataset.addRecord(SERIES_II, CATEGORY_TXT + " 4", 170f, 13f);
    
    return dataset;
  }
  
  @Override
  public AbstractCategoryItemRenderer getRenderer()
  {
    // Returns whichever renderer the plot currently holds, bar or line, so callers always see the
    // active one.
    return (AbstractCategoryItemRenderer) getPlot().getRenderer();
  }
  
  @Override
  protected Plot createPlot()
  {
    // The renderer fields are assigned only here and in clone, so the getters and setters below
    // need createPlot to have run first.
    barRenderer = new StatisticalBarRenderer();
    lineRenderer = new StatisticalLineAndShapeRenderer();
    
    // Only the line renderer gets an item label generator here.
    lineRenderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
    
    // The plot starts with no dataset and with the line renderer, which agrees with the default
    // rendererType.
    return new CategoryPlot(null, defaultCategoryAxis(), defaultAxis(), lineRenderer);
  }
  
  @Override
  public BarRenderer getBarRenderer()
  {
    // Returns the bar renderer even while the line renderer is active, so base-class bar settings
    // still land on it for a later switch.
    return barRenderer;
  }
  
  public LineAndShapeRenderer getLASRenderer()
  {
    return lineRenderer;
  }

  public int getRendererType()
  {
    return rendererType;
  }

  public void setRendererType(int rendererType)
  {
    // The old type is captured before the switch so the property change event carries both the old
    // and the new value.
    Object source = getRendererType();
    AbstractRenderer renderer = null;
    switch (rendererType)
    {
      case BAR:
        renderer = barRenderer;
        break;
      case LINE:
        renderer = lineRenderer;
        break;
    }
    
    // The renderer is swapped before the field is set and the event fires, so listeners already
    // see the new renderer in the plot.
    setRendererCopyingProperties(renderer);
    this.rendererType = rendererType;
    firePropertyChange(V_RENDERER_TYPE, source, rendererType);
  }

  public Map<Integer, Boolean> getSeriesLinesVisible()
  {
    // Series flags always come from the line renderer, whatever renderer is active.
    return booleanMap(getLASRenderer(), SERIES_LINES_VISIBLE);
  }

  @SuppressWarnings("unchecked")
  public void setSeriesLinesVisible(Map<Integer, Boolean> seriesVisible)
  {
    // The private flag list is cleared first, so series missing from the new map lose their old
    // explicit flags. For example, old flags {0:true, 2:false} replaced by {1:true} leave only
    // series 1 with an explicit flag, and series 0 and 2 fall back to the base setting.
    Object source = getSeriesLinesVisible();
    ((BooleanList) ReflectUtils.getPrivateField(getLASRenderer(), "seriesLinesVisible")).clear();
    
    for (int i : seriesVisible.keySet())
      getLASRenderer().setSeriesLinesVisible(i, seriesVisible.get(i));
    
    firePropertyChange(V_SERIES_LINES_VISIBLE, source, seriesVisible);
  }

  public Map<Integer, Boolean> getSeriesShapesVisible()
  {
    return booleanMap(getLASRenderer(), SERIES_SHAPES_VISIBLE);
  }

  @SuppressWarnings("unchecked")
  public void setSeriesShapesVisible(Map<Integer, Boolean> seriesVisible)
  {
    // Same clear-then-reapply pattern as setSeriesLinesVisible, applied to the shape visibility
    // flags.
    Object source = getSeriesShapesVisible();
    ((BooleanList) ReflectUtils.getPrivateField(getLASRenderer(), "seriesShapesVisible")).clear();
    
    for (int i : seriesVisible.keySet())
      getLASRenderer().setSeriesShapesVisible(i, seriesVisible.get(i));
    
    firePropertyChange(V_SERIES_SHAPES_VISIBLE, source, seriesVisible);
  }
  
  public Map<Integer, Boolean> getSeriesShapesFilled()
  {
    return booleanMap(getLASRenderer(), SERIES_SHAPES_FILLED);
  }

  @SuppressWarnings("unchecked")
  public void setSeriesShapesFilled(Map<Integer, Boolean> seriesVisible)
  {
    // Same clear-then-reapply pattern, applied to the shape fill flags.
    Object source = getSeriesShapesFilled();
    ((BooleanList) ReflectUtils.getPrivateField(getLASRenderer(), "seriesShapesFilled")).clear();
    
    for (int i : seriesVisible.keySet())
      getLASRenderer().setSeriesShapesFilled(i, seriesVisible.get(i));
    
    firePropertyChange(V_SERIES_SHAPES_FILLED, source, seriesVisible);
  }

  public boolean getBaseLinesVisible()
  {
    // Line-only setting: it changes the drawing only while the line renderer is installed.
    return lineRenderer.getBaseLinesVisible();
  }

  public void setBaseLinesVisible(boolean baseLinesVisible)
  {
    Object source = lineRenderer.getBaseLinesVisible();
    
    lineRenderer.setBaseLinesVisible(baseLinesVisible);
    
    firePropertyChange(V_BASE_LINES_VISIBLE, source, baseLinesVisible);
  }

  public boolean getBaseShapesFilled()
  {
    return lineRenderer.getBaseShapesFilled();
  }

  public void setBaseShapesFilled(boolean baseShapesFilled)
  {
    Object source = lineRenderer.getBaseShapesFilled();
    
    lineRenderer.setBaseShapesFilled(baseShapesFilled);
    
    firePropertyChange(V_BASE_SHAPES_FILLED, source, baseShapesFilled);
  }

  public boolean getBaseShapesVisible()
  {
    return lineRenderer.getBaseShapesVisible();
  }

  public void setBaseShapesVisible(boolean baseShapesVisible)
  {
    Object source = lineRenderer.getBaseShapesVisible();
    
    lineRenderer.setBaseShapesVisible(baseShapesVisible);
    
    firePropertyChange(V_BASE_SHAPES_VISIBLE, source, baseShapesVisible);
  }

  public boolean getDrawOutlines()
  {
    return lineRenderer.getDrawOutlines();
  }

  public void setDrawOutlines(boolean drawOutlines)
  {
    Object source = lineRenderer.getDrawOutlines();
    
    lineRenderer.setDrawOutlines(drawOutlines);
    
    firePropertyChange(V_DRAW_OUTLINES, source, drawOutlines);
  }

  @Override
  public double getItemMargin()
  {
    // Read from the line renderer. The setter writes both renderers, so either one holds the same
    // value.
    return lineRenderer.getItemMargin();
  }

  @Override
  public void setItemMargin(double itemMargin)
  {
    // The event name is the literal "itemMargin" rather than one of this class's constants.
    Object source = lineRenderer.getItemMargin();
    
    barRenderer.setItemMargin(itemMargin);
    lineRenderer.setItemMargin(itemMargin);
    
    firePropertyChange("itemMargin", source, itemMargin);
  }

  public boolean getUseFillPaint()
  {
    return lineRenderer.getUseFillPaint();
  }

  public void setUseFillPaint(boolean useFillPaint)
  {
    Object source = lineRenderer.getUseFillPaint();
    
    lineRenderer.setUseFillPaint(useFillPaint);
    
    firePropertyChange(V_USE_FILL_PAINT, source, useFillPaint);
  }

  public boolean getUseOutlinePaint()
  {
    return lineRenderer.getUseOutlinePaint();
  }

  public void setUseOutlinePaint(boolean useOutlinePaint)
  {
    Object source = lineRenderer.getUseOutlinePaint();
    
    lineRenderer.setUseOutlinePaint(useOutlinePaint);
    
    firePropertyChange(V_USE_OUTLINE_PAINT, source, useOutlinePaint);
  }

  public boolean getUseSeriesOffset()
  {
    return lineRenderer.getUseSeriesOffset();
  }

  public void setUseSeriesOffset(boolean seriesOffset)
  {
    Object source = lineRenderer.getUseSeriesOffset();
    
    lineRenderer.setUseSeriesOffset(seriesOffset);
    
    firePropertyChange(V_USE_SERIES_OFFSET, source, seriesOffset);
  }
  
  public Paint getErrorIndicatorPaint()
  {
    return lineRenderer.getErrorIndicatorPaint();
  }

  public void setErrorIndicatorPaint(Paint paint)
  {
    // Both renderers get the paint, so error bars keep it across a renderer switch. The old value
    // is read from the line renderer.
    Object source = lineRenderer.getErrorIndicatorPaint();
    
    barRenderer.setErrorIndicatorPaint(paint);
    lineRenderer.setErrorIndicatorPaint(paint);
    
    firePropertyChange(V_ERROR_INDICATOR_PAINT, source, paint);
  }
  
  public Stroke getErrorIndicatorStroke()
  {
    return lineRenderer.getErrorIndicatorStroke();
  }

  public void setErrorIndicatorStroke(Stroke stroke)
  {
    // Same as the paint setter: the stroke goes to both renderers, and the old value comes from
    // the line renderer.
    Object source = lineRenderer.getErrorIndicatorStroke();
    
    barRenderer.setErrorIndicatorStroke(stroke);
    lineRenderer.setErrorIndicatorStroke(stroke);
    
    firePropertyChange(V_ERROR_INDICATOR_STROKE, source, stroke);
  }
}
