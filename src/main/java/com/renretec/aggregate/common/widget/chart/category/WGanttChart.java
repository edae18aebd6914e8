/*
 * Defines a Gantt chart widget whose source table holds one row per task: series, description,
 * start date, end date and completion fraction. createPlot builds a horizontal category plot with
 * a date value axis and a GanttRenderer, and init sets up that renderer's date-formatted labels,
 * tooltips and complete/incomplete paints. Every getter and setter below then works on that same
 * renderer through getRenderer. Each setter reads the old renderer value, applies the new one,
 * then fires a property change under a V_ key so listeners get both values.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.chart.ChartThemeProvider;

import java.awt.Paint;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.labels.IntervalCategoryItemLabelGenerator;
import org.jfree.chart.labels.IntervalCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.GanttRenderer;

public class WGanttChart extends WAbstractBarChart
{
	/**
	 * Filled by the static block below; the field order fixed there is the order of the Object
	 * arrays passed to addRecord in createDefaultSourceData.
	 */
	public static final TableFormat DATASET_FORMAT = new TableFormat(true);
	
	public final static String DESCRIPTION = "description";
	public final static String START_DATE = "startDate";
	public final static String END_DATE = "endDate";
	public final static String PERCENT_COMPLETE = "percentComplete";
	
	/**
	 * Property names fired by the setters below; WGanttChartContext registers its bar properties
	 * under these same names.
	 */
	public final static String V_COMPLETE_PAINT = "completePaint";
	public final static String V_INCOMPLETE_PAINT = "incompletePaint";
	public final static String V_START_PERCENT = "startPercent";
	public final static String V_END_PERCENT = "endPercent";
	
	static
	{
		// Series comes first, then description, start date, end date and completion, matching the
		// five values each demo record supplies.
		DATASET_FORMAT.addField(SERIES_FORMAT);
		DATASET_FORMAT.addField("<" + DESCRIPTION + "><S><D=" + Res.get().getString("chDescription") + ">");
		DATASET_FORMAT.addField("<" + START_DATE + "><D><D=" + Res.get().getString("chStartDate") + ">");
		DATASET_FORMAT.addField("<" + END_DATE + "><D><D=" + Res.get().getString("chEndDate") + ">");
		DATASET_FORMAT.addField("<" + PERCENT_COMPLETE + "><F><D=" + Res.get().getString("chPercentComplete") + ">");
	}
	
	public WGanttChart(String name)
	{
		super(name, "ganttChart", WGanttChartContext.class, Cres.get().getString("wGanttChart"), "gb_component_chart_gantt", "ls_widgets_charts_gantt");
	}
	
	@Override
	public GanttRenderer getRenderer()
	{
		// The cast holds because createPlot installs a GanttRenderer; a different renderer there
		// would make every accessor in this class throw ClassCastException.
		return (GanttRenderer) getPlot().getRenderer();
	}
	
	@Override
	protected DataTable createDefaultSourceData()
	{
		DataTable res = new DataTable(DATASET_FORMAT);
		
		// A fixed seed gives the same durations and completion values on every run, although the
		// dates themselves start from the current time.
		Random r = new Random(229512847l);
		
		Calendar cEndDate = Calendar.getInstance();
		
		// Each task starts where the previous one ended plus one day and lasts 0 to 6 days; for
		// example, if nextInt returns 3, task 0 spans today to today+3 and task 1 starts at
		// today+4.
		for (int i = 0; i < 10; i++)
		{
			Date startDate = cEndDate.getTime();
			
			cEndDate.add(Calendar.DAY_OF_MONTH, r.nextInt(7));
			
			res.addRecord(new Object[]
			{ SERIES_I, Res.get().getString("chTask") + " " + i, startDate, cEndDate.getTime(), r.nextFloat() });
			
			cEndDate.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		return res;
	}
	
	@Override
	protected Plot createPlot()
	{
		// No dataset is attached at creation; the date axis takes the value side, and horizontal
		// orientation lays tasks out as rows with time running across.
		CategoryPlot plot = new CategoryPlot(null, defaultCategoryAxis(), new DateAxis(), new GanttRenderer());
		plot.setOrientation(PlotOrientation.HORIZONTAL);
		return plot;
	}
	
	@Override
	protected void init()
	{
		super.init();
		// In the interval generators {3} and {4} are the item's start and end values, here
		// formatted as dates, so a label reads like "start - end".
		getRenderer().setBaseItemLabelGenerator(new IntervalCategoryItemLabelGenerator("{3} - {4}", DateFormat.getDateInstance()));
		getRenderer().setBaseToolTipGenerator(new IntervalCategoryToolTipGenerator("{3} - {4}", DateFormat.getDateInstance()));
		// Overrides the renderer's own defaults so finished portions draw green and unfinished
		// portions red.
		getRenderer().setCompletePaint(ChartThemeProvider.GREEN_PAINT);
		getRenderer().setIncompletePaint(ChartThemeProvider.RED_PAINT);
	}
	
	public Paint getCompletePaint()
	{
		return getRenderer().getCompletePaint();
	}
	
	/**
	 * Old value is captured before the change so the property event carries both values; the same
	 * pattern is repeated by every setter here.
	 */
	public void setCompletePaint(Paint value)
	{
		Object o = getRenderer().getCompletePaint();
		getRenderer().setCompletePaint(value);
		firePropertyChange(V_COMPLETE_PAINT, o, value);
	}
	
	public double getEndPercent()
	{
		return getRenderer().getEndPercent();
	}
	
	public void setEndPercent(double value)
	{
		Object o = getRenderer().getEndPercent();
		getRenderer().setEndPercent(value);
		firePropertyChange(V_END_PERCENT, o, value);
	}
	
	public Paint getIncompletePaint()
	{
		return getRenderer().getIncompletePaint();
	}
	
	public void setIncompletePaint(Paint value)
	{
		Object o = getRenderer().getIncompletePaint();
		getRenderer().setIncompletePaint(value);
		firePropertyChange(V_INCOMPLETE_PAINT, o, value);
	}
	
	public double getStartPercent()
	{
		return getRenderer().getStartPercent();
	}
	
	public void setStartPercent(double value)
	{
		Object o = getRenderer().getStartPercent();
		getRenderer().setStartPercent(value);
		firePropertyChange(V_START_PERCENT, o, value);
	}
	
	public IntervalCategoryItemLabelGenerator getIntervalItemLabelGenerator()
	{
		// Throws ClassCastException if a non-interval generator was put on the renderer directly.
		return (IntervalCategoryItemLabelGenerator) getRenderer().getBaseItemLabelGenerator();
	}
	
	public void setIntervalItemLabelGenerator(IntervalCategoryItemLabelGenerator value)
	{
		Object o = getRenderer().getBaseItemLabelGenerator();
		getRenderer().setBaseItemLabelGenerator(value);
		// Uses the interval bar chart's key so the property name matches the definition created by
		// WIntervalBarChartContext.replaceLabelAndToolTipGenerators.
		firePropertyChange(WIntervalBarChart.V_INTERVAL_ITEM_LABEL_GENERATOR, o, value);
	}
	
	public IntervalCategoryToolTipGenerator getIntervalToolTipGenerator()
	{
		return (IntervalCategoryToolTipGenerator) getRenderer().getBaseToolTipGenerator();
	}
	
	public void setIntervalToolTipGenerator(IntervalCategoryToolTipGenerator value)
	{
		Object o = getRenderer().getBaseToolTipGenerator();
		getRenderer().setBaseToolTipGenerator(value);
		firePropertyChange(WIntervalBarChart.V_INTERVAL_TOOL_TIP_GENERATOR, o, value);
	}
	
}
