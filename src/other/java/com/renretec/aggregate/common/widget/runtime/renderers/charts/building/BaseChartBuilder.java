/*
 * Builds a chart panel for a base chart. It stores a freshly prepared dataset in the chart
 * context, then takes the component's JFreeChart, applies the component background, orders its
 * subtitles and wraps the chart through ChartBuilder.createChartPanel.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.util.List;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

public class BaseChartBuilder extends ChartBuilder {

    public BaseChartBuilder() {
        super();
    }

    public BaseChartBuilder(boolean useDefaultChartBindings){
        super(useDefaultChartBindings);
    }

    public ChartPanel buildChartPanel(WComponentContext chartContext, List<WComponentContext> childContexts) throws Exception {
        WBaseChartContext baseChartContext = (WBaseChartContext) chartContext;

        // The dataset is stored in the context before the chart is read from the component.
        // prepareDataset can be overridden, as the dynamic Swing builders do to supply live data.
        baseChartContext.setDataset(prepareDataset(baseChartContext));

        WBaseChart component = (WBaseChart) chartContext.getComponent();
        JFreeChart chart = component.getChart();
        chart.setBackgroundPaint(component.getBackground());
        setupAndSortSubtitles(chart);

        return createChartPanel(chart, component);
    }
}
