/*
 * A container widget that wraps one renderer chart, whose plot hosts the content of its children.
 * The constructor builds that chart through createCompositeChart, wraps its plot in the adapter
 * from plotPrototype, and picks the accepted child keys from the plot type. Children are made
 * headless on entry, and their property changes are re-fired as the container's own. The gap value
 * is read and written reflectively on the wrapped plot.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.widget.WComponent;
import com.renretec.aggregate.common.widget.WContainer;
import com.renretec.aggregate.common.widget.WGridConstraints;
import com.renretec.aggregate.common.widget.chart.WRendererChart;
import com.renretec.aggregate.common.widget.chart.util.PlotAdapterAbstract;

import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;

public abstract class WCompositeChart<T extends WRendererChart<?>> extends WContainer
{
  /**
   * Used both as the bean property name in setGap and as the event name it fires. getGap spells
   * the same name as a literal.
   */
  public static final String V_GAP = "gap";

  /**
   * Created once in the constructor and replaced by a clone in clone(). Every getter that exposes
   * the plot or the JFreeChart goes through it.
   */
  protected T compositeChart;
  private boolean domainCrosshairVisibleMemento;
  private boolean rangeCrosshairVisibleMemento;
  /**
   * Always wraps the plot of this instance's own compositeChart; clone() rebuilds it for that
   * reason.
   */
  private PlotAdapterAbstract plotAdapter;

  public static final Set<String> ACCEPTED_CATEGORY_COMPONENT_KEYS = new HashSet<String>(Arrays.asList("areaChart", "intervalBarChart", "barChart", "ganttChart",
      "statisticalChart", "lineChart"));

  public static final Set<String> ACCEPTED_XY_COMPONENT_KEYS = new HashSet<String>(Arrays.asList("blockChart", "vectorChart", "deviationChart", "bubbleChart",
      "intervalChart", "financialChart", "xyAreaChart", "xyBarChart", "xyLineChart", "xyErrorChart"));
  private final Set<String> acceptedComponentKeys;

  public WCompositeChart(String name, String key, Class contextType, String description, String iconId, String helpId)
  {
    super(name, key, contextType, description, iconId, helpId);
    setWidth(400);
    setHeight(400);
    // createCompositeChart runs inside this constructor, before any subclass field initializers.
    // An override therefore must not depend on subclass fields.
    compositeChart = createCompositeChart();
    Plot plot = compositeChart.getPlot();
    plot.setForegroundAlpha(0.85f);
    plotAdapter = plotPrototype().prototype(plot);
    // An XY plot admits only the XY keys and a category plot only the category keys. Any other
    // plot gets an empty set, so isAcceptedChildComponentKey rejects every key.
    acceptedComponentKeys = plot instanceof XYPlot ? ACCEPTED_XY_COMPONENT_KEYS : plot instanceof CategoryPlot ? ACCEPTED_CATEGORY_COMPONENT_KEYS : new HashSet<String>();
  }

  protected abstract T createCompositeChart();

  protected abstract PlotAdapterAbstract plotPrototype();

  @Override
  public WCompositeChart clone()
  {
    // super.clone() copies fields as they are. The chart is cloned separately, and the adapter is
    // rebuilt around the cloned plot so that the copy does not edit the original's plot.
    WCompositeChart clone = (WCompositeChart) super.clone();
    clone.compositeChart = (WRendererChart) compositeChart.clone();
    clone.plotAdapter = plotPrototype().prototype(clone.compositeChart.getPlot());
    return clone;
  }
  
  @Override
  public void prepareToAcceptChild(WComponent childComponent)
  {
    super.prepareToAcceptChild(childComponent);
    childComponent.setHeadless(true);
  }

  @Override
  public void childPropertyChanged(PropertyChangeEvent evt)
  {
    // The event keeps the child's property name and its old and new values, so listeners on the
    // container see child edits.
    firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
  }

  @Override
  public WGridConstraints getDefaultGridConstrains()
  {
    // A single cell at 0,0 spanning one row and column, with both weights 1.0, so it takes all
    // spare space in both directions.
    WGridConstraints gc = new WGridConstraints();
    gc.setFill(0);
    gc.setGridx(0);
    gc.setGridy(0);
    gc.setGridheight(1);
    gc.setGridwidth(1);
    gc.setWeightx(1.0D);
    gc.setWeighty(1.0D);
    return gc;
  }

  @Override
  public boolean isAcceptedChildComponentKey(String key)
  {
    return acceptedComponentKeys.contains(key);    
  }

  public T getCompositeChartComponent()
  {
    return compositeChart;
  }

  public Plot getCompositePlot()
  {
    return compositeChart.getPlot();
  }

  public JFreeChart getCompositeChart()
  {
    return compositeChart.getChart();
  }

  public void setDomainCrosshairVisibleMemento(Boolean v)
  {
    // A null argument fails with a NullPointerException when it is unboxed into the primitive
    // field.
    domainCrosshairVisibleMemento = v;
  }

  public boolean getDomainCrosshairVisibleMemento()
  {
    return domainCrosshairVisibleMemento;
  }

  public boolean getRangeCrosshairVisibleMemento()
  {
    return rangeCrosshairVisibleMemento;
  }

  public void setRangeCrosshairVisibleMemento(boolean v)
  {
    rangeCrosshairVisibleMemento = v;
  }

  public PlotAdapterAbstract getCompositePlotAdapter()
  {
    return plotAdapter;
  }
  
  public double getGap()
  {
    try
    {
      // Reflection lets this work for any plot class that exposes a gap bean property. A plot
      // without one raises an exception, which is rethrown as IllegalStateException with the same
      // message.
      return (Double) PropertyUtils.getProperty(compositeChart.getPlot(), "gap");
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e.getMessage(), e);
    }    
  }
  
  public void setGap(double value)
  {
    try
    {
      // The old value is read first so that the event carries it. On a plot without a gap property
      // this read already throws, and nothing is set.
      Object o = getGap();
      PropertyUtils.setProperty(compositeChart.getPlot(), V_GAP, value);
      firePropertyChange(V_GAP, o, value);
    }
    catch (Exception e)
    {
      throw new IllegalStateException(e.getMessage(), e);
    }    
  }
}
