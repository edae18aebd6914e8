/*
 * Defines an interval bar chart widget in which each bar spans from a start value to an end value,
 * with a source table of series, category, start and end. createPlot pairs a category plot with an
 * IntervalBarRenderer, and init installs interval label and tooltip generators on it. The getters
 * and setters expose those generators through the renderer and fire property changes under the two
 * V_ keys, which WGanttChart and both context classes reuse.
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
	public static final TableFormat DATASET_FORMAT = new TableFormat(true);
	
	/**
	 * Field names of the start and end columns, also used by WIntervalBarChartContext to look up
	 * the matching expressions.
	 */
	public final static String START = "start";
	public final static String END = "end";
	
	/**
	 * Shared property names; WGanttChart fires the same names and the context helper renames
	 * generator definitions to them.
	 */
	public final static String V_INTERVAL_ITEM_LABEL_GENERATOR = "intervalItemLabelGenerator";
	public final static String V_INTERVAL_TOOL_TIP_GENERATOR = "intervalToolTipGenerator";
	
	static
	{
		// Order is series, category, start, end, matching each demo record below.
		DATASET_FORMAT.addField(SERIES_FORMAT);
		DATASET_FORMAT.addField(CATEGORY_FORMAT);
		DATASET_FORMAT.addField("<" + START + "><F><D=" + Res.get().getString("chStart") + ">");
		DATASET_FORMAT.addField("<" + END + "><F><D=" + Res.get().getString("chEnd") + ">");
	}
	
	public WIntervalBarChart(String name)
	{
		super(name, "intervalBarChart", WIntervalBarChartContext.class, Cres.get().getString("wIntervalBarChart"), "gb_component_chart_bar_interval",
				"ls_widgets_charts_interval_bar");
	}
	
	@Override
	public BarRenderer getRenderer()
	{
		// IntervalBarRenderer extends BarRenderer, so this cast holds for the plot built in
		// createPlot.
		return (BarRenderer) getPlot().getRenderer();
	}
	
	@Override
	protected DataTable createDefaultSourceData()
	{
		DataTable res = new DataTable(DATASET_FORMAT);
		res.addRecord(new Object[]
		{ SERIES_I, CATEGORY_TXT + " 1", 225f, 320f });
		res.addRecord(new Object[]
		{ SERIES_I, CATEGORY_TXT + " 2", 121f, 250f });
		res.addRecord(new Object[]
		{ SERIES_I, CATEGORY_TXT + " 3", 38f, 132f });
		res.addRecord(new Object[]
		{ SERIES_I, CATEGORY_TXT + " 4", 103f, 198f });
		res.addRecord(new Object[]
		{ SERIES_I, CATEGORY_TXT + " 5", 60f, 285f });
		res.addRecord(new Object[]
		{ SERIES_II, CATEGORY_TXT + " 1", 215f, 300f });
		res.addRecord(new Object[]
		{ SERIES_II, CATEGORY_TXT + " 2", 141f, 270f });
		res.addRecord(new Object[]
		{ SERIES_II, CATEGORY_TXT + " 3", 18f, 122f });
		res.addRecord(new Object[]
		{ SERIES_II, CATEGORY_TXT + " 4", 73f, 148f });
		res.addRecord(new Object[]
		{ SERIES_II, CATEGORY_TXT + " 5", 20f, 215f });
		return res;
	}
	
	@Override
	protected Plot createPlot()
	{
		// The value axis holds both ends of each interval, with no dataset attached at creation.
		return new CategoryPlot(null, defaultCategoryAxis(), defaultAxis(), new IntervalBarRenderer());
	}
	
	@Override
	protected void init()
	{
		super.init();
		// Installing interval generators here makes the casts in getIntervalItemLabelGenerator and
		// getIntervalToolTipGenerator hold by default.
		getRenderer().setBaseItemLabelGenerator(new IntervalCategoryItemLabelGenerator());
		getRenderer().setBaseToolTipGenerator(new IntervalCategoryToolTipGenerator());
	}
	
	public IntervalCategoryItemLabelGenerator getIntervalItemLabelGenerator()
	{
		return (IntervalCategoryItemLabelGenerator) getRenderer().getBaseItemLabelGenerator();
	}
	
	public void setIntervalItemLabelGenerator(IntervalCategoryItemLabelGenerator value)
	{
		Object o = getRenderer().getBaseItemLabelGenerator();
		getRenderer().setBaseItemLabelGenerator(value);
		// Fires with the old generator captured before replacement so listeners see both values.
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
