/*
 * Defines a chart widget that draws a vertical low-to-high interval at each x value. It keeps a
 * four-column table format (series, x, low y, high y) whose field names WIntervalChartContext
 * reads from each expression mapping, and seeds sample data in that layout. createPlot builds the
 * plot around a YIntervalRenderer, and init then installs two label generators on that renderer.
 * The high and low label generators are exposed as properties whose setters fire change events,
 * and getRenderer casts the plot's renderer, so these accessors work only while that renderer is a
 * YIntervalRenderer.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;

import java.text.NumberFormat;
import java.util.Random;

import org.jfree.chart.labels.IntervalXYItemLabelGenerator;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.YIntervalRenderer;

public class WIntervalChart extends WXYItemRendererChart {
    
    /**
     * Field order set in the static block must match the positional record arrays in
     * createDefaultSourceData: series, x, low, high.
     */
    public static final TableFormat DATASET_FORMAT = new TableFormat(true);
    
    /**
     * Keys read from each target-to-expression mapping in WIntervalChartContext.evaluateSeries.
     */
    public static final String X = "x";
    public static final String Y_LOW = "yLow";
    public static final String Y_HIGH = "yHigh";
    
    /**
     * Event names passed to firePropertyChange by the setters; the context also gives the renamed
     * high label variable the V_HIGH name.
     */
    public static final String V_HIGH_ITEM_LABEL_GENERATOR = "highItemLabelGenerator";
    public static final String V_LOW_ITEM_LABEL_GENERATOR = "lowItemLabelGenerator";
    
    static {
        DATASET_FORMAT.addField(SERIES_FORMAT);
        // Each field string joins the constant name with a resource string looked up by key.
        DATASET_FORMAT.addField("<" + X + ">" + "<F>" + "<D=" + Res.get().getString("chX") + ">");
        DATASET_FORMAT.addField("<" + Y_LOW + ">" + "<F>" + "<D=" + Res.get().getString("chYLow") + ">");
        DATASET_FORMAT.addField("<" + Y_HIGH + ">" + "<F>" + "<D=" + Res.get().getString("chYHigh") + ">");
    }
    
    public WIntervalChart(String name) {
        super(name, "intervalChart", WIntervalChartContext.class, Cres.get().getString("wIntervalChart"), 
                "gb_component_chart_interval", "ls_widgets_charts_interval");
    }
    
    @Override
    protected DataTable createDefaultSourceData() {
        DataTable res = new DataTable(DATASET_FORMAT);
        float y = 0;
        
        // The fixed seed makes every call produce the same sample table.
        Random r = new Random(1231231L);
        
        for (float i = 0; i < 20; i++) {
            // Random walk: nextFloat is in [0, 1), so each step is in [-0.49, 0.51); a draw of
            // 0.30 lowers y by 0.19.
            y += r.nextFloat() - 0.49F;
            
            // Low and high come from separate draws, so low <= y <= high, with each side up to
            // just under 1 from y.
            res.addRecord(new Object[]{SERIES_I, i, y - r.nextFloat(), y + r.nextFloat()});
            res.addRecord(new Object[]{SERIES_II, i + 0.5F, y - r.nextFloat(), y + r.nextFloat()});
        }
        
        return res;
    }
    
    @Override
    protected Plot createPlot() {
        final YIntervalRenderer renderer = new YIntervalRenderer();
        // The dataset starts as null, and both axes come from defaultAxis.
        return new XYPlot(null, defaultAxis(), defaultAxis(), renderer);
    }

    @Override
    protected void init() {
        super.init();
        // The base generator serves as the high label (see getHighItemLabelGenerator) and the
        // additional one as the low label.
        getRenderer().setBaseItemLabelGenerator(new IntervalXYItemLabelGenerator("{6}", NumberFormat.getInstance(), NumberFormat.getInstance()));
        getRenderer().setAdditionalItemLabelGenerator(new IntervalXYItemLabelGenerator("{5}", NumberFormat.getInstance(), NumberFormat.getInstance()));
    }    
    
    @Override
    public YIntervalRenderer getRenderer() {
        return (YIntervalRenderer) getPlot().getRenderer();
    }

    public IntervalXYItemLabelGenerator getHighItemLabelGenerator() {
        return (IntervalXYItemLabelGenerator) getRenderer().getBaseItemLabelGenerator();
    }

    public void setHighItemLabelGenerator(IntervalXYItemLabelGenerator gen) {
        // The old value is read before replacing it so listeners receive both the old and the new
        // generator.
        Object o = getRenderer().getBaseItemLabelGenerator();
        getRenderer().setBaseItemLabelGenerator(gen);
        firePropertyChange(V_HIGH_ITEM_LABEL_GENERATOR, o, gen);
    }
    
    public IntervalXYItemLabelGenerator getLowItemLabelGenerator() {
        return (IntervalXYItemLabelGenerator) getRenderer().getAdditionalItemLabelGenerator();
    }

    public void setLowItemLabelGenerator(IntervalXYItemLabelGenerator gen) {
        Object o = getRenderer().getAdditionalItemLabelGenerator();
        getRenderer().setAdditionalItemLabelGenerator(gen);
        firePropertyChange(V_LOW_ITEM_LABEL_GENERATOR, o, gen);
    }
    
}
