/*
 * A composite chart support whose builder takes its datasets from a ChartDynamicDataProvider
 * instead of the parent's builder. The provider is cleaned up before each plot build and again
 * when the support stops, so data from an earlier build does not carry over into the next one.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChart;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartDynamicDataProvider;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.CombinedChartBuilder;

import java.util.List;

import javax.swing.JPanel;

import org.jfree.data.general.Dataset;

public class CombinedXYChartSwingRendererSupport extends CompositeChartSwingRendererSupport {
    
    /**
     * This is still null while the super constructor calls createChartBuilder; the builder reads
     * it only when building, which happens after construction.
     */
    private ChartDynamicDataProvider dataProvider;
    
    public CombinedXYChartSwingRendererSupport(AbstractSwingRenderer<WCompositeChart, WCompositeChartContext<WCompositeChart>, JPanel, SwingRendererSupport> renderer) {
        super(renderer);
        
        // The provider is created with the same engine the renderer uses.
        dataProvider = new ChartDynamicDataProvider(renderer.getEngine());
    }
    
    @Override
    protected ChartBuilder createChartBuilder() {
        // The combined dynamic builder is used whatever the component key is, unlike the parent's
        // key-based choice.
        return new CombinedDynamicChartBuilder();
    }
    
    @Override
    public void stop() {
        super.stop();
        // Cleanup follows the base stop.
        dataProvider.cleanup();
    }
    
    private class CombinedDynamicChartBuilder extends CombinedChartBuilder {
        @Override
        public void buildPlot(WCompositeChart compositeChart, List<WComponentContext> childComponentContexts) throws Exception {
            // Releases what the previous build prepared before the plot is built again.
            CombinedXYChartSwingRendererSupport.this.dataProvider.cleanup();
            super.buildPlot(compositeChart, childComponentContexts);
        }
        
        @Override
        protected Dataset prepareDataset(WBaseChartContext rendererChartContext) throws Exception {
            // Each child chart's dataset comes from the shared provider, not from the builder's
            // own preparation.
            return CombinedXYChartSwingRendererSupport.this.dataProvider.prepareDataset(rendererChartContext);
        }
    }
}
