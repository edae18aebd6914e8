/*
 * Builds a VectorSeriesCollection for WVectorChart from its source table. evaluateSeries walks
 * every row and, for each target-to-expression mapping, evaluates the series key, x, y, deltaX and
 * deltaY and appends a vector to the series for that key. buildDataset then copies those per-key
 * series into the collection. Two data-source properties, autoSort and allowDuplicateXValues, are
 * added here, and their flags are read when each series is created.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jfree.data.xy.VectorSeries;
import org.jfree.data.xy.VectorSeriesCollection;

public class WVectorChartContext extends WXYItemRendererContext {

  public WVectorChartContext(WVectorChart component, WidgetTemplate widget) {
    super(component, widget);
  }

  @Override
  public VectorSeriesCollection buildDataset(WBaseChartContext.ExpressionsList expressionsList) {
    // On an evaluation error the map holds only the vectors built before the failing expression.
    HashMap<Comparable, VectorSeries> series = evaluateSeries(expressionsList);

    if (series == null) {
      return null;
    }
    
    VectorSeriesCollection dataset = new VectorSeriesCollection();

    // Series follow HashMap key order, not the order keys first appear in the table.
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

  private HashMap<Comparable, VectorSeries> evaluateSeries(WBaseChartContext.ExpressionsList expressionsList) {
    HashMap<Comparable, VectorSeries> series = null;

    try {
      series = new HashMap<Comparable, VectorSeries>();

      WXYItemRendererChart rendererChart = getComponent();

      Evaluator evaluator = new Evaluator(rendererChart.getSourceData());

      for (int i = 0; i < rendererChart.getSourceData().getRecordCount(); i++) {

        // Points the resolver at row i so each mapping's expressions read that row.
        evaluator.getDefaultResolver().setDefaultRow(i);

        // Each row contributes one vector per mapping.
        for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList) {
          Comparable key = evaluator.evaluateToComparable(targetToExpression.get("series"));
          float x = evaluator.evaluateToNumber(targetToExpression.get(WVectorChart.X)).floatValue();
          float y = evaluator.evaluateToNumber(targetToExpression.get(WVectorChart.Y)).floatValue();
          float deltaX = evaluator.evaluateToNumber(targetToExpression.get(WVectorChart.DELTA_X)).floatValue();
          float deltaY = evaluator.evaluateToNumber(targetToExpression.get(WVectorChart.DELTA_Y)).floatValue();

          // A series is created on the first use of a key, with the chart's autoSort and
          // allowDuplicateXValues flags.
          if (series.get(key) == null) {
            series.put(key, new VectorSeries(key, rendererChart.isAutoSort(), rendererChart.isAllowDuplicateXValues()));
          }

          series.get(key).add(x, y, deltaX, deltaY);
        }
      }

      return series;
    } catch (AggreGateException e) {
      Logger.getLogger("ag.expressions").error(e.getMessage(), e);
    }

    return series;
  }
}
