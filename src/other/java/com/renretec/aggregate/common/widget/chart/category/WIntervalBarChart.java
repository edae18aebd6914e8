/*
 * Defines the interval bar chart widget, whose bars span from a start value to an end value for
 * each series and category. Its plot is a CategoryPlot with an IntervalBarRenderer and no dataset
 * at creation, and init then installs interval label and tooltip generators on that renderer. The
 * generator getters and setters read and write those renderer generators directly. The setters
 * fire property change events under the names that WIntervalBarChartContext gives the matching
 * variable definitions.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;

import org.jfree.chart.labels.IntervalCategoryItemLabelGenerator;
import org.jfree.chart.labels.IntervalCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.IntervalBarRenderer;

public class WIntervalBarChart extends WAbstractBarChart
{
    /**
     * Source table layout with four fields in order: series, category, start and end. The static
     * block fills it, and the record arrays in createDefaultSourceData must follow the same order.
     */
    public static final TableFormat DATASET_FORMAT = new TableFormat(true);
    
    public static final String START = "start";
    public static final String END = "end";
    
    static
    {
        DATASET_FORMAT.addField(SERIES_FORMAT);
        DATASET_FORMAT.addField(CATEGORY_FORMAT);
        DATASET_FORMAT.addField("<" + START + "><F><D=" + Res.get().getString("chStart") + ">");
        DATASET_FORMAT.addField("<" + END + "><F><D=" + Res.get().getString("chEnd") + ">");
    }
    
    public WIntervalBarChart(String name)
    {
        super(name, "intervalBarChart", WIntervalBarChartContext.class, Cres.get().getString("wIntervalBarChart"), "gb_component_chart_bar_interval", "ls_widgets_charts_interval_bar");
    }
    
    /**
     * Property names used in change events; WIntervalBarChartContext renames the generator
     * variable definitions to these same strings.
     */
    public static final String V_INTERVAL_ITEM_LABEL_GENERATOR = "intervalItemLabelGenerator";
    public static final String V_INTERVAL_TOOL_TIP_GENERATOR = "intervalToolTipGenerator";
    
    @Override
    public BarRenderer getRenderer()
    {
        // Casts the plot's renderer, which createPlot sets to an IntervalBarRenderer, a
        // BarRenderer subtype.
        return (BarRenderer) getPlot().getRenderer();
    }
    
    @Override
    protected DataTable createDefaultSourceData()
    {
        DataTable res = new DataTable(DATASET_FORMAT);
        res.addRecord(new Object[] { SERIES_I, CATEGORY_TXT + " 1", 225.0f, 320.0f });
        res.addRecord(new Object[] { SERIES_I, CATEGORY_TXT + " 2", 121.0f, 250.0f });
        res.addRecord(new Object[] { SERIES_I, CATEGORY_TXT + " 3", 38.0f, 132.0f });
        res.addRecord(new Object[] { SERIES_I, CATEGORY_TXT + " 4", 103.0f, 198.0f });
        res.addRecord(new Object[] { SERIES_I, CATEGORY_TXT + " 5", 60.0f, 285.0f });
        res.addRecord(new Object[] { SERIES_II, CATEGORY_TXT + " 1", 215.0f, 300.0f });
        res.addRecord(new Object[] { SERIES_II, CATEGORY_TXT + " 2", 141.0f, 270.0f });
        res.addRecord(new Object[] { SERIES_II, CATEGORY_TXT + " 3", 18.0f, 122.0f });
        res.addRecord(new Object[] { SERIES_II, CATEGORY_TXT + " 4", 73.0f, 148.0f });
        res.addRecord(new Object[] { SERIES_II, CATEGORY_TXT + " 5", 20.0f, 215.0f });
        return res;
    }
    
    @Override
    protected Plot createPlot()
    {
        // The dataset is null at creation; the interval renderer draws each bar between its start
        // and end values.
        return new CategoryPlot(null, defaultCategoryAxis(), defaultAxis(), new IntervalBarRenderer());
    }
    
    @Override
    protected void init()
    {
        super.init();
        // Installed after super.init so that the interval generators are the ones left on the
        // renderer when init returns.
        getRenderer().setBaseItemLabelGenerator(new IntervalCategoryItemLabelGenerator());
        getRenderer().setBaseToolTipGenerator(new IntervalCategoryToolTipGenerator());
    }
    
    public IntervalCategoryItemLabelGenerator getIntervalItemLabelGenerator()
    {
        // The cast fails with ClassCastException if a generator of another type was installed on
        // the renderer.
        return (IntervalCategoryItemLabelGenerator) getRenderer().getBaseItemLabelGenerator();
    }
    
    public void setIntervalItemLabelGenerator(IntervalCategoryItemLabelGenerator value)
    {
        // The old generator is captured before replacement so the change event carries both the
        // old and the new value.
        Object o = getRenderer().getBaseItemLabelGenerator();
        getRenderer().setBaseItemLabelGenerator(value);
        firePropertyChange(V_INTERVAL_ITEM_LABEL_GENERATOR, o, value);
    }
    
    public IntervalCategoryToolTipGenerator getIntervalToolTipGenerator()
    {
        return (IntervalCategoryToolTipGenerator) getRenderer().getBaseToolTipGenerator();
    }
    
    public void setIntervalToolTipGenerator(IntervalCategoryToolTipGenerator value)
    {
        Object o = getRenderer().getBaseToolTipGenerator();
        getRenderer().setBaseToolTipGenerator(value);
        firePropertyChange(V_INTERVAL_TOOL_TIP_GENERATOR, o, value);
    }
}
