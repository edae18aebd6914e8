/*
 * Turns the Gantt widget's source table into a JFreeChart TaskSeriesCollection and declares the
 * widget's editable bar properties. For each table row, every expression set yields a series key,
 * description, start and end dates and completion; tasks are grouped into one TaskSeries per
 * distinct key, kept in first-seen order. createVariableDefinitions reuses the interval bar
 * chart's generator renaming so the Gantt widget exposes interval-typed label and tooltip
 * properties that match the getters and setters on WGanttChart.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.general.Dataset;

public class WGanttChartContext extends WAbstractBarChartContext
{
	/**
	 * One-field float formats used as the value formats of the start and end percent properties
	 * registered in addBarProperties.
	 */
	public static final TableFormat VFT_START_PERCENT = new TableFormat(1, 1, "<" + WGanttChart.V_START_PERCENT + "><F>");
	public static final TableFormat VFT_END_PERCENT = new TableFormat(1, 1, "<" + WGanttChart.V_END_PERCENT + "><F>");
	
	@SuppressWarnings("unchecked")
	public static TaskSeriesCollection buildDataset(WCategoryItemRendererContext context, WBaseChartContext.ExpressionsList expressionsList)
	{
		HashMap<Comparable, TaskSeries> series = evaluateSeries(context, expressionsList);
		
		if (series == null)
			return null;
		
		// Iterating a LinkedHashMap keeps series in the order their keys first appeared in the
		// table.
		TaskSeriesCollection dataset = new TaskSeriesCollection();
		
		for (Comparable key : series.keySet())
			dataset.add(series.get(key));
		
		return dataset;
	}
	
	/**
	 * When an expression fails with AggreGateException the error is reported through the context
	 * and the map built so far is returned, holding only the tasks from earlier rows and
	 * expressions.
	 */
	private static HashMap<Comparable, TaskSeries> evaluateSeries(WCategoryItemRendererContext context, WBaseChartContext.ExpressionsList expressionsList)
	{
		HashMap<Comparable, TaskSeries> series = null;
		
		try
		{
			series = new LinkedHashMap<Comparable, TaskSeries>();
			
			DataTable sourceData = context.getComponent().getSourceData();
			
			Evaluator evaluator = new Evaluator(sourceData);
			
			for (int i = 0; i < sourceData.getRecordCount(); i++)
			{
				
				// Points unqualified field references in the expressions at row i before any of
				// them are evaluated.
				evaluator.getDefaultResolver().setDefaultRow(i);
				
				for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList)
				{
					
					String key = evaluator.evaluateToString(targetToExpression.get("series"));
					
					String description = evaluator.evaluateToString(targetToExpression.get(WGanttChart.DESCRIPTION));
					
					// The date and completion expressions must yield Date and Float values;
					// anything else raises ClassCastException, which the catch below does not
					// handle.
					Date startDate = (Date) evaluator.evaluate(targetToExpression.get(WGanttChart.START_DATE));
					
					Date endDate = (Date) evaluator.evaluate(targetToExpression.get(WGanttChart.END_DATE));
					
					Float percentComplete = (Float) evaluator.evaluate(targetToExpression.get(WGanttChart.PERCENT_COMPLETE));
					
					// A series is created the first time its key appears; later rows with the same
					// key add tasks to it.
					if (series.get(key) == null)
						series.put(key, new TaskSeries(key));
					
					Task task = new Task(description, startDate, endDate);
					
					// Completion is stored on the task so the renderer can split the bar into
					// complete and incomplete parts.
					task.setPercentComplete(percentComplete);
					
					series.get(key).add(task);
					
				}
				
			}
			
		} catch (AggreGateException e)
		{
			context.fireExceptionEvent(Res.get().getString("errEvaluatingSeries") + ": " + e.getMessage(), e);
		}
		return series;
	}
	
	public WGanttChartContext(WGanttChart component, WidgetTemplate widget)
	{
		super(component, widget);
	}
	
	@Override
	public Dataset buildDataset(WBaseChartContext.ExpressionsList expressionsList)
	{
		// Passes this context to the shared static builder.
		return buildDataset(this, expressionsList);
	}
	
	@Override
	protected void createVariableDefinitions()
	{
		super.createVariableDefinitions();
		getVariableDefinition("domainCrosshairRowKey").setHidden(false);
		// Must follow super.createVariableDefinitions because the helper clones the generic
		// generator definitions that the superclass creates.
		WIntervalBarChartContext.replaceLabelAndToolTipGenerators(this);
	}
	
	@Override
	public void addBarProperties()
	{
		// Gantt-specific properties are registered before the inherited bar properties, each named
		// after the matching setter's property key on WGanttChart.
		addBarPD(WGanttChart.V_COMPLETE_PAINT, Res.get().getString("chCompletePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
		addBarPD(WGanttChart.V_INCOMPLETE_PAINT, Res.get().getString("chIncompletePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
		addBarPD(WGanttChart.V_START_PERCENT, Res.get().getString("chStartPercent"), VFT_START_PERCENT);
		addBarPD(WGanttChart.V_END_PERCENT, Res.get().getString("chEndPercent"), VFT_END_PERCENT);
		super.addBarProperties();
	}
}
