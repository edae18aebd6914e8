/*
 * Defines an XY chart that draws each point as an arrow from (x, y) along (deltaX, deltaY), using
 * a plain VectorRenderer. The table format lists the source columns, and the default data fills
 * them with a 10 by 10 grid of sample arrows, 100 records in one series.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;

import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.VectorRenderer;
import org.jfree.ui.RectangleInsets;

public class WVectorChart extends WXYItemRendererChart {
    public static final TableFormat DATASET_FORMAT = new TableFormat(true);
    public static final String X = "x";
    public static final String Y = "y";
    public static final String DELTA_X = "deltaX";
    public static final String DELTA_Y = "deltaY";

    static {
        DATASET_FORMAT.addField(SERIES_FORMAT);
        DATASET_FORMAT.addField("<" + X + "><F><D=" + Res.get().getString("chX") + ">");
        DATASET_FORMAT.addField("<" + Y + "><F><D=" + Res.get().getString("chY") + ">");
        DATASET_FORMAT.addField("<" + DELTA_X + "><F><D=" + Res.get().getString("chDeltaX") + ">");
        DATASET_FORMAT.addField("<" + DELTA_Y + "><F><D=" + Res.get().getString("chDeltaY") + ">");
    }

    public WVectorChart(String name) {
        super(name, "vectorChart", WVectorChartContext.class, Cres.get().getString("wVectorChart"), "gb_component_chart_vector", "ls_widgets_charts_vector");
    }

    @Override
    protected DataTable createDefaultSourceData() {
        DataTable res = new DataTable(DATASET_FORMAT);
        // Simple Vector Data
        for (float r = 0f; r < 10; r += 1f) {
            for (float c = 0f; c < 10; c += 1f) {
                // The row value goes to x and the column value to y. deltaX depends only on the
                // row and deltaY only on the column, so at r = 0, c = 0 the arrow is (0, 0.5).
                res.addRecord(new Object[]{SERIES_I, r, c, (float) (Math.sin(r / 2.5) / 2), (float) (Math.cos(c / 2.5) / 2)});
            }
        }
        return res;
    }

    @Override
    protected Plot createPlot() {
        VectorRenderer renderer = new VectorRenderer();
        XYPlot plot = new XYPlot(null, defaultAxis(), defaultAxis(), renderer);
        // Leaves a gap of 5 on every side between the data area and the axes.
        plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
        return plot;
    }

    @Override
    public VectorRenderer getRenderer() {
        // The cast holds only while the plot keeps the VectorRenderer created in createPlot.
        return (VectorRenderer) getPlot().getRenderer();
    }
}
