/*
 * Turns a chart's source table into an XYIntervalSeriesCollection. Each row in turn becomes the
 * evaluator's default row, and each expression entry yields a series key and six numbers that
 * become one item in that key's series. buildDataset is the instance entry point and hands the
 * component to the static builder. The context also registers the sort and duplicate-x options and
 * places the error-bar properties ahead of the inherited line-and-shape ones.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCStroke;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jfree.data.xy.XYIntervalSeries;
import org.jfree.data.xy.XYIntervalSeriesCollection;

public class WXYErrorChartContext extends WXYLineAndShapeChartContext
{
  public static XYIntervalSeriesCollection buildXYDataset(WXYItemRendererChart component, WBaseChartContext.ExpressionsList expressionsList)
  {
    HashMap<Comparable, XYIntervalSeries> series = evaluateSeries(component, expressionsList);
    if (series == null)
      return null;
    
    XYIntervalSeriesCollection dataset = new XYIntervalSeriesCollection();
    
    // Series enter the collection in HashMap iteration order, not in the order their keys first
    // appear.
    for ( Comparable key : series.keySet() )
    {
      dataset.addSeries(series.get(key));
    }
    
    return dataset;
  }
  
  private static HashMap<Comparable, XYIntervalSeries> evaluateSeries(WXYItemRendererChart component, WBaseChartContext.ExpressionsList expressionsList)
  {
    HashMap<Comparable, XYIntervalSeries> series = null;
    try
    {
      series = new HashMap<>();
      Evaluator evaluator = new Evaluator(component.getSourceData());
      
      for (int i = 0; i < component.getSourceData().getRecordCount(); i++)
      {
        // One evaluator serves all rows; moving its default row makes the expressions below
        // evaluate against row i.
        evaluator.getDefaultResolver().setDefaultRow(i);
        // Each pair of row and expression entry adds one item, so the ten-row sample table with
        // one entry gives five items each for SERIES_I and SERIES_II.
        for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList)
        {
          Comparable key = evaluator.evaluateToComparable(targetToExpression.get("series"));
          float x = evaluator.evaluateToNumber(targetToExpression.get(WXYErrorChart.X)).floatValue();
          float xLow = evaluator.evaluateToNumber(targetToExpression.get(WXYErrorChart.X_LOW)).floatValue();
          float xHigh = evaluator.evaluateToNumber(targetToExpression.get(WXYErrorChart.X_HIGH)).floatValue();
          float y = evaluator.evaluateToNumber(targetToExpression.get(WXYErrorChart.Y)).floatValue();
          float yLow = evaluator.evaluateToNumber(targetToExpression.get(WXYErrorChart.Y_LOW)).floatValue();
          float yHigh = evaluator.evaluateToNumber(targetToExpression.get(WXYErrorChart.Y_HIGH)).floatValue();
          
          // A series is created the first time its key appears, taking the component's autoSort
          // and allowDuplicateXValues flags; later items are appended to it.
          if (series.get(key) == null)
          {
            series.put(key, new XYIntervalSeries(key, component.isAutoSort(), component.isAllowDuplicateXValues()));
          }
          series.get(key).add(x, xLow, xHigh, y, yLow, yHigh);
        }
      }
    }
    catch (AggreGateException e)
    {
      // Evaluation stops at the failing expression, but the items added before it stay in the
      // returned map, so the dataset can hold part of the data.
      Logger.getLogger("ag.expressions").error(e.getMessage(), e);
    }
    
    return series;
  }
  
  public WXYErrorChartContext(WXYErrorChart component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  public void addDataSourceProperties()
  {
    super.addDataSourceProperties();
    
    addDataPD("autoSort", Res.get().getString("chAutoSort"), VFT_AUTO_SORT);
    addDataPD("allowDuplicateXValues", Res.get().getString("chAllowDuplicateXValues"), VFT_ALLOW_DUPLICATE_X_VALUES);
  }
  
  public void addLineAndShapeProperties()
  {
    // The error-bar entries are registered before super adds the base and per-series entries, so
    // they come first.
    addLineAndShapePD(WXYErrorChart.V_DRAW_X_ERROR, Res.get().getString("chDrawXError"), new TableFormat(1, 1, "<" + WXYErrorChart.V_DRAW_X_ERROR + "><B><A=4>"));
    addLineAndShapePD(WXYErrorChart.V_DRAW_Y_ERROR, Res.get().getString("chDrawYError"), new TableFormat(1, 1, "<" + WXYErrorChart.V_DRAW_Y_ERROR + "><B>"));
    addLineAndShapePD(WXYErrorChart.V_CAP_LENGTH, Res.get().getString("chCapLength"), new TableFormat(1, 1, "<" + WXYErrorChart.V_CAP_LENGTH + "><F>"));
    addLineAndShapePD(WXYErrorChart.V_ERROR_PAINT, Res.get().getString("chErrorPaint"), FCPaint.FORMAT_NULLABLE).setHelpId("ls_widgets_paint");
    addLineAndShapePD(WXYErrorChart.V_ERROR_STROKE, Res.get().getString("chErrorStroke"), FCStroke.FORMAT_NULLABLE).setHelpId("ls_widgets_stroke");
    
    super.addLineAndShapeProperties();
  }
  
  @Override
  public XYIntervalSeriesCollection buildDataset(WBaseChartContext.ExpressionsList expressionsList)
  {
    return buildXYDataset((WXYItemRendererChart) getComponent(), expressionsList);
  }
}
