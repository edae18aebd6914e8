/*
 * A composite chart whose children are renderer charts layered onto the single composite plot.
 * Adding a child copies its first domain and range axes into the next free plot slots and stores
 * their 1-based positions on the child. The first renderer also fills renderer slot 0 if it is
 * empty. Removing a child drops the axes no other dataset uses, trims them and shifts the stored
 * indexes of the remaining children. All axis work goes through the composite plot adapter.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.widget.WComponent;
import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.chart.WRendererChart;
import com.renretec.aggregate.common.widget.chart.util.PlotAdapterAbstract;

public abstract class WMixedChart<T extends WRendererChart<?>> extends WCompositeChart<T>
{
  public WMixedChart(String name, String key, Class contextType, String description, String iconId, String helpId)
  {
    super(name, key, contextType, description, iconId, helpId);
  }

  @Override
  public void add(WComponent component, WConstraints cs)
  {
    if (component instanceof WRendererChart)
    {
      WRendererChart rendererChart = (WRendererChart)component;
      // Runs before super.add, so the new chart is not yet among the children when its axes are
      // placed.
      addAxesTo(rendererChart);
      // Only a chart added while slot 0 is empty supplies that renderer. Later children do not
      // replace it.
      if (getCompositePlotAdapter().getRenderer(0) == null)
      {
        getCompositePlotAdapter().setRenderer(0, rendererChart.getRenderer());
      }
    }
    super.add(component, cs);
  }
  
  @Override
  public void remove(WComponent component)
  {
    // The child is removed first, so getChildren() already excludes it when removeAxesFrom decides
    // between trimming and clearing. Datasets are cleared only after axis removal.
    super.remove(component);
    if (component instanceof WRendererChart)
    {
      removeAxesFrom((WRendererChart) component);
      getCompositePlotAdapter().clearDatasets();
    }
  }
  
  public void addAxesTo(WRendererChart addedChart)
  {
    PlotAdapterAbstract addedPlot = getCompositePlotAdapter().prototype(addedChart.getPlot());
    // The next free slot equals the count of non-null axes. For example, with two domain axes the
    // new one goes to slot 2, and the child stores 3, because indexes kept on children are
    // 1-based.
    int domainAxisIndex = getCompositePlotAdapter().getDomainNotNullAxisCount();
    int rangeAxisIndex = getCompositePlotAdapter().getRangeNotNullAxisCount();      
    getCompositePlotAdapter().setDomainAxis(domainAxisIndex, addedPlot.getDomainAxis(0));
    getCompositePlotAdapter().setRangeAxis(rangeAxisIndex, addedPlot.getRangeAxis(0));
    addedChart.setDomainAxisIndex(domainAxisIndex + 1);
    addedChart.setRangeAxisIndex(rangeAxisIndex + 1);      
  }
  
  public void removeAxesFrom(WRendererChart removedChart)
  {
    // With no children left, every axis is cleared. Otherwise only the axes that the removed chart
    // alone used are dropped.
    if (getChildren().size() > 0)
    {
      removeOrphanedAxes(removedChart);
    }      
    else
    {        
      getCompositePlotAdapter().clearAxes();
    }      
  }
  
  private void removeOrphanedAxes(WRendererChart removedChart)
  {
    // Converts the child's 1-based stored indexes back to plot slots.
    int domainAxisIndexToRemove = removedChart.getDomainAxisIndex() - 1;
    int rangeAxisIndexToRemove = removedChart.getRangeAxisIndex() - 1;      
    int domainAxisUsageCount = 0;
    int rangeAxisUsageCount = 0;
    PlotAdapterAbstract compositePlot = getCompositePlotAdapter();
    // Counts the non-null datasets mapped to the very axis objects in the removed chart's slots,
    // compared by identity.
    for (int i = 0; i < compositePlot.getDatasetCount(); i++)
    {
      if (compositePlot.getDataset(i) == null)
      {
        continue;
      }
      if (compositePlot.getDomainAxisForDataset(i) != null && compositePlot.getDomainAxisForDataset(i) == compositePlot.getDomainAxis(domainAxisIndexToRemove))
      {
        domainAxisUsageCount++;
      }
      if (compositePlot.getRangeAxisForDataset(i) != null && compositePlot.getRangeAxisForDataset(i) == compositePlot.getRangeAxis(rangeAxisIndexToRemove))
      {
        rangeAxisUsageCount++;
      }
    }
    // A count of one still means orphaned, because datasets are cleared only after this runs. Two
    // or more uses keep the axis.
    boolean domainAxisIsOrphaned = domainAxisUsageCount <= 1;
    boolean rangeAxisIsOrphaned = rangeAxisUsageCount <= 1;
    removeAxes(domainAxisIndexToRemove, rangeAxisIndexToRemove, domainAxisIsOrphaned, rangeAxisIsOrphaned);
  }
  
  private void removeAxes(int domainAxisIndexToRemove, int rangeAxisIndexToRemove, boolean domainAxisIsOrphaned, boolean rangeAxisIsOrphaned)
  {
    PlotAdapterAbstract compositePlot = getCompositePlotAdapter();
    if (domainAxisIsOrphaned) compositePlot.setDomainAxis(domainAxisIndexToRemove, null);
    if (rangeAxisIsOrphaned) compositePlot.setRangeAxis(rangeAxisIndexToRemove, null);
    if (domainAxisIsOrphaned || rangeAxisIsOrphaned)
    {
      // After the orphaned slots are nulled and trimmed, the children's stored indexes are
      // adjusted to match.
      compositePlot.trimNullAxes();
      fixChildAxesIndexes(domainAxisIndexToRemove, rangeAxisIndexToRemove, domainAxisIsOrphaned, rangeAxisIsOrphaned);
    }      
  }

  private void fixChildAxesIndexes(int domainAxisIndexToRemove, int rangeAxisIndexToRemove, boolean domainAxisIsOrphaned, boolean rangeAxisIsOrphaned)
  {
    for (WComponent wComponent : getChildren())
    {
      // Every child must be a WRendererChart, or this cast throws ClassCastException.
      WRendererChart chartChild = (WRendererChart) wComponent;
      // Only indexes above the removed one move down. For example, if domain slot 1 (stored 2) is
      // removed, a child storing 3 becomes 2, and a child storing 1 is unchanged.
      if (domainAxisIsOrphaned && chartChild.getDomainAxisIndex() > domainAxisIndexToRemove + 1)
      {
        chartChild.setDomainAxisIndex(chartChild.getDomainAxisIndex() - 1);
      }
      if (rangeAxisIsOrphaned && chartChild.getRangeAxisIndex() > rangeAxisIndexToRemove + 1)
      {
        chartChild.setRangeAxisIndex(chartChild.getRangeAxisIndex() - 1);
      }
    }
  }
}
