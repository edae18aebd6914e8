/*
 * Adapts a JFreeChart CategoryPlot to the PlotAdapterAbstract operations, so its axes, datasets,
 * renderers and subplots can be handled through the abstract adapter type. Most methods forward to
 * the wrapped plot, casting the generic Axis, Dataset and AbstractRenderer arguments to their
 * category-specific types. The shared prototype instance wraps no plot; prototype(Plot) builds a
 * working adapter around a given plot.
 */
package com.renretec.aggregate.common.widget.chart.util;

import com.renretec.aggregate.common.util.ReflectUtils;

import java.util.List;

import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.CombinedRangeCategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;

public class CategoryPlotAdapter extends PlotAdapterAbstract
{
  /**
   * Wraps null, so any method that touches categoryPlot throws NullPointerException on this
   * instance. Only prototype(Plot) is usable on it.
   */
  private static CategoryPlotAdapter prototype = new CategoryPlotAdapter(null);
  
  private CategoryPlot categoryPlot;

  public static CategoryPlotAdapter getPrototype()
  {
    return prototype;
  }
  
  public CategoryPlotAdapter(CategoryPlot plot)
  {
    this.categoryPlot = plot;
  }
  
  /**
   * Throws ClassCastException when plot is not a CategoryPlot.
   */
  public PlotAdapterAbstract prototype(Plot plot)
  {
    return new CategoryPlotAdapter((CategoryPlot)plot);
  }

  public Axis getDomainAxis(int axisIndex)
  {
    return (Axis)categoryPlot.getDomainAxis(axisIndex);
  }
  
  public void setDomainAxis(int domainAxisIndex, Axis domainAxis)
  {
    categoryPlot.setDomainAxis(domainAxisIndex, (CategoryAxis)domainAxis);
  }

  public ValueAxis getRangeAxis(int axisIndex)
  {
    return categoryPlot.getRangeAxis(axisIndex);
  }
  
  public void setRangeAxis(int rangeAxisIndex, ValueAxis rangeAxis)
  {
    categoryPlot.setRangeAxis(rangeAxisIndex, rangeAxis);
  }
  
  public int getDatasetCount()
  {
    return categoryPlot.getDatasetCount();
  }
  
  public Dataset getDataset(int datasetIndex)
  {
    return categoryPlot.getDataset(datasetIndex);
  }
  
  public Axis getDomainAxisForDataset(int datasetIndex)
  {
    return (Axis)categoryPlot.getDomainAxisForDataset(datasetIndex);
  }
  
  public ValueAxis getRangeAxisForDataset(int datasetIndex)
  {
    return categoryPlot.getRangeAxisForDataset(datasetIndex);
  }
  
  /**
   * Counts only the slots that hold an axis. Example: with a domain axis count of 3 and slot 1
   * empty, the loop returns 2.
   */
  public int getDomainNotNullAxisCount()
  {
    int result = 0;
    for (int i = 0; i < categoryPlot.getDomainAxisCount(); i++)
      if (categoryPlot.getDomainAxis(i) != null)
        result++;
    return result;
  }

  public int getRangeNotNullAxisCount()
  {
    int result = 0;
    for (int i = 0; i < categoryPlot.getRangeAxisCount(); i++)
      if (categoryPlot.getRangeAxis(i) != null)
        result++;
    return result;
  }
  
  public void clearAxes()
  {
    categoryPlot.clearDomainAxes();
    categoryPlot.clearRangeAxes();
  }
  
  public void setDomainCrosshairVisible(boolean visible)
  {
    categoryPlot.setDomainCrosshairVisible(visible);
  }

  public void setRangeCrosshairVisible(boolean visible)
  {
    categoryPlot.setRangeCrosshairVisible(visible);
  }

  public void setDataset(int datasetIndex, Dataset dataset)
  {
    categoryPlot.setDataset(datasetIndex, (CategoryDataset)dataset);
  }
  
  /**
   * The renderer must also implement CategoryItemRenderer, otherwise the cast throws
   * ClassCastException.
   */
  public void setRenderer(int rendererIndex, AbstractRenderer renderer)
  {
    categoryPlot.setRenderer(rendererIndex, (CategoryItemRenderer)renderer);
  }

  /**
   * Throws ClassCastException if the renderer at this index does not extend AbstractRenderer. An
   * empty index returns null.
   */
  public AbstractRenderer getRenderer(int rendererIndex)
  {
    return ((AbstractRenderer)categoryPlot.getRenderer(rendererIndex));
  }

  public void mapDatasetToDomainAxis(int datasetIndex, int axisIndex)
  {
    categoryPlot.mapDatasetToDomainAxis(datasetIndex, axisIndex);
  }
  
  @SuppressWarnings("deprecation")
  public void mapDatasetToRangeAxis(int datasetIndex, int axisIndex)
  {
    categoryPlot.mapDatasetToRangeAxis(datasetIndex, axisIndex);
  }
  
  public int getRendererCount()
  {
    return categoryPlot.getRendererCount();
  }
  
  /**
   * Passes the current domain and range axis slot counts to the inherited overload.
   */
  public void trimNullAxes()
  {
    trimNullAxes(categoryPlot.getDomainAxisCount(), categoryPlot.getRangeAxisCount());
  }
  
  /**
   * Empties the plot's private subplots list through reflection, so the wrapped plot must declare
   * such a field holding a List, as the combined category plots do. The axes are then reconfigured
   * so their ranges no longer reflect the removed subplots.
   */
  @SuppressWarnings("unchecked")
  public void clearSubplots()
  {
    ((List<Plot>)ReflectUtils.getPrivateField(categoryPlot, "subplots")).clear();
    categoryPlot.configureDomainAxes();
    categoryPlot.configureRangeAxes();
  }
  
  /**
   * Adds the plot as a subplot with the given weight only when the wrapped plot is a combined
   * domain or combined range category plot; for any other wrapped plot the call does nothing. The
   * added plot must be a CategoryPlot.
   */
  public void add(Plot plot, int weight)
  {
    if (categoryPlot instanceof CombinedDomainCategoryPlot)
      ((CombinedDomainCategoryPlot)categoryPlot).add((CategoryPlot)plot, weight);
    else if (categoryPlot instanceof CombinedRangeCategoryPlot)
      ((CombinedRangeCategoryPlot)categoryPlot).add((CategoryPlot)plot, weight);
  }
}
