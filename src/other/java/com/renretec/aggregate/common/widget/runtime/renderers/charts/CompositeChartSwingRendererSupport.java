/*
 * Swing support for composite charts, which plot the datasets of their child chart components
 * together. The component key picks the builder once, in the constructor. Render threads receive
 * the builder, the panel and the current child contexts and run on the engine's executor, on start
 * and after data-affecting property changes. Other changes only notify the composite plot, and
 * legend settings are updated for every change.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.common.context.AbstractContext;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChart;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.context.WContainerContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartRendererThread;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.CombinedChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.MixedChartBuilder;

import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.event.PlotChangeEvent;

public class CompositeChartSwingRendererSupport extends SwingRendererSupport<WCompositeChart, WCompositeChartContext<WCompositeChart>, JPanel> {
    /**
     * Null when the component key matches no known composite type; it is still handed to every
     * render thread.
     */
    protected ChartBuilder chartBuilder;
    
    /**
     * Creates a new {@code CompositeChartSwingRendererSupport} instance.
     * 
     * @param renderer - {@code AbstractSwingRenderer} of a {@code WCompositeChart} component
     */
    public CompositeChartSwingRendererSupport(AbstractSwingRenderer<WCompositeChart, WCompositeChartContext<WCompositeChart>, JPanel, SwingRendererSupport> renderer) {
        super(renderer);
        chartBuilder = createChartBuilder();
    }
    
    /**
     * A listener for the property changes in a chart. Data and renderer type changes of the child charts re-render the chart,
     * other changes notify the composite plot listeners.
     * 
     * @param property - name of the changed property
     */
    @Override
    public void componentPropertyChanged(String property) {
        // Child contexts are fetched from the viewer on each change rather than cached.
        List childContexts = getRenderer().getEngine().getViewer().getChildComponentContexts((WContainerContext) getRenderer().getComponentContext());
        // Only the first child's property definitions decide whether a rebuild is needed; with no
        // children, the plot is only notified.
        if (childContexts.size() > 0 && BaseChartSwingRendererSupport.isPropertyChangeForceToRepaint(property, (AbstractContext) childContexts.get(0))) {
            renderInThread((JPanel) getRenderer().getRender());
        } else {
            ((WCompositeChart) getRenderer().getComponent()).getCompositePlot().notifyListeners(new PlotChangeEvent(((WCompositeChart) getRenderer().getComponent()).getCompositePlot()));
        }
        
        // Legend settings are applied to the composite chart for every property.
        ChartBuilder.handleLegendProperties(property, ((WCompositeChart) getRenderer().getComponent()).getCompositeChart());
        
        super.componentPropertyChanged(property);
    }
    
    @Override
    public void start() {
        super.start();
        // The first render replaces whatever the panel shows at start.
        renderInThread((JPanel) getRenderer().getRender());
    }
    
    private void renderInThread(JPanel panel) {
        // Children are passed in the order the viewer returns them, and the thread builds the plot
        // from them.
        List<WComponentContext> childContexts = getRenderer().getEngine().getViewer().getChildComponentContexts((WContainerContext) getRenderer().getComponentContext());
        Thread thread = new ChartRendererThread(chartBuilder, getRenderer(), panel, childContexts);
        getRenderer().getEngine().getExecutorService().submit(thread);
    }
    /**
     * Called from the constructor, so it relies only on the component already attached to the
     * renderer.
     */
    protected ChartBuilder createChartBuilder() {
        String compKey = ((WCompositeChart) getRenderer().getComponent()).getKey();
        // Both combined category keys share one builder, and "mixedCategoryChart" uses the mixed
        // builder.
        if ("combinedDomainCategoryChart".equals(compKey) || "combinedRangeCategoryChart".equals(compKey)) {
            return new CombinedChartBuilder();
        } else if ("mixedCategoryChart".equals(compKey)) {
            return new MixedChartBuilder();
        } else {
            // Any other key leaves the support without a builder.
            return null;
        }
    }
}
