/*
 * Builds the editor properties and the dataset for the error chart. buildDataset evaluates per-row
 * expressions against the component's source data. It collects one XYIntervalSeries per distinct
 * series key, then gathers them into an XYIntervalSeriesCollection. The autoSort and
 * allowDuplicateXValues data properties are registered here and read back from the component when
 * each series is created. The error-bar properties are registered ahead of the inherited
 * line-and-shape ones.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCStroke;

import java.util.HashMap;

import org.jfree.data.xy.XYIntervalSeries;
import org.jfree.data.xy.XYIntervalSeriesCollection;

public class WXYErrorChartContext extends WXYLineAndShapeChartContext {
  /**
   * The method is static and takes the context as an argument.
   */
  public static XYIntervalSeriesCollection buildXYDataset(WXYItemRendererContext context, WBaseChartContext.ExpressionsList expressionsList) {
    HashMap<Comparable, XYIntervalSeries> series = evaluateSeries(context, expressionsList);
    
    if (series == null)
      return null;
    
    XYIntervalSeriesCollection dataset = new XYIntervalSeriesCollection();
    // Series are added in HashMap key order, which is not the order in which their keys first
    // appeared in the data.
    for (Comparable key : series.keySet())
      dataset.addSeries(series.get(key));
    
    return dataset;
  }
  
  /**
   * Walks every source record and, for each record, every target-to-expression set. Each pass
   * evaluates a series key and six numbers and appends one point to that key's series. Points
   * within a series are added in record order.
   */
  private static HashMap<Comparable, XYIntervalSeries> evaluateSeries(WXYItemRendererContext context, WBaseChartContext.ExpressionsList expressionsList) {
    HashMap<Comparable, XYIntervalSeries> series = null;
    
    try {
      series = new HashMap<>();
      DataTable sourceData = context.getComponent().getSourceData();
      Evaluator evaluator = new Evaluator(sourceData);
      
      for (int i = 0; i < sourceData.getRecordCount(); i++) {
        // Pointing the resolver at row i makes the field references in each expression read that
        // record.
        evaluator.getDefaultResolver().setDefaultRow(i);
        
        // Each expression set can add its own point for the same row, and these points can go to
        // different series.
        for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList) {
          Comparable key = evaluator.evaluateToComparable(targetToExpression.get("series"));
          // The evaluated numbers are narrowed to float before being stored.
          float x = evaluator.evaluateToNumber(targetToExpression.get(WXYErrorChart.X)).floatValue();
          float xLow = evaluator.evaluateToNumber(targetToExpression.get(WXYErrorChart.X_LOW)).floatValue();
          float xHigh = evaluator.evaluateToNumber(targetToExpression.get(WXYErrorChart.X_HIGH)).floatValue();
          float y = evaluator.evaluateToNumber(targetToExpression.get(WXYErrorChart.Y)).floatValue();
          float yLow = evaluator.evaluateToNumber(targetToExpression.get(WXYErrorChart.Y_LOW)).floatValue();
          float yHigh = evaluator.evaluateToNumber(targetToExpression.get(WXYErrorChart.Y_HIGH)).floatValue();
          
          // A series is created on the first occurrence of its key. Its autoSort and duplicate-x
          // flags are read from the component at that moment.
          if (series.get(key) == null)
            series.put(key, new XYIntervalSeries(key, context.getComponent().isAutoSort(), context.getComponent().isAllowDuplicateXValues()));
          
          // Argument order matches XYIntervalSeries.add: x, its bounds, y, its bounds. A repeated
          // x in a series that disallows duplicates makes JFreeChart throw a SeriesException.
          series.get(key).add(x, xLow, xHigh, y, yLow, yHigh);
        }
      }
    } catch (AggreGateException e) {
      // The error is reported as an exception event, and the map built so far is still returned.
      // The dataset can therefore hold only the rows evaluated before the failure.
      context.fireExceptionEvent(Res.get().getString("errEvaluatingSeries") + ": " + e.getMessage(), e);
    }
    
    return series;
  }
  
  public WXYErrorChartContext(WXYErrorChart component, WidgetTemplate widget) {
    super(component, widget);
  }
  
  @Override
  public void addDataSourceProperties() {
    // Inherited data properties come first, then the two series options used by evaluateSeries.
    super.addDataSourceProperties();
    addDataPD("autoSort", Res.get().getString("chAutoSort"), VFT_AUTO_SORT);
    addDataPD("allowDuplicateXValues", Res.get().getString("chAllowDuplicateXValues"), VFT_ALLOW_DUPLICATE_X_VALUES);
  }
  
  @Override
  public void addLineAndShapeProperties() {
    addLineAndShapePD(WXYErrorChart.V_DRAW_X_ERROR, Res.get().getString("chDrawXError"), new TableFormat(1, 1, "<" + WXYErrorChart.V_DRAW_X_ERROR + "><B><A=4>"));
    addLineAndShapePD(WXYErrorChart.V_DRAW_Y_ERROR, Res.get().getString("chDrawYError"), new TableFormat(1, 1, "<" + WXYErrorChart.V_DRAW_Y_ERROR + "><B>"));
    
    addLineAndShapePD(WXYErrorChart.V_CAP_LENGTH, Res.get().getString("chCapLength"), new TableFormat(1, 1, "<" + WXYErrorChart.V_CAP_LENGTH + "><F>"));
    // The nullable formats let error paint and error stroke be left empty.
    addLineAndShapePD(WXYErrorChart.V_ERROR_PAINT, Res.get().getString("chErrorPaint"), FCPaint.FORMAT_NULLABLE).setHelpId("ls_widgets_paint");
    addLineAndShapePD(WXYErrorChart.V_ERROR_STROKE, Res.get().getString("chErrorStroke"), FCStroke.FORMAT_NULLABLE).setHelpId("ls_widgets_stroke");
    
    // The error-bar properties are registered before the inherited line-and-shape properties.
    super.addLineAndShapeProperties();
  }
  
  @Override
  public XYIntervalSeriesCollection buildDataset(WBaseChartContext.ExpressionsList expressionsList) {
    return buildXYDataset(this, expressionsList);
  }
}
