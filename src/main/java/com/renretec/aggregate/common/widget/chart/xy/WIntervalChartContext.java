/*
 * Turns the chart's source table into a JFreeChart interval dataset and declares the chart's
 * editable properties. buildDataset delegates to the static buildYDataset, which evaluates every
 * expression set against every source record. It then groups the resulting points into
 * YIntervalSeries by their series key. The property setup swaps the inherited base label generator
 * definition for a high-label one and adds a low-label one, both named after WIntervalChart's
 * constants.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCIntervalXYItemLabelGenerator;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.jfree.data.xy.YIntervalSeries;
import org.jfree.data.xy.YIntervalSeriesCollection;

public class WIntervalChartContext extends WXYItemRendererContext {

    /**
     * Static and parameterised by the y column name, so callers choose which expression supplies
     * the plotted y. Series are added in the order their keys first appeared.
     */
    public static YIntervalSeriesCollection buildYDataset(WXYItemRendererContext context, WBaseChartContext.ExpressionsList expressionsList, String yParameter) {
        HashMap<Comparable, YIntervalSeries> series = evaluateSeries(context, expressionsList, yParameter);
        if (series == null) return null;

        YIntervalSeriesCollection dataset = new YIntervalSeriesCollection();
        for (Comparable key : series.keySet()) {
            dataset.addSeries(series.get(key));
        }
        return dataset;
    }

    private static HashMap<Comparable, YIntervalSeries> evaluateSeries(WXYItemRendererContext context, WBaseChartContext.ExpressionsList expressionsList, String yParameter) {
        HashMap<Comparable, YIntervalSeries> series = null;
        try {
            // LinkedHashMap keeps keys in first-seen order, and that order becomes the series
            // order in the dataset.
            series = new LinkedHashMap<Comparable, YIntervalSeries>();

            DataTable sourceData = context.getComponent().getSourceData();
            Evaluator evaluator = new Evaluator(sourceData);
            for (int i = 0; i < sourceData.getRecordCount(); ++i) {
                // Points the default resolver at row i, so the expressions below are evaluated
                // against that record.
                evaluator.getDefaultResolver().setDefaultRow(i);
                // Each record yields one point per expression set, so 40 records and 2 expression
                // sets give 80 points.
                for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList) {
                    Comparable key = evaluator.evaluateToComparable(targetToExpression.get("series"));
                    float x = evaluator.evaluateToNumber(targetToExpression.get("x")).floatValue();
                    // The y value comes from whichever column the caller names. buildDataset
                    // passes yHigh, so a record with yLow 1 and yHigh 3 becomes the point (x, 3,
                    // 1, 3).
                    float y = evaluator.evaluateToNumber(targetToExpression.get(yParameter)).floatValue();
                    float yLow = evaluator.evaluateToNumber(targetToExpression.get("yLow")).floatValue();
                    float yHigh = evaluator.evaluateToNumber(targetToExpression.get("yHigh")).floatValue();
                    // A series is created on the first occurrence of its key, with sorting and
                    // duplicate-x handling taken from the chart's settings.
                    if (series.get(key) == null) {
                        series.put(key, new YIntervalSeries(key, context.getComponent().isAutoSort(), context.getComponent().isAllowDuplicateXValues()));
                    }
                    series.get(key).add(x, y, yLow, yHigh);
                }
            }
        } catch (AggreGateException ex) {
            // Evaluation stops at the first failing expression. The error is reported as an event,
            // and the points gathered up to that point are still returned.
            context.fireExceptionEvent(Res.get().getString("errEvaluatingSeries") + ": " + ex.getMessage(), ex);
        }
        return series;
    }

    public WIntervalChartContext(WIntervalChart component, WidgetTemplate widget) {
        super(component, widget);
    }

    @Override
    public void addRendererProperties() {
        super.addRendererProperties();
        // The inherited definition is cloned, given the nullable interval label format and
        // renamed. The original is then removed before the copy is added, so only one base label
        // entry remains.
        VariableDefinition labelGen = getVariableDefinition("baseItemLabelGenerator").clone();
        labelGen.setFormat(FCIntervalXYItemLabelGenerator.FORMAT_NULLABLE);
        labelGen.setName(WIntervalChart.V_HIGH_ITEM_LABEL_GENERATOR);
        removeVariableDefinition("baseItemLabelGenerator");
        addVariableDefinition(labelGen);
        addRendererPD(WIntervalChart.V_LOW_ITEM_LABEL_GENERATOR, Res.get().getString("chAdditionalItemLabelGenerator"), FCIntervalXYItemLabelGenerator.FORMAT_NULLABLE);
    }

    @Override
    public void addDataSourceProperties() {
        super.addDataSourceProperties();
        // evaluateSeries reads these two flags when it creates each series.
        addDataPD("autoSort", Res.get().getString("chAutoSort"), VFT_AUTO_SORT);
        addDataPD("allowDuplicateXValues", Res.get().getString("chAllowDuplicateXValues"), VFT_ALLOW_DUPLICATE_X_VALUES);
    }

    @Override
    public YIntervalSeriesCollection buildDataset(WBaseChartContext.ExpressionsList expressionsList) {
        return buildYDataset(this, expressionsList, "yHigh");
    }
}
