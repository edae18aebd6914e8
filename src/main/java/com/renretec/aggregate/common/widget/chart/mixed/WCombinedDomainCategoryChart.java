/*
 * Widget for a chart whose category sub-charts share one domain axis. The one-argument constructor
 * fills in the fixed key, context class, localised description, icon and help ids.
 * createCompositeChart supplies the inner chart type. That inner chart builds a
 * CombinedDomainCategoryPlot and sends its property-change events to the enclosing widget.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.chart.category.WCategoryItemRendererChart;
import com.renretec.aggregate.common.widget.chart.util.CategoryPlotAdapter;
import com.renretec.aggregate.common.widget.chart.util.PlotAdapterAbstract;

import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.Plot;

public class WCombinedDomainCategoryChart extends WCompositeChart<WCategoryItemRendererChart>
{

  public WCombinedDomainCategoryChart(String name) {
    this(name, "combinedDomainCategoryChart", WCombinedDomainCategoryChartContext.class, Cres.get().getString(
      "wCombinedDomainCategoryChart"), "gb_component_chart_combined_domain_category", "ls_widgets_charts_combined_domain_category");
  }

  public WCombinedDomainCategoryChart(String name, String key, Class contextType, String description,
          String iconId, String helpId)
  {
    super(name, key, contextType, description, iconId, helpId);
  }

  @Override
  public WCategoryItemRendererChart createCompositeChart()
  {
    // A new inner chart is made on each call, and each one is bound to this outer instance.
    return new WCombinedCategoryChart();
  }

  @Override
  public PlotAdapterAbstract plotPrototype()
  {
    // Category adapter, matching the category plot that the inner chart creates.
    return CategoryPlotAdapter.getPrototype();
  }
  
  @Override
  public WidgetComponentFactory.ComponentGroup getComponentGroup()
  {
    return WidgetComponentFactory.ComponentGroup.CHART_CATEGORY;
  }

  /**
   * Non-static, so each instance holds the enclosing chart it forwards events to.
   */
  protected class WCombinedCategoryChart extends WCategoryItemRendererChart
  {

    public WCombinedCategoryChart()
    {
      // The name, key, description, icon and help ids are empty, and the context type is null.
      super("", "", null, "", "", "");
    }

    @Override
    protected Plot createPlot()
    {
      // Every subplot added to a CombinedDomainCategoryPlot draws against this one domain axis.
      return new CombinedDomainCategoryPlot(defaultCategoryAxis());
    }

    @Override
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue)
    {
      // Events go to the enclosing widget's listeners rather than this object's own, so changes
      // made inside the inner chart reach whoever watches the composite.
      WCombinedDomainCategoryChart.this.firePropertyChange(propertyName, oldValue, newValue);
    }

  }

}
