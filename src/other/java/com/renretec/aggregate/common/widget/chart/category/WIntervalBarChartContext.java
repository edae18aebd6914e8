/*
 * Supplies the context for the interval bar chart widget: it turns the source table into a
 * JFreeChart DefaultIntervalCategoryDataset and replaces the generic label and tooltip generator
 * properties with interval ones. buildDataset first makes one pass over every record and
 * expression set, evaluating series, category, start and end and buffering the values. In that
 * pass each new series and category takes the next index in first-seen order. A second pass writes
 * the buffered values into start and end matrices indexed by series and category. The Gantt chart
 * context also uses the static generator-replacement helper.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCIntervalCategoryItemLabelGenerator;
import com.renretec.aggregate.common.widget.chart.converters.FCIntervalCategoryToolTipGenerator;
import com.renretec.aggregate.common.widget.context.WAbstractContext;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jfree.data.category.DefaultIntervalCategoryDataset;
import org.jfree.data.general.Dataset;

public class WIntervalBarChartContext extends WAbstractBarChartContext
{
    /**
     * Logs and returns null if any expression evaluation throws AggreGateException. Example: rows
     * (A, c1), (B, c2), (A, c2) give series A=0, B=1 and categories c1=0, c2=1. The matrices are
     * then 2 by 2, and cell [1][0] (series B, category c1) stays null because no row supplies it.
     */
    private static Dataset buildDataset(WCategoryItemRendererChart component, WBaseChartContext.ExpressionsList expressionsList)
    {
        DefaultIntervalCategoryDataset dataset = null;
        try
        {
            Map<String, Integer> seriesIndexes = new LinkedHashMap<String, Integer>();
            // Each counter holds the next free index and always equals the size of its map, so
            // indexes run from 0 to size-1 without gaps.
            Integer lastSeriesIndex = 0;
            Map<String, Integer> categoryIndexes = new LinkedHashMap<String, Integer>();
            Integer lastCategoryIndex = 0;
            List<IntervalSeries> data = new LinkedList<IntervalSeries>();
            
            Evaluator evaluator = new Evaluator(component.getSourceData());
            for (int i = 0; i < component.getSourceData().getRecordCount(); i++)
            {
                evaluator.getDefaultResolver().setDefaultRow(i);
                for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList)
                {
                    String key = evaluator.evaluateToString(targetToExpression.get("series"));
                    String category = evaluator.evaluateToString(targetToExpression.get("category"));
                    Number start = evaluator.evaluateToNumber(targetToExpression.get(WIntervalBarChart.START));
                    Number end = evaluator.evaluateToNumber(targetToExpression.get(WIntervalBarChart.END));
                    
                    // A key seen before keeps its first index; only a new key takes the counter
                    // value and advances it.
                    if (!seriesIndexes.containsKey(key))
                    {
                        Integer integer = lastSeriesIndex;
                        lastSeriesIndex = Integer.valueOf(lastSeriesIndex + 1);
                        seriesIndexes.put(key, integer);
                    }
                    if (!categoryIndexes.containsKey(category))
                    {
                        Integer integer = lastCategoryIndex;
                        lastCategoryIndex = Integer.valueOf(lastCategoryIndex + 1);
                        categoryIndexes.put(category, integer);
                    }
                    
                    // Values are buffered because the matrix sizes are not known until every
                    // record has been read.
                    data.add(new IntervalSeries(key, category, start, end));
                }
            }
            
            Number[][] starts = new Number[seriesIndexes.size()][categoryIndexes.size()];
            Number[][] ends = new Number[seriesIndexes.size()][categoryIndexes.size()];
            // When several rows share a series and category, the later row overwrites the earlier
            // row's start and end.
            for (IntervalSeries is : data)
            {
                Integer seriesIndex = seriesIndexes.get(is.seriesKey);
                Integer categoryIndex = categoryIndexes.get(is.categoryKey);
                
                starts[seriesIndex][categoryIndex] = is.start;
                ends[seriesIndex][categoryIndex] = is.end;
            }
            
            // LinkedHashMap keeps insertion order, so each key's position in these arrays equals
            // the index assigned to it above. This keeps the series and category names aligned
            // with the matrix rows and columns.
            Comparable[] series = seriesIndexes.keySet().toArray(new Comparable[seriesIndexes.size()]);
            Comparable[] categories = categoryIndexes.keySet().toArray(new Comparable[categoryIndexes.size()]);
            
            dataset = new DefaultIntervalCategoryDataset(series, categories, starts, ends);
        }
        catch (AggreGateException e)
        {
            Logger.getLogger("ag.expressions").error(e.getMessage(), e);
        }
        return dataset;
    }
    
    /**
     * Holds one evaluated row between the two passes of buildDataset.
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
    
    /**
     * For each generator, the existing definition is cloned, given the nullable interval generator
     * format and the name used by the chart's interval getter and setter, and swapped in for the
     * original. The base definitions must already be registered, and both callers run this only
     * after their super method.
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
        return buildDataset((WCategoryItemRendererChart) getComponent(), expressionsList);
    }
    
    @Override
    public void addRendererProperties()
    {
        // The renderer properties added by the super call must be in place before the generator
        // definitions can be replaced.
        super.addRendererProperties();
        replaceLabelAndToolTipGenerators(this);
    }
}
