/*
 * Supplies the context for the Gantt chart widget: it turns the widget's source table into a
 * JFreeChart TaskSeriesCollection and adjusts the widget's editable properties. buildDataset
 * evaluates a series key, a task description, start and end dates and a completion fraction for
 * every source record and every expression set, grouping the tasks into one TaskSeries per key.
 * Property setup reuses the interval bar chart's helper to swap in interval label and tooltip
 * generators, and it adds completion paints and percent bounds to the bar properties.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;

import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jfree.data.gantt.Task;
import org.jfree.data.gantt.TaskSeries;
import org.jfree.data.gantt.TaskSeriesCollection;
import org.jfree.data.general.Dataset;

public class WGanttChartContext extends WAbstractBarChartContext
{
    /**
     * Value formats for the startPercent and endPercent bar properties registered in
     * addBarProperties.
     */
    public static final TableFormat VFT_START_PERCENT = new TableFormat(1, 1, "<startPercent><F>");
    public static final TableFormat VFT_END_PERCENT = new TableFormat(1, 1, "<endPercent><F>");
    
    /**
     * Copies each grouped series into the collection. The groups come from a HashMap, so series
     * order in the dataset follows hash iteration order, not the order in which keys first appear
     * in the records.
     */
    public static TaskSeriesCollection buildDataset(WCategoryItemRendererChart component, WBaseChartContext.ExpressionsList expressionsList)
    {
        HashMap<Comparable, TaskSeries> series = evaluateSeries(component, expressionsList);
        if (series == null)
            return null;
        TaskSeriesCollection dataset = new TaskSeriesCollection();
        for (Comparable key : series.keySet())
            dataset.add(series.get(key));
        return dataset;
    }
    
    /**
     * Each source record is evaluated once per expression set, so N records and E sets yield N
     * times E tasks; for example, 4 records with 2 sets give 8 tasks spread over however many
     * distinct series keys they produce. If evaluation throws AggreGateException, the error is
     * logged and the map built so far is returned, so tasks added before the failure remain.
     */
    private static HashMap<Comparable, TaskSeries> evaluateSeries(WCategoryItemRendererChart component, WBaseChartContext.ExpressionsList expressionsList)
    {
        HashMap<Comparable, TaskSeries> series = null;
        try
        {
            series = new HashMap<Comparable, TaskSeries>();
            Evaluator evaluator = new Evaluator(component.getSourceData());
            for (int i = 0; i < component.getSourceData().getRecordCount(); i++)
            {
                // Points the evaluator's default resolver at record i so the expressions below
                // read that row.
                evaluator.getDefaultResolver().setDefaultRow(i);
                for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList)
                {
                    String key = evaluator.evaluateToString(targetToExpression.get("series"));
                    String description = evaluator.evaluateToString(targetToExpression.get("description"));
                    // The casts require the date expressions to yield Date and percentComplete to
                    // yield Float; any other type raises ClassCastException, which the catch below
                    // does not handle.
                    Date startDate = (Date) evaluator.evaluate(targetToExpression.get("startDate"));
                    Date endDate = (Date) evaluator.evaluate(targetToExpression.get("endDate"));
                    Float percentComplete = (Float) evaluator.evaluate(targetToExpression.get("percentComplete"));
                    // Repeated series keys share one TaskSeries, so tasks accumulate under the
                    // series created for the key's first occurrence.
                    if (series.get(key) == null)
                        series.put(key, new TaskSeries(key));
                    Task task = new Task(description, startDate, endDate);
                    task.setPercentComplete(percentComplete);
                    series.get(key).add(task);
                }
            }
        }
        catch (AggreGateException e)
        {
            Logger.getLogger("ag.expressions").error(e.getMessage(), e);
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
        return buildDataset((WCategoryItemRendererChart) getComponent(), expressionsList);
    }
    
    @Override
    protected void createVariableDefinitions()
    {
        super.createVariableDefinitions();
        // Unhides the domain crosshair row key property, then replaces the generic label and
        // tooltip generator definitions with interval generator ones under the interval chart's
        // property names.
        getVariableDefinition("domainCrosshairRowKey").setHidden(false);
        WIntervalBarChartContext.replaceLabelAndToolTipGenerators(this);
    }
    
    @Override
    public void addBarProperties()
    {
        // The Gantt-specific properties are registered before the super call adds the inherited
        // bar properties.
        addBarPD("completePaint", Res.get().getString("chCompletePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
        addBarPD("incompletePaint", Res.get().getString("chIncompletePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
        addBarPD("startPercent", Res.get().getString("chStartPercent"), VFT_START_PERCENT);
        addBarPD("endPercent", Res.get().getString("chEndPercent"), VFT_END_PERCENT);
        super.addBarProperties();
    }
}
