/*
 * A mixed chart over a category plot. Its wrapped chart is a private delegate with an empty
 * CategoryPlot and a default renderer, which WMixedChart fills with the children's axes and
 * renderer. The delegate forwards its property change events to this widget, so listeners see
 * edits to the inner chart here. The plot adapter and the component group are both category ones.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.chart.category.WCategoryItemRendererChart;
import com.renretec.aggregate.common.widget.chart.util.CategoryPlotAdapter;
import com.renretec.aggregate.common.widget.chart.util.PlotAdapterAbstract;

import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.DefaultCategoryItemRenderer;

public class WMixedCategoryChart extends WMixedChart<WCategoryItemRendererChart>
{
  private class DelegateCategoryChart extends WCategoryItemRendererChart
  {
    public DelegateCategoryChart()
    {
      // The delegate is built with empty names, ids and descriptions and no context type. It
      // exists only as this widget's inner chart.
      super("", "", null, "", "", "");
    }

    @Override
    protected CategoryPlot createPlot()
    {
      // Starts with no dataset and no axes; WMixedChart.addAxesTo adds axes as children arrive.
      return new CategoryPlot(null, null, null, new DefaultCategoryItemRenderer());
    }

    @Override
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue)
    {
      // Events are re-fired on the enclosing widget instead of on the delegate, so anyone
      // listening to the mixed chart sees them.
      WMixedCategoryChart.this.firePropertyChange(propertyName, oldValue, newValue);
    }
  }

  public WMixedCategoryChart(String name)
  {
    super(name, "mixedCategoryChart", WMixedCategoryChartContext.class, Cres.get().getString("wMixedCategoryChart"), "gb_component_chart_mixed_category",
        "ls_widgets_charts_mixed_category");
  }

  @Override
  public WCategoryItemRendererChart createCompositeChart()
  {
    return new DelegateCategoryChart();
  }

  @Override
  public PlotAdapterAbstract plotPrototype()
  {
    return CategoryPlotAdapter.getPrototype();
  }

  @Override
  public WidgetComponentFactory.ComponentGroup getComponentGroup()
  {
    return WidgetComponentFactory.ComponentGroup.CHART_CATEGORY;
  }
}
