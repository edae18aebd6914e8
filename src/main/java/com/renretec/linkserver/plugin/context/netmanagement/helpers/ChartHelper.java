/*
 * Configures time-series charts through TimeSeriesChartBuilder. Both methods build the chart and
 * set its source to 1 and its variable series. The context version also builds the template and
 * returns a Widget that is valid only for that context's path. The context-free version hides data
 * point shapes and returns the builder, so the caller finishes the build.
 */
package com.renretec.linkserver.plugin.context.netmanagement.helpers;

import com.renretec.aggregate.common.context.Context;
import com.renretec.aggregate.common.util.StringUtils;
import com.renretec.aggregate.common.widget.chart.VariableSeries;
import com.renretec.aggregate.common.widget.chart.xy.WXYItemRendererChart;
import com.renretec.linkserver.plugin.context.widgets.TimeSeriesChartBuilder;
import com.renretec.linkserver.plugin.context.widgets.Widget;

import java.util.List;

import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;

public class ChartHelper {

    public static Widget buildChart(Context deviceContext, String name, String description, List<VariableSeries> series, int defaultUnitCount, int defaultTimeUnit, int defaultAggregationUnit, int[] timeUnits) {
        // The description is passed through StringUtils.makeName with 50 before it is used as the
        // widget description.
        description = StringUtils.makeName(description, 50);
        TimeSeriesChartBuilder builder = new TimeSeriesChartBuilder(deviceContext, defaultUnitCount, defaultTimeUnit, defaultAggregationUnit, timeUnits);
        
        WXYItemRendererChart chart = builder.buildChart();
        chart.setSource(1);
        chart.setVariableSeries(series);

        builder.buildTemplate();

        Widget widget = builder.buildWidget(name, description);
        // For a context path such as users.admin.devices.d1, this gives {.:} ==
        // 'users.admin.devices.d1'.
        widget.setValidityExpression("{.:} == '"+deviceContext.getPath()+"'");
        return widget;
        
    }

    public static TimeSeriesChartBuilder buildChart(List<VariableSeries> series, int defaultUnitCount, int defaultTimeUnit, int defaultAggregationUnit, int[] timeUnits) {
        // Builds no template and no widget, so the caller must complete these steps on the
        // returned builder.
        TimeSeriesChartBuilder builder = new TimeSeriesChartBuilder(null, defaultUnitCount, defaultTimeUnit, defaultAggregationUnit, timeUnits);
        
        WXYItemRendererChart chart = builder.buildChart();
        chart.setSource(1);
        chart.setVariableSeries(series);
                
        // Hide data point shapes
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) chart.getRenderer();
        renderer.setBaseShapesVisible(false);
        
        return builder;
    }

    
}
