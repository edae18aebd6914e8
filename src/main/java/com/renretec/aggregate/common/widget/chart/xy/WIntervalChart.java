/*
 * Builds an XY chart that draws each point as a vertical interval between a low and a high y
 * value, grouped into series. The static table format fixes the source columns. createPlot
 * installs a YIntervalRenderer, and init gives that renderer two label generators. The getter and
 * setter pairs read and swap those generators and fire property changes. The seeded sample table
 * serves as the chart's default source data.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.Random;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.IntervalXYItemLabelGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.YIntervalRenderer;
import org.jfree.data.xy.XYDataset;

public class WIntervalChart extends WXYItemRendererChart {
    /**
     * Column order is series, x, yLow, yHigh, which matches the order of the values in each record
     * built by createDefaultSourceData.
     */
    public static final TableFormat DATASET_FORMAT = new TableFormat(true);
    public static final String X = "x";
    public static final String Y_LOW = "yLow";
    public static final String Y_HIGH = "yHigh";

    public static final String V_HIGH_ITEM_LABEL_GENERATOR = "highItemLabelGenerator";
    public static final String V_LOW_ITEM_LABEL_GENERATOR = "lowItemLabelGenerator";

    static {
        DATASET_FORMAT.addField(SERIES_FORMAT);
        DATASET_FORMAT.addField("<" + X + "><F><D=" + Res.get().getString("chX") + ">");
        DATASET_FORMAT.addField("<" + Y_LOW + "><F><D=" + Res.get().getString("chYLow") + ">");
        DATASET_FORMAT.addField("<" + Y_HIGH + "><F><D=" + Res.get().getString("chYHigh") + ">");
    }

    public WIntervalChart(String name) {
        super(name, "intervalChart", WIntervalChartContext.class, Cres.get().getString("wIntervalChart"), "gb_component_chart_interval", "ls_widgets_charts_interval");
    }

    @Override
    protected DataTable createDefaultSourceData() {
        DataTable res = new DataTable(DATASET_FORMAT);
        float y = 0;
        // The fixed seed makes the sample the same on every run. Each pass makes five nextFloat
        // calls (the step, then low and high for each series), and changing their order changes
        // the sample.
        Random r = new Random(1231231);
        for (float i = 0; i < 20; i++) {
            // Each step moves y by a value in [-0.49, 0.51), so the walk drifts slightly upward.
            y += (r.nextFloat() - 0.49f);
            res.addRecord(new Object[]{SERIES_I, i, y - r.nextFloat(), y + r.nextFloat()});
            // The second series sits half a unit to the right, so 20 passes give 40 records with x
            // values 0, 0.5, 1 ... 19.5.
            res.addRecord(new Object[]{SERIES_II, i + 0.5f, y - r.nextFloat(), y + r.nextFloat()});
        }
        return res;
    }

    @Override
    protected Plot createPlot() {
        YIntervalRenderer renderer = new YIntervalRenderer() {
            @Override
            public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item, CrosshairState crosshairState, int pass) {
                // Items switched off through the renderer's visibility flags return before any
                // drawing, so they leave neither an interval nor a label.
                if (!getItemVisible(series, item)) {
                    return;
                }
                super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass);
            }
        };
        // The plot starts without a dataset, and the same default axis factory supplies both the
        // domain and the range axis.
        return new XYPlot(null, defaultAxis(), defaultAxis(), renderer);
    }

    @Override
    protected void init() {
        super.init();
        // Each generator formats both x and y values with the default-locale NumberFormat.
        getRenderer().setBaseItemLabelGenerator(new IntervalXYItemLabelGenerator("{6}", NumberFormat.getInstance(), NumberFormat.getInstance()));  // Y High by default
        getRenderer().setAdditionalItemLabelGenerator(new IntervalXYItemLabelGenerator("{5}", NumberFormat.getInstance(), NumberFormat.getInstance()));  // Y Low by default
    }

    @Override
    public YIntervalRenderer getRenderer() {
        // The cast holds only while the plot keeps the YIntervalRenderer installed by createPlot.
        return (YIntervalRenderer) getPlot().getRenderer();
    }

    public IntervalXYItemLabelGenerator getHighItemLabelGenerator() {
        return (IntervalXYItemLabelGenerator) getRenderer().getBaseItemLabelGenerator();
    }

    public void setHighItemLabelGenerator(IntervalXYItemLabelGenerator gen) {
        // The old generator is captured before it is replaced, so listeners receive both the old
        // and the new value under the high-label property name.
        Object o = getRenderer().getBaseItemLabelGenerator();
        getRenderer().setBaseItemLabelGenerator(gen);
        firePropertyChange(V_HIGH_ITEM_LABEL_GENERATOR, o, gen);
    }

    public IntervalXYItemLabelGenerator getLowItemLabelGenerator() {
        return (IntervalXYItemLabelGenerator) getRenderer().getAdditionalItemLabelGenerator();
    }

    public void setLowItemLabelGenerator(IntervalXYItemLabelGenerator gen) {
        // Same pattern as the high setter, but it works on the renderer's additional generator and
        // uses the low-label property name.
        Object o = getRenderer().getAdditionalItemLabelGenerator();
        getRenderer().setAdditionalItemLabelGenerator(gen);
        firePropertyChange(V_LOW_ITEM_LABEL_GENERATOR, o, gen);
    }
}
