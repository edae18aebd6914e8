/*
 * Renderer support for composite charts that builds them with a MixedDynamicChartBuilder fed by
 * one ChartDynamicDataProvider. The provider is created lazily from the renderer's engine on first
 * use through getDataProvider. That same instance is handed to the builder and cleaned up in stop.
 * stop lets the superclass stop first and then cleans up the provider.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChart;
import com.renretec.aggregate.common.widget.chart.mixed.WCompositeChartContext;
import com.renretec.aggregate.common.widget.runtime.AbstractSwingWidgetEngine;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.ChartDynamicDataProvider;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.MixedDynamicChartBuilder;

import javax.swing.JPanel;

public class MixedXYChartSwingRendererSupport extends CompositeChartSwingRendererSupport {
    private ChartDynamicDataProvider dataProvider;

    public MixedXYChartSwingRendererSupport(AbstractSwingRenderer<WCompositeChart, WCompositeChartContext<WCompositeChart>, JPanel, SwingRendererSupport> renderer) {
        super(renderer);
    }

    /**
     * Callers should go through this getter rather than the field, which stays null until the
     * first call. Later calls return the same instance, so the builder and stop share one
     * provider; a stop before any build creates one just to clean it up.
     */
    public ChartDynamicDataProvider getDataProvider() {
        if (dataProvider == null) {
            AbstractSwingWidgetEngine engine = getRenderer().getEngine();
            dataProvider = new ChartDynamicDataProvider(engine);
        }

        return dataProvider;
    }

    @Override
    protected ChartBuilder createChartBuilder() {
        AbstractSwingWidgetEngine engine = getRenderer().getEngine();
        return new MixedDynamicChartBuilder(getDataProvider(), engine);
    }

    @Override
    public void stop() {
        super.stop();

        getDataProvider().cleanup();
    }
}
