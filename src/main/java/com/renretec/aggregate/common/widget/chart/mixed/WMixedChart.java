/*
 * Keeps the composite plot's axes in step with its renderer-chart children. On add, the first
 * domain and range axes of the plot that the composite adapter's prototype() returns for the
 * child's plot are placed after the adapter's non-null axes. The child stores their slot numbers
 * plus one, and the first renderer to arrive becomes renderer 0. On remove, the child is detached
 * first. The axes are then cleared if no children remain, or a slot is nulled when no more than
 * one dataset still uses it. Null slots are then trimmed, later children's indexes are shifted
 * down, and the adapter's datasets are cleared.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.widget.WConstraints;
import com.renretec.aggregate.common.widget.chart.WRendererChart;
import com.renretec.aggregate.common.widget.chart.util.PlotAdapterAbstract;
import com.renretec.aggregate.common.widget.component.WComponent;

abstract public class WMixedChart<T extends WRendererChart<?>> extends WCompositeChart<T>
{
  public WMixedChart(String name, String key, Class contextType, String description, String iconId, String helpId)
  {
    super(name, key, contextType, description, iconId, helpId);
  }

  @Override
  public void add(WComponent component, WConstraints cs)
  {
    // Only renderer charts get axes; any other component goes straight to super.add.
    if (component instanceof WRendererChart)
    {
      WRendererChart rendererChart = (WRendererChart) component;

      addAxesTo(rendererChart);

      // Set the master renderer if it's missing
      if (getCompositePlotAdapter().getRenderer(0) == null)
        getCompositePlotAdapter().setRenderer(0, rendererChart.getRenderer());
    }

    super.add(component, cs);
  }

  @Override
  public void remove(WComponent component)
  {
    // Detaching first means getChildren() no longer holds the removed chart, so removeAxesFrom
    // clears everything once the last renderer is gone.
    super.remove(component);

    if (component instanceof WRendererChart)
    {
      removeAxesFrom((WRendererChart) component);
      // Datasets are cleared only after the axis cleanup, because removeOrphanedAxes counts axis
      // usage by walking these datasets.
      getCompositePlotAdapter().clearDatasets();
    }
  }

  public void addAxesTo(WRendererChart addedChart)
  {
    PlotAdapterAbstract addedPlot = getCompositePlotAdapter().prototype(addedChart.getPlot());

    // Example: with two non-null domain axes already present, the new axis goes to slot 2 and the
    // child stores 3.
    int domainAxisIndex = getCompositePlotAdapter().getDomainNotNullAxisCount();
    int rangeAxisIndex = getCompositePlotAdapter().getRangeNotNullAxisCount();

    getCompositePlotAdapter().setDomainAxis(domainAxisIndex, addedPlot.getDomainAxis(0));
    getCompositePlotAdapter().setRangeAxis(rangeAxisIndex, addedPlot.getRangeAxis(0));

    // Indexes are kept one-based on the child; removeOrphanedAxes and fixChildAxesIndexes subtract
    // or add 1 to match adapter slots.
    addedChart.setDomainAxisIndex(domainAxisIndex + 1);
    addedChart.setRangeAxisIndex(rangeAxisIndex + 1);
  }

  public void removeAxesFrom(WRendererChart removedChart)
  {
    if (getChildren().size() > 0)
      removeOrphanedAxes(removedChart);
    else
      getCompositePlotAdapter().clearAxes();
  }

  private void removeOrphanedAxes(WRendererChart removedChart)
  {
    int domainAxisIndexToRemove = removedChart.getDomainAxisIndex() - 1;
    int rangeAxisIndexToRemove = removedChart.getRangeAxisIndex() - 1;

    int domainAxisUsageCount = 0;
    int rangeAxisUsageCount = 0;

    // count axis usage
    PlotAdapterAbstract compositePlot = getCompositePlotAdapter();

    for (int i = 0; i < compositePlot.getDatasetCount(); i++)
    {
      if (compositePlot.getDataset(i) == null)
        continue;

      // The null check stops a dataset without an axis from matching a slot that is already null.
      // Axes are compared by identity, not equality.
      if (compositePlot.getDomainAxisForDataset(i) != null && compositePlot.getDomainAxisForDataset(i) == compositePlot.getDomainAxis(domainAxisIndexToRemove))
        domainAxisUsageCount++;

      if (compositePlot.getRangeAxisForDataset(i) != null && compositePlot.getRangeAxisForDataset(i) == compositePlot.getRangeAxis(rangeAxisIndexToRemove))
        rangeAxisUsageCount++;
    }

    // a single usage is the removed chart itself, so nobody else uses the axis
    boolean domainAxisIsOrphaned = domainAxisUsageCount <= 1;
    // A count of zero also marks the axis orphaned.
    boolean rangeAxisIsOrphaned = rangeAxisUsageCount <= 1;

    removeAxes(domainAxisIndexToRemove, rangeAxisIndexToRemove, domainAxisIsOrphaned, rangeAxisIsOrphaned);
  }

  private void removeAxes(int domainAxisIndexToRemove, int rangeAxisIndexToRemove, boolean domainAxisIsOrphaned, boolean rangeAxisIsOrphaned)
  {
    PlotAdapterAbstract compositePlot = getCompositePlotAdapter();

    if (domainAxisIsOrphaned)
      compositePlot.setDomainAxis(domainAxisIndexToRemove, null);

    if (rangeAxisIsOrphaned)
      compositePlot.setRangeAxis(rangeAxisIndexToRemove, null);

    // Trimming and reindexing happen only when a slot was actually nulled.
    if (domainAxisIsOrphaned || rangeAxisIsOrphaned)
    {
      compositePlot.trimNullAxes();
      fixChildAxesIndexes(domainAxisIndexToRemove, rangeAxisIndexToRemove, domainAxisIsOrphaned, rangeAxisIsOrphaned);
    }
  }

  /**
   * Children whose stored index lies above the removed one move down by one to follow the trimmed
   * slots. Example: removing slot 1 (stored 2) turns a stored 3 into 2.
   */
  private void fixChildAxesIndexes(int domainAxisIndexToRemove, int rangeAxisIndexToRemove, boolean domainAxisIsOrphaned, boolean rangeAxisIsOrphaned)
  {
    for (WComponent wComponent : getChildren())
    {
      // Every child must be a WRendererChart, or this cast throws ClassCastException.
      WRendererChart chartChild = (WRendererChart) wComponent;

      if (domainAxisIsOrphaned && chartChild.getDomainAxisIndex() > domainAxisIndexToRemove + 1)
        chartChild.setDomainAxisIndex(chartChild.getDomainAxisIndex() - 1);

      if (rangeAxisIsOrphaned && chartChild.getRangeAxisIndex() > rangeAxisIndexToRemove + 1)
        chartChild.setRangeAxisIndex(chartChild.getRangeAxisIndex() - 1);
    }
  }
}
