/*
 * Turns a chart's source table into interval series by evaluating expressions row by row, and sets
 * up the interval chart's editable properties. buildDataset passes Y_HIGH to buildYDataset, which
 * calls evaluateSeries and copies the resulting per-key series into a YIntervalSeriesCollection.
 * For each row, every target-to-expression mapping yields a series key, x, y, low and high, and
 * the point goes into the YIntervalSeries for that key. addRendererProperties swaps the inherited
 * base label generator definition for a high generator definition and adds a low one, matching the
 * two generator properties of WIntervalChart.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCIntervalXYItemLabelGenerator;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jfree.data.xy.YIntervalSeries;
import org.jfree.data.xy.YIntervalSeriesCollection;

public class WIntervalChartContext extends WXYItemRendererContext{    
    
    /**
     * yParameter selects which mapping entry supplies each point's y; buildDataset passes Y_HIGH,
     * so y equals the high value.
     */
    public static YIntervalSeriesCollection buildYDataset(WXYItemRendererChart rendererChart, WBaseChartContext.ExpressionsList expressionsList, String yParameter) {
        
        HashMap<Comparable, YIntervalSeries> series = evaluateSeries(rendererChart, expressionsList, yParameter);
        
        if (series == null) {
            return null;
        }
        YIntervalSeriesCollection dataset = new YIntervalSeriesCollection();
        
        // Series are added in HashMap key order, which need not match the order the keys appeared
        // in the table.
        for (Comparable key : series.keySet()) {
            dataset.addSeries(series.get(key));
        }
        
        return dataset;
    }
    
    /**
     * The map is created before evaluation starts, so an AggreGateException on a later row is
     * logged and the points already added are returned.
     */
    private static HashMap<Comparable, YIntervalSeries> evaluateSeries(WXYItemRendererChart rendererChart, WBaseChartContext.ExpressionsList expressionsList, String yParameter) {
        HashMap<Comparable, YIntervalSeries> series = null;
        
        try {
            series = new HashMap<Comparable, YIntervalSeries>();
            
            Evaluator evaluator = new Evaluator(rendererChart.getSourceData());
            
            for (int i = 0; i < rendererChart.getSourceData().getRecordCount(); i++) {
                
                // The resolver's default row is moved to i before any expression runs, so every
                // mapping is evaluated against that row.
                evaluator.getDefaultResolver().setDefaultRow(i);
                
                // Each row adds one point per mapping, so for example 40 rows with 2 mappings give
                // 80 points.
                for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList) {
                    Comparable key = evaluator.evaluateToComparable(targetToExpression.get("series"));
                    float x = evaluator.evaluateToNumber(targetToExpression.get(WIntervalChart.X)).floatValue();
                    float y = evaluator.evaluateToNumber(targetToExpression.get(yParameter)).floatValue();
                    float yLow = evaluator.evaluateToNumber(targetToExpression.get(WIntervalChart.Y_LOW)).floatValue();
                    float yHigh = evaluator.evaluateToNumber(targetToExpression.get(WIntervalChart.Y_HIGH)).floatValue();
                    
                    // A series is created the first time its key appears, taking the chart's
                    // autoSort and allowDuplicateXValues flags.
                    if (series.get(key) == null) {
                        series.put(key, new YIntervalSeries(key, rendererChart.isAutoSort(), rendererChart.isAllowDuplicateXValues()));
                    }
                    
                    series.get(key).add(x, y, yLow, yHigh);
                }
            }
            
            return series;
        } catch (AggreGateException e) {
            Logger.getLogger("ag.expressions").error(e.getMessage(), e);
        }
        
        return series;
    }

    public WIntervalChartContext(WIntervalChart component, WidgetTemplate widget) {
        super(component, widget);
    }
    
    @Override
    public void addRendererProperties() {
        super.addRendererProperties();
        // The inherited definition is cloned and renamed to V_HIGH with the nullable interval
        // generator format, then replaces the original under its old name.
        VariableDefinition labelGen = getVariableDefinition("baseItemLabelGenerator").clone();
        labelGen.setFormat(FCIntervalXYItemLabelGenerator.FORMAT_NULLABLE);
        labelGen.setName(WIntervalChart.V_HIGH_ITEM_LABEL_GENERATOR);
        removeVariableDefinition("baseItemLabelGenerator");
        addVariableDefinition(labelGen);
        // The low generator gets its own definition in the same format, named to match V_LOW.
        addRendererPD(WIntervalChart.V_LOW_ITEM_LABEL_GENERATOR, Res.get().getString("chAdditionalItemLabelGenerator"), FCIntervalXYItemLabelGenerator.FORMAT_NULLABLE);
    }
    
    @Override
    public void addDataSourceProperties() {
        super.addDataSourceProperties();
        // evaluateSeries reads these two flags through isAutoSort and isAllowDuplicateXValues when
        // it creates each series.
        addDataPD("autoSort", Res.get().getString("chAutoSort"), VFT_AUTO_SORT);
        addDataPD("allowDuplicateXValues", Res.get().getString("chAllowDuplicateXValues"), VFT_ALLOW_DUPLICATE_X_VALUES);
    }

    @Override
    public YIntervalSeriesCollection buildDataset(WBaseChartContext.ExpressionsList expressionsList) {
        return buildYDataset(getComponent(), expressionsList, WIntervalChart.Y_HIGH);
    }
    
}
