/*
 * Swing renderer support for base charts whose data come from a ChartDynamicDataProvider built
 * eagerly from the renderer's engine. The inner builder replaces dataset preparation, so when the
 * base builder asks for a dataset it gets the provider's result. stop cleans up the provider
 * before the superclass stops.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.BaseChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartDynamicDataProvider;

import javax.swing.JPanel;

import org.jfree.data.general.Dataset;

public class DynamicChartSwingRendererSupport extends BaseChartSwingRendererSupport {
    private ChartDynamicDataProvider dataProvider;

    public DynamicChartSwingRendererSupport(
            AbstractSwingRenderer<WBaseChart, WBaseChartContext<WBaseChart>, JPanel, SwingRendererSupport> renderer) {
        super(renderer);
        this.dataProvider = new ChartDynamicDataProvider(renderer.getEngine());
    }

    @Override
    protected BaseChartBuilder createChartBuilder() {
        return new DynamicChartBuilder();
    }

    @Override
    public void stop() {
        dataProvider.cleanup();
        super.stop();
    }

    private class DynamicChartBuilder extends BaseChartSwingBuilder {
        @Override
        protected Dataset prepareDataset(WBaseChartContext rendererChartContext) throws Exception {
            return dataProvider.prepareDataset((WBaseChartContext) getRenderer().getComponentContext());
        }
    }
}
