/*
 * Widget for a chart whose XY sub-charts share one domain axis. The one-argument constructor fills
 * in the fixed key, context class, localised description, icon and help ids. createCompositeChart
 * supplies an inner XY chart that builds a CombinedDomainXYPlot. That inner chart forwards its
 * property-change events to the enclosing widget.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.chart.util.PlotAdapterAbstract;
import com.renretec.aggregate.common.widget.chart.util.XYPlotAdapter;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;

import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.Plot;

public class WCombinedDomainXYChart extends WCompositeChart<WXYItemRendererChart>
{

  public WCombinedDomainXYChart(String name) {
    this(name, "combinedDomainXYChart", WCombinedDomainXYChartContext.class,
        Cres.get().getString("wCombinedDomainXYChart"), "gb_component_chart_combined_domain_xy",
        "ls_widgets_charts_combined_domain_xy");
  }

  public WCombinedDomainXYChart(String name, String key, Class contextType, String description,
          String iconId, String helpId)
  {
    super(name, key, contextType, description, iconId, helpId);
  }

  @Override
  public WXYItemRendererChart createCompositeChart()
  {
    // A new inner chart is made on each call, and each one is tied to this outer instance.
    return new WCombinedXYChart();
  }

  @Override
  public PlotAdapterAbstract plotPrototype()
  {
    // XY adapter, matching the CombinedDomainXYPlot created by the inner chart.
    return XYPlotAdapter.getPrototype();
  }
  
  @Override
  public WidgetComponentFactory.ComponentGroup getComponentGroup()
  {
    return WidgetComponentFactory.ComponentGroup.CHART_XY;
  }

  /**
   * Non-static, so it can reach the enclosing chart to forward events.
   */
  protected class WCombinedXYChart extends WXYItemRendererChart
  {

    public WCombinedXYChart()
    {
      // The identity strings are empty and the context type is null.
      super("", "", null, "", "", "");
    }

    @Override
    protected Plot createPlot()
    {
      // The axis passed here becomes the domain axis shared by every subplot of the combined plot.
      return new CombinedDomainXYPlot(defaultAxis());
    }

    @Override
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue)
    {
      // Listeners registered on the composite widget see changes raised inside the inner chart,
      // not listeners on this object.
      WCombinedDomainXYChart.this.firePropertyChange(propertyName, oldValue, newValue);
    }
  }
}
