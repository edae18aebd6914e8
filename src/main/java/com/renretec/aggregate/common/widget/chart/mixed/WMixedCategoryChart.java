/*
 * Mixed category chart. Its delegate is a category chart whose CategoryPlot starts with no dataset
 * or axes and a default renderer, and every property event the delegate fires is re-fired by the
 * outer component. Because the plot is a CategoryPlot, the WCompositeChart constructor limits
 * accepted children to the category chart keys. The plot adapter comes from the category
 * prototype.
 */
package com.renretec.aggregate.common.widget.chart.mixed;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.widget.WidgetComponentFactory;
import com.renretec.aggregate.common.widget.chart.category.WCategoryItemRendererChart;
import com.renretec.aggregate.common.widget.chart.util.CategoryPlotAdapter;
import com.renretec.aggregate.common.widget.chart.util.PlotAdapterAbstract;

import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.DefaultCategoryItemRenderer;

public class WMixedCategoryChart extends WMixedChart<WCategoryItemRendererChart> {

    private class DelegateCategoryChart extends WCategoryItemRendererChart {

        public DelegateCategoryChart() {
            super("", "", null, "", "", "");
        }

        @Override
        protected CategoryPlot createPlot() {
            // Null dataset, domain axis and range axis, with a DefaultCategoryItemRenderer.
            return new CategoryPlot(null,null,null, new DefaultCategoryItemRenderer());
        }

        @Override
        public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
            // Delegate events are re-fired by the enclosing chart with the same name and values,
            // so listeners registered on the mixed chart see them.
            WMixedCategoryChart.this.firePropertyChange(propertyName, oldValue, newValue);
        }
    }

    public WMixedCategoryChart(String name) {
        super(
            name,
            "mixedCategoryChart",
            WMixedCategoryChartContext.class,
            Cres.get().getString("wMixedCategoryChart"),
            "gb_component_chart_mixed_category",
            "ls_widgets_charts_mixed_category"
        );
    }

    @Override
    public WCategoryItemRendererChart createCompositeChart() {
        // Called from the WCompositeChart constructor; the inner class only needs the enclosing
        // instance, which already exists at that point.
        return new DelegateCategoryChart();
    }

    @Override
    public PlotAdapterAbstract plotPrototype() {
        return CategoryPlotAdapter.getPrototype();
    }

    @Override
    public WidgetComponentFactory.ComponentGroup getComponentGroup() {
        return WidgetComponentFactory.ComponentGroup.CHART_CATEGORY;
    }
    
}
