/*
 * Builds a DefaultIntervalCategoryDataset from the widget's source table by evaluating series,
 * category, start and end expressions for every row. The build runs in two passes. The first
 * collects each evaluated item and gives distinct series and categories dense indexes in
 * first-seen order. The second fills start and end matrices at those indexes. A static helper,
 * also called by WGanttChartContext, swaps the generic label and tooltip property definitions for
 * interval-typed ones.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCIntervalCategoryItemLabelGenerator;
import com.renretec.aggregate.common.widget.chart.converters.FCIntervalCategoryToolTipGenerator;
import com.renretec.aggregate.common.widget.context.WAbstractContext;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jfree.data.category.DefaultIntervalCategoryDataset;
import org.jfree.data.general.Dataset;

public class WIntervalBarChartContext extends WAbstractBarChartContext
{
	/**
	 * Returns null when an expression fails with AggreGateException, after reporting the error
	 * through the context.
	 */
	private static Dataset buildDataset(WCategoryItemRendererContext context, WBaseChartContext.ExpressionsList expressionsList)
	{
		DefaultIntervalCategoryDataset dataset = null;
		
		try
		{
			Map<String, Integer> seriesIndexes = new LinkedHashMap<String, Integer>();
			
			// Post-increment stores the current counter and then advances it, so the first series
			// gets index 0, the next 1, and so on.
			Integer lastSeriesIndex = 0;
			
			Map<String, Integer> categoryIndexes = new LinkedHashMap<String, Integer>();
			
			Integer lastCategoryIndex = 0;
			
			List<IntervalSeries> data = new LinkedList<IntervalSeries>();
			
			DataTable sourceData = context.getComponent().getSourceData();
			
			Evaluator evaluator = new Evaluator(sourceData);
			
			for (int i = 0; i < sourceData.getRecordCount(); i++)
			{
				
				evaluator.getDefaultResolver().setDefaultRow(i);
				
				for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList)
				{
					
					// Field references resolve against the row set just above.
					String key = evaluator.evaluateToString(targetToExpression.get("series"));
					
					String category = evaluator.evaluateToString(targetToExpression.get("category"));
					
					Number start = evaluator.evaluateToNumber(targetToExpression.get(WIntervalBarChart.START));
					
					Number end = evaluator.evaluateToNumber(targetToExpression.get(WIntervalBarChart.END));
					
					if (!seriesIndexes.containsKey(key))
					{
						seriesIndexes.put(key, lastSeriesIndex++);
					}
					
					if (!categoryIndexes.containsKey(category))
					{
						categoryIndexes.put(category, lastCategoryIndex++);
					}
					
					// Items are buffered because the matrix sizes are only known once every row
					// has been seen.
					data.add(new IntervalSeries(key, category, start, end));
					
				}
				
			}
			
			// Cells with no matching item stay null, and a later item with the same series and
			// category overwrites an earlier one; for the demo data, starts[0][0] is 225 and
			// ends[0][0] is 320.
			Number[][] starts = new Number[seriesIndexes.size()][categoryIndexes.size()];
			
			Number[][] ends = new Number[seriesIndexes.size()][categoryIndexes.size()];
			
			for (IntervalSeries is : data)
			{
				Integer seriesIndex = seriesIndexes.get(is.seriesKey);
				
				Integer categoryIndex = categoryIndexes.get(is.categoryKey);
				
				starts[seriesIndex][categoryIndex] = is.start;
				
				ends[seriesIndex][categoryIndex] = is.end;
				
			}
			
			// Key sets of the LinkedHashMaps iterate in insertion order, which matches the
			// assigned indexes, so row i of each matrix lines up with series[i].
			Comparable[] series = seriesIndexes.keySet().toArray(new Comparable[seriesIndexes.size()]);
			
			Comparable[] categories = categoryIndexes.keySet().toArray(new Comparable[categoryIndexes.size()]);
			
			dataset = new DefaultIntervalCategoryDataset(series, categories, starts, ends);
			
		} catch (AggreGateException e)
		{
			context.fireExceptionEvent(Res.get().getString("errEvaluatingSeries") + ": " + e.getMessage(), e);
		}
		return dataset;
	}
	
	/**
	 * Each definition is cloned so the replacement keeps the original's other settings. It gets a
	 * nullable interval format and the interval property name, and then replaces the generic one.
	 * The generic definitions must already exist on the context.
	 */
	public static void replaceLabelAndToolTipGenerators(WAbstractContext context)
	{
		VariableDefinition itemLabelGenerator = context.getVariableDefinition("baseItemLabelGenerator").clone();
		
		itemLabelGenerator.setFormat(FCIntervalCategoryItemLabelGenerator.FORMAT_NULLABLE);
		
		itemLabelGenerator.setName(WIntervalBarChart.V_INTERVAL_ITEM_LABEL_GENERATOR);
		
		context.removeVariableDefinition("baseItemLabelGenerator");
		
		context.addVariableDefinition(itemLabelGenerator);
		
		VariableDefinition toolTipGenerator = context.getVariableDefinition("baseToolTipGenerator").clone();
		
		toolTipGenerator.setFormat(FCIntervalCategoryToolTipGenerator.FORMAT_NULLABLE);
		
		toolTipGenerator.setName(WIntervalBarChart.V_INTERVAL_TOOL_TIP_GENERATOR);
		
		context.removeVariableDefinition("baseToolTipGenerator");
		
		context.addVariableDefinition(toolTipGenerator);
	}
	
	public WIntervalBarChartContext(WIntervalBarChart component, WidgetTemplate widget)
	{
		super(component, widget);
	}
	
	@Override
	public Dataset buildDataset(WBaseChartContext.ExpressionsList expressionsList)
	{
		// Hands this context to the private static builder.
		return buildDataset((WCategoryItemRendererContext) this, expressionsList);
	}
	
	@Override
	public void addRendererProperties()
	{
		super.addRendererProperties();
		// Runs after super.addRendererProperties so the generic generator definitions exist to be
		// replaced.
		replaceLabelAndToolTipGenerators(this);
	}
	
	/**
	 * One evaluated row item, held between the collection pass and the matrix-filling pass.
	 */
	private static class IntervalSeries
	{
		public final String seriesKey;
		public final String categoryKey;
		public final Number start;
		public final Number end;
		
		private IntervalSeries(String seriesKey, String categoryKey, Number start, Number end)
		{
			this.seriesKey = seriesKey;
			this.categoryKey = categoryKey;
			this.start = start;
			this.end = end;
		}
	}
	
}
