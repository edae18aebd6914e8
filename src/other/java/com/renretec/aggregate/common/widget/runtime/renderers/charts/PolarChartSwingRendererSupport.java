/*
 * Renderer support for polar charts whose builder adds the renderer's context menu items to each
 * panel it builds. The builder passes false as useDefaultChartBindings to PolarChartBuilder. Panel
 * construction itself is left to PolarChartBuilder, and this class only decorates the result.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;
import com.renretec.aggregate.common.widget.runtime.renderers.AbstractSwingRenderer;
import com.renretec.aggregate.common.widget.runtime.renderers.SwingRendererSupport;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.BaseChartBuilder;
import com.renretec.aggregate.common.widget.runtime.renderers.charts.building.PolarChartBuilder;

import java.util.List;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;

public class PolarChartSwingRendererSupport extends BaseChartSwingRendererSupport {


    public PolarChartSwingRendererSupport(AbstractSwingRenderer<WBaseChart, WBaseChartContext<WBaseChart>, JPanel, SwingRendererSupport> renderer) {
        super(renderer);
    }

    @Override
    protected BaseChartBuilder createChartBuilder() {
        return new PolarChartSwingBuilder(false);
    }

    private class PolarChartSwingBuilder extends PolarChartBuilder{
        public PolarChartSwingBuilder(boolean useDefaultChartBindings) {
            super(useDefaultChartBindings);
        }

        @Override
        public ChartPanel buildChartPanel(WComponentContext chartContext, List<WComponentContext> childContexts)
                throws Exception {
            // The base panel is built first, so the menu items are attached to a fully constructed
            // panel, and that same panel is returned to the caller.
            ChartPanel chartPanel = super.buildChartPanel(chartContext, childContexts);
            addContextMenuItems(chartContext, chartPanel);
            return chartPanel;
        }
    }
}
