/*
 * Declares the area chart's editable properties and builds its dataset from the source table. A
 * static block builds the selection formats for renderer type and area mode. It also binds each
 * renderer-specific property's enabled state to an expression on rendererType, so only options the
 * chosen renderer uses can be edited. buildDataset evaluates the series, x and y expressions for
 * every source row and target, groups the points into XYSeries by series key and loads them into a
 * DefaultTableXYDataset.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;

import java.util.LinkedHashMap;

import org.apache.log4j.Logger;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.data.xy.DefaultTableXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;

public class WXYAreaChartContext extends WXYItemRendererContext
{
  /**
   * Each format holds one row with a single field named after the chart property it edits.
   */
  public static final TableFormat VFT_OUTLINE = new TableFormat(1, 1, "<outline><B>");
  public static final TableFormat VFT_ROUND_X_COORDINATES = new TableFormat(1, 1, "<roundXCoordinates><B>");
  public static final TableFormat VFT_PLOT_AREA = new TableFormat(1, 1, "<plotArea><B>");
  public static final TableFormat VFT_SHAPES_VISIBLE = new TableFormat(1, 1, "<shapesVisible><B>");
  public static final TableFormat VFT_SHAPES_FILLED = new TableFormat(1, 1, "<shapesFilled><B>");
  public static final TableFormat VFT_RANGE_BASE = new TableFormat(1, 1, "<rangeBase><F>");
  /**
   * These two start without fields; the static block adds fields with selection values to them.
   */
  public static final TableFormat VFT_XY_AREA_RENDERER_MODE = new TableFormat(1, 1);
  public static final TableFormat VFT_RENDERER_TYPE = new TableFormat(1, 1);
  
  static
  {
    FieldFormat<Integer> ff = FieldFormat.create("rendererType", 'I');
    ff.addSelectionValue(WXYAreaChart.AREA, Res.get().getString("chAreaRenderer"));
    ff.addSelectionValue(WXYAreaChart.STACKED, Res.get().getString("chStackedRenderer"));
    ff.addSelectionValue(WXYAreaChart.STEP, Res.get().getString("chStepRenderer"));
    ff.addSelectionValue(WXYAreaChart.DIFFERENCE, Res.get().getString("chDifferenceRenderer"));
    VFT_RENDERER_TYPE.addField(ff);
    
    // Each condition compares the rendererType field with a constant; for example, STEP yields
    // "{rendererType} == 2".
    String stepRenderer = "{rendererType} == " + WXYAreaChart.STEP;
    String differenceRenderer = "{rendererType} == " + WXYAreaChart.DIFFERENCE;
    String areaRenderer = "{rendererType} == " + WXYAreaChart.AREA;
    String stackedRenderer = "{rendererType} == " + WXYAreaChart.STACKED;

    // A binding targets a property name plus "$#enabled". For example, roundXCoordinates is
    // editable when rendererType is 1 or 3, the stacked and difference renderers that its setter
    // writes.
    VFT_RENDERER_TYPE.addBinding(WXYAreaChart.V_XY_AREA_RENDERER_MODE + "$#enabled", areaRenderer);
    VFT_RENDERER_TYPE.addBinding(WXYAreaChart.V_ROUND_X_COORDINATES + "$#enabled", stackedRenderer + " || " + differenceRenderer);
    VFT_RENDERER_TYPE.addBinding(WXYAreaChart.V_OUTLINE + "$#enabled", "(" + areaRenderer + ") || (" + stepRenderer + ")");
    VFT_RENDERER_TYPE.addBinding(WXYAreaChart.V_PLOT_AREA + "$#enabled", stepRenderer);
    VFT_RENDERER_TYPE.addBinding(WXYAreaChart.V_RANGE_BASE + "$#enabled", stepRenderer);
    VFT_RENDERER_TYPE.addBinding(WXYAreaChart.V_SHAPES_FILLED + "$#enabled", stepRenderer);
    VFT_RENDERER_TYPE.addBinding(WXYAreaChart.V_SHAPES_VISIBLE + "$#enabled", stepRenderer + " || " + differenceRenderer);
    VFT_RENDERER_TYPE.addBinding(WXYAreaChart.V_POSITIVE_PAINT + "$#enabled", differenceRenderer);
    VFT_RENDERER_TYPE.addBinding(WXYAreaChart.V_NEGATIVE_PAINT + "$#enabled", differenceRenderer);
    
    // The mode choices are XYAreaRenderer's own constants, the same values setXYAreaRendererMode
    // switches on.
    ff = FieldFormat.create(WXYAreaChart.V_XY_AREA_RENDERER_MODE, 'I');
    ff.addSelectionValue(XYAreaRenderer.SHAPES, Res.get().getString("chShapes"));
    ff.addSelectionValue(XYAreaRenderer.LINES, Res.get().getString("chLines"));
    ff.addSelectionValue(XYAreaRenderer.SHAPES_AND_LINES, Res.get().getString("chShapesAndLines"));
    ff.addSelectionValue(XYAreaRenderer.AREA, Res.get().getString("chArea"));
    ff.addSelectionValue(XYAreaRenderer.AREA_AND_SHAPES, Res.get().getString("chAreaAndShape"));
    VFT_XY_AREA_RENDERER_MODE.addField(ff);
  }
  
  /**
   * If evaluateSeries hits an evaluation error, it logs it and returns the series built so far, so
   * the dataset may hold only some of the rows.
   */
  public static XYDataset buildDataset(WXYItemRendererChart component, WBaseChartContext.ExpressionsList expressionsList)
  {
    LinkedHashMap<Comparable, XYSeries> series = evaluateSeries(component, expressionsList);
    
    if (series == null)
      return null;
    
    // The series are created without duplicate X values, which JFreeChart's table dataset
    // requires.
    DefaultTableXYDataset dataset = new DefaultTableXYDataset();
    
    for (XYSeries xySeries : series.values())
      dataset.addSeries(xySeries);
        
    return dataset;
  }

  /**
   * The outer loop runs over rows and the inner loop over targets. For example, 3 rows and 2
   * targets evaluate series, x and y 6 times and add 6 points. Series keep the order in which
   * their keys first appear.
   */
  private static LinkedHashMap<Comparable, XYSeries> evaluateSeries(WXYItemRendererChart itemRendererChart, WBaseChartContext.ExpressionsList expressionsList)
  {
    LinkedHashMap<Comparable, XYSeries> series = null;
    
    try
    {
      series = new LinkedHashMap<Comparable, XYSeries>();
      Evaluator evaluator = new Evaluator(itemRendererChart.getSourceData());
      
      for (int i = 0; i < itemRendererChart.getSourceData().getRecordCount(); i++)
      {
        // Points field references in the expressions at row i.
        evaluator.getDefaultResolver().setDefaultRow(i);
        
        for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList)
        {
          Comparable key = evaluator.evaluateToComparable(targetToExpression.get("series"));
          Number x = evaluator.evaluateToNumber(targetToExpression.get("x"));
          Number y = evaluator.evaluateToNumber(targetToExpression.get("y"));
          
          // The first point with a new key creates that key's series, using the chart's autoSort
          // setting.
          if (series.get(key) == null)
            series.put(key, new XYSeries(key, itemRendererChart.isAutoSort(), false));
            
          series.get(key).add(x, y);
        }
      }
      
      return series;
    }
    catch (AggreGateException e)
    {
      // Logs to the "ag.expressions" logger and falls through to return the partial map.
      Logger.getLogger("ag.expressions").error(e.getMessage(), e);
    }
    
    return series;
  }
  
  public WXYAreaChartContext(WXYAreaChart component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void addDataSourceProperties()
  {
    // Calls the overload that takes a context before the inherited no-argument version, then adds
    // the auto-sort option.
    addDataSourceProperties(this);
    
    super.addDataSourceProperties();
    
    addDataPD("autoSort", Res.get().getString("chAutoSort"), VFT_AUTO_SORT);
  }
  
  @Override
  public void addRendererProperties()
  {
    // Renderer type is registered before the inherited renderer properties, and the area-specific
    // ones after them.
    addRendererPD(WXYAreaChart.V_RENDERER_TYPE, Res.get().getString("chRendererType"), VFT_RENDERER_TYPE);
    
    super.addRendererProperties();
    
    addAreaPD(WXYAreaChart.V_OUTLINE, Res.get().getString("chOutline"), VFT_OUTLINE);
    addAreaPD(WXYAreaChart.V_XY_AREA_RENDERER_MODE, Res.get().getString("chXYAreaRendererMode"), VFT_XY_AREA_RENDERER_MODE);
    addAreaPD(WXYAreaChart.V_ROUND_X_COORDINATES, Res.get().getString("chRoundXCoordinates"), VFT_ROUND_X_COORDINATES);
    addAreaPD(WXYAreaChart.V_PLOT_AREA, Res.get().getString("chPlotArea"), VFT_PLOT_AREA);
    addAreaPD(WXYAreaChart.V_SHAPES_VISIBLE, Res.get().getString("chShapesVisible"), VFT_SHAPES_VISIBLE);
    addAreaPD(WXYAreaChart.V_SHAPES_FILLED, Res.get().getString("chShapesFilled"), VFT_SHAPES_FILLED);
    addAreaPD(WXYAreaChart.V_RANGE_BASE, Res.get().getString("chRangeBase"), VFT_RANGE_BASE);
    addAreaPD(WXYAreaChart.V_POSITIVE_PAINT, Res.get().getString("chPositivePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addAreaPD(WXYAreaChart.V_NEGATIVE_PAINT, Res.get().getString("chNegativePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    
    // Reuses the inherited baseLegendShape variable and switches it to the shape format for
    // editing.
    VariableDefinition vdLegendShape = getVariableDefinition("baseLegendShape");
    
    vdLegendShape.setFormat(FCShape.FORMAT);
    vdLegendShape.setHelpId("ls_widgets_shape");
  }

  @Override
  public XYDataset buildDataset(WBaseChartContext.ExpressionsList expressionsList)
  {
    // Delegates to the static builder with this context's chart.
    return buildDataset(getComponent(), expressionsList);
  }
}
