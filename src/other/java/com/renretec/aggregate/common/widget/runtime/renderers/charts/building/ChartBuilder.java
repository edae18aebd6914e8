/*
 * Base for chart builders: subclasses implement buildChartPanel, and the shared helpers prepare a
 * dataset from chart bindings, order chart subtitles and wrap a chart in a zoomable, transparent
 * ChartPanel. The useDefaultChartBindings flag, fixed at construction, picks which bindings table
 * prepareDataset evaluates. handleLegendProperties re-sorts subtitles only when one of three
 * subtitle properties changes.
 */
package com.renretec.aggregate.common.widget.runtime.renderers.charts.building;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.widget.WAbstractComponent;
import com.renretec.aggregate.common.widget.chart.WBaseChart;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.title.ImageTitle;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.general.Dataset;

public abstract class ChartBuilder {

    private static Set<String> legendAffectProperties = new HashSet<>(Arrays.asList("legendSubtitles", "textSubtitles", "imageSubtitles"));

    private boolean useDefaultChartBindings;

    public static void setupAndSortSubtitles(JFreeChart baseChart) {
        List sortSubtitles = baseChart.getSubtitles();
        // Ascending rank puts other subtitles first, then image, text and finally legend titles;
        // for example [legend, text, image] becomes [image, text, legend]. Collections.sort is
        // stable, so titles of equal rank keep their relative order.
        Collections.sort(sortSubtitles, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                Integer r1 = rank(o1);
                Integer r2 = rank(o2);
                return r1.compareTo(r2);
            }

            private Integer rank(Object o) {
                if (o instanceof LegendTitle) {
                    return 3;
                } else if (o instanceof TextTitle) {
                    return 2;
                } else if (o instanceof ImageTitle) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        baseChart.setSubtitles(sortSubtitles);
    }

    public static void handleLegendProperties(String property, JFreeChart chart) {
        if (legendAffectProperties.contains(property)) {
            setupAndSortSubtitles(chart);
        }
    }

    protected ChartBuilder() {
        this.useDefaultChartBindings = false;
    }

    protected ChartBuilder(boolean useDefaultChartBindings) {
        this.useDefaultChartBindings = useDefaultChartBindings;
    }



    public abstract ChartPanel buildChartPanel(WComponentContext chartContext, List<WComponentContext> childContexts) throws Exception;

    protected Dataset prepareDataset(WBaseChartContext rendererChartContext) throws Exception {
        WBaseChart baseChart = (WBaseChart) rendererChartContext.getComponent();
        // Default bindings are used only when the flag was set true at construction; the
        // no-argument constructor leaves it false.
        DataTable chartBindings = useDefaultChartBindings ? baseChart.getDefaultChartBindings() : baseChart.getChartBindings();
        return rendererChartContext.buildDataset(WBaseChartContext.bindingsExpressionList(chartBindings));
    }

    protected ChartPanel instantiateChartPanel(JFreeChart chart) {
        // Preferred size 0x0, minimum draw size 1x1 and unlimited maximum draw size, so the chart
        // is drawn at the panel's actual size rather than scaled. Buffering, the properties, save,
        // print and zoom menu items and tooltips are all enabled.
        ChartPanel chartPanel = new ChartPanel(
                chart,
                0, 0,
                1, 1,
                Integer.MAX_VALUE, Integer.MAX_VALUE,
                true, true, true,
                true, true, true);
        return chartPanel;
    }

    public ChartPanel createChartPanel(JFreeChart chart, WAbstractComponent component) {
        chart.setBackgroundPaint(component.getBackground());
        ChartPanel cp = instantiateChartPanel(chart);
        cp.setMouseZoomable(true, true);
        cp.setMouseWheelEnabled(true);
        // A fully transparent background together with setOpaque(false) lets the container show
        // through the panel, while the chart paints the component's background.
        cp.setBackground(new Color(0, 0, 0, 0));
        cp.setOpaque(false);
        return cp;
    }

}
