/*
 * Builds a VectorSeriesCollection from the chart's source table. evaluateSeries runs every
 * expression set against every record, reading x, y, deltaX and deltaY, and groups the points into
 * VectorSeries by series key. The context also adds the auto-sort and duplicate-x options, which
 * are applied when each series is created.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.jfree.data.xy.VectorSeries;
import org.jfree.data.xy.VectorSeriesCollection;

public class WVectorChartContext extends WXYItemRendererContext {
    public WVectorChartContext(WVectorChart component, WidgetTemplate widget) {
        super(component, widget);
    }

    @Override
    public VectorSeriesCollection buildDataset(WBaseChartContext.ExpressionsList expressionsList) {
        // Passing this as the context ties error reporting to this chart.
        HashMap<Comparable, VectorSeries> series = evaluateSeries(this, expressionsList);
        if (series == null) return null;

        // Series enter the collection in the order their keys first appeared in the data, because
        // the map is a LinkedHashMap.
        VectorSeriesCollection dataset = new VectorSeriesCollection();
        for (Comparable key : series.keySet()) {
            dataset.addSeries(series.get(key));
        }
        return dataset;
    }

    @Override
    public void addDataSourceProperties() {
        super.addDataSourceProperties();
        addDataPD("autoSort", Res.get().getString("chAutoSort"), VFT_AUTO_SORT);
        addDataPD("allowDuplicateXValues", Res.get().getString("chAllowDuplicateXValues"), VFT_ALLOW_DUPLICATE_X_VALUES);
    }

    private HashMap<Comparable, VectorSeries> evaluateSeries(WVectorChartContext context, WBaseChartContext.ExpressionsList expressionsList) {
        HashMap<Comparable, VectorSeries> series = null;
        try {
            series = new LinkedHashMap<Comparable, VectorSeries>();

            WXYItemRendererChart rendererChart = getComponent();
            Evaluator evaluator = new Evaluator(rendererChart.getSourceData());
            for (int i = 0; i < rendererChart.getSourceData().getRecordCount(); ++i) {
                // Selects record i as the row the expressions below are evaluated against.
                evaluator.getDefaultResolver().setDefaultRow(i);
                for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList) {
                    Comparable key = evaluator.evaluateToComparable(targetToExpression.get("series"));
                    // The target names come from WVectorChart's column constants, so renaming a
                    // constant there changes which expression is read here.
                    float x = evaluator.evaluateToNumber(targetToExpression.get(WVectorChart.X)).floatValue();
                    float y = evaluator.evaluateToNumber(targetToExpression.get(WVectorChart.Y)).floatValue();
                    float deltaX = evaluator.evaluateToNumber(targetToExpression.get(WVectorChart.DELTA_X)).floatValue();
                    float deltaY = evaluator.evaluateToNumber(targetToExpression.get(WVectorChart.DELTA_Y)).floatValue();
                    // A series is created on the first occurrence of its key, using the chart's
                    // autoSort and allowDuplicateXValues flags.
                    if (series.get(key) == null) {
                        series.put(key, new VectorSeries(key, rendererChart.isAutoSort(), rendererChart.isAllowDuplicateXValues()));
                    }
                    series.get(key).add(x, y, deltaX, deltaY);
                }
            }
        } catch (AggreGateException ex) {
            // The first failing expression ends the loop. The error is fired as an event, and any
            // series built so far are returned.
            context.fireExceptionEvent(Res.get().getString("errEvaluatingSeries") + ": " + ex.getMessage(), ex);
        }
        return series;
    }
}
