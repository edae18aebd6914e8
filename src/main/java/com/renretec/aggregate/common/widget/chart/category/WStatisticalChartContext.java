/*
 * Describes the editable properties of the statistical chart and turns its source data into a
 * JFreeChart statistical category dataset. The static block builds the renderer-type choice and
 * attaches enable bindings. With these, the listed bar properties are enabled only when the type
 * is BAR, and the line and shape properties only when it is LINE. addRendererProperties and
 * addSeriesProperties register property definitions on top of the inherited ones and hide some
 * inherited bar properties. buildDataset evaluates every expression set against every source row
 * and adds one mean and deviation per series and category.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCStroke;

import org.jfree.data.general.Dataset;
import org.jfree.data.statistics.DefaultStatisticalCategoryDataset;

public class WStatisticalChartContext extends WAbstractBarChartContext
{
  /**
   * Each format wraps one boolean field named after the matching chart property.
   */
  public static final TableFormat VFT_BASE_LINES_VISIBLE = new TableFormat(1, 1, "<baseLinesVisible><B>");
  public static final TableFormat VFT_BASE_SHAPES_VISIBLE = new TableFormat(1, 1, "<baseShapesVisible><B>");
  public static final TableFormat VFT_BASE_SHAPES_FILLED = new TableFormat(1, 1, "<baseShapesFilled><B>");
  public static final TableFormat VFT_USE_FILL_PAINT = new TableFormat(1, 1, "<useFillPaint><B>");
  public static final TableFormat VFT_DRAW_OUTLINES = new TableFormat(1, 1, "<drawOutlines><B>");
  public static final TableFormat VFT_USE_OUTLINE_PAINT = new TableFormat(1, 1, "<useOutlinePaint><B>");
  public static final TableFormat VFT_USE_SERIES_OFFSET = new TableFormat(1, 1, "<useSeriesOffset><B>");
  
  /**
   * Map formats that pair a series index with a boolean, matching the Map<Integer, Boolean>
   * getters and setters on the chart.
   */
  public static final TableFormat VFT_SERIES_LINES_VISIBLE = createMapFormat(INDEX_FORMAT, FieldFormat.create(WStatisticalChart.V_SERIES_LINES_VISIBLE, 'B', Res.get().getString("chSeriesLinesVisible")));
  public static final TableFormat VFT_SERIES_SHAPES_VISIBLE = createMapFormat(INDEX_FORMAT, FieldFormat.create(WStatisticalChart.V_SERIES_SHAPES_VISIBLE, 'B', Res.get().getString("chSeriesShapesVisible")));
  public static final TableFormat VFT_SERIES_SHAPES_FILLED = createMapFormat(INDEX_FORMAT, FieldFormat.create(WStatisticalChart.V_SERIES_SHAPES_FILLED, 'B', Res.get().getString("chSeriesShapesFilled")));
  
  /**
   * Its field and its bindings are added in the static block below.
   */
  public static final TableFormat VFT_RENDERER_TYPE = new TableFormat(1, 1);

  static
  {
    FieldFormat<Integer> ff = FieldFormat.create(WStatisticalChart.V_RENDERER_TYPE, 'I');
    ff.addSelectionValue(WStatisticalChart.LINE, Res.get().getString("chLineRenderer"));
    ff.addSelectionValue(WStatisticalChart.BAR, Res.get().getString("chBarRenderer"));
    VFT_RENDERER_TYPE.addField(ff);
    
    // Each binding targets "<property>$#enabled" with an expression that compares the rendererType
    // field to a constant. For example, with BAR = 0, maximumBarWidth is enabled when
    // {rendererType} == 0.
    addLineRendererBindings();
    addBarRendererBindings();
  }
  
  private static void addBarRendererBindings()
  {
    // Inherited bar properties that apply only when the bar renderer is active.
    String[] properties =
    { "drawBarOutline", "maximumBarWidth", 
      "minimumBarLength", 
      "itemLabelPositionFallback", "base", 
      "itemMargin", 
      "includeBaseInRange" };
    
    for (String property : properties)
      VFT_RENDERER_TYPE.addBinding(property + "$#" + "enabled", "{" + WStatisticalChart.V_RENDERER_TYPE + "} == " + WStatisticalChart.BAR);
  }
  
  private static void addLineRendererBindings()
  {
    // Line and shape properties of the chart, enabled only when the renderer type is LINE.
    String[] properties =
    { WStatisticalChart.V_BASE_LINES_VISIBLE,
      WStatisticalChart.V_BASE_SHAPES_VISIBLE,
      WStatisticalChart.V_BASE_SHAPES_FILLED,
      WStatisticalChart.V_USE_FILL_PAINT,
      WStatisticalChart.V_DRAW_OUTLINES,
      WStatisticalChart.V_USE_OUTLINE_PAINT,
      WStatisticalChart.V_USE_SERIES_OFFSET,
      
      WStatisticalChart.V_SERIES_LINES_VISIBLE,
      WStatisticalChart.V_SERIES_SHAPES_VISIBLE,
      WStatisticalChart.V_SERIES_SHAPES_FILLED };
    
    for (String property : properties)
      VFT_RENDERER_TYPE.addBinding(property + "$#" + "enabled", "{" + WStatisticalChart.V_RENDERER_TYPE + "} == " + WStatisticalChart.LINE);
  }

  public WStatisticalChartContext(WStatisticalChart component, WidgetTemplate widget)
  {
    super(component, widget);
  }

  @Override
  public void addRendererProperties()
  {
    // The renderer type is registered before the inherited renderer properties.
    addRendererPD(WStatisticalChart.V_RENDERER_TYPE, Res.get().getString("chRendererType"), VFT_RENDERER_TYPE);
    
    super.addRendererProperties();
    
    // These calls look up definitions that super.addRendererProperties registers, so they must run
    // after that call.
    getVariableDefinition("barPainter").setHidden(true);
    getVariableDefinition("shadowsVisible").setHidden(true);
    getVariableDefinition("shadowPaint").setHidden(true);
    getVariableDefinition("shadowXOffset").setHidden(true);
    getVariableDefinition("shadowYOffset").setHidden(true);
    
    // The nullable formats allow the error indicator paint and stroke to be left empty. The chart
    // setters apply them to both renderers.
    addRendererPD(WStatisticalChart.V_ERROR_INDICATOR_PAINT, Res.get().getString("chErrorIndicatorPaint"), FCPaint.FORMAT_NULLABLE).setHelpId("ls_widgets_paint");
    addRendererPD(WStatisticalChart.V_ERROR_INDICATOR_STROKE, Res.get().getString("chErrorIndicatorStroke"), FCStroke.FORMAT_NULLABLE).setHelpId("ls_widgets_stroke");
    
    // Line and shape settings go through addLineAndShapePD, and the static bindings disable them
    // unless the type is LINE.
    addLineAndShapePD(WStatisticalChart.V_BASE_LINES_VISIBLE, Res.get().getString("chDefaultLinesVisible"), VFT_BASE_LINES_VISIBLE);
    addLineAndShapePD(WStatisticalChart.V_BASE_SHAPES_VISIBLE, Res.get().getString("chDefaultShapesVisible"), VFT_BASE_SHAPES_VISIBLE);
    addLineAndShapePD(WStatisticalChart.V_BASE_SHAPES_FILLED, Res.get().getString("chDefaultShapesFilled"), VFT_BASE_SHAPES_FILLED);
    addLineAndShapePD(WStatisticalChart.V_DRAW_OUTLINES, Res.get().getString("chDrawOutlines"), VFT_DRAW_OUTLINES);
    addLineAndShapePD(WStatisticalChart.V_USE_FILL_PAINT, Res.get().getString("chUseFillPaint"), VFT_USE_FILL_PAINT);
    addLineAndShapePD(WStatisticalChart.V_USE_OUTLINE_PAINT, Res.get().getString("chUseOutlinePaint"), VFT_USE_OUTLINE_PAINT);
    addLineAndShapePD(WStatisticalChart.V_USE_SERIES_OFFSET, Res.get().getString("chUseSeriesOffset"), VFT_USE_SERIES_OFFSET);
  }
  
  @Override
  public void addSeriesProperties()
  {
    super.addSeriesProperties();
    
    addSeriesPD(WStatisticalChart.V_SERIES_LINES_VISIBLE, Res.get().getString("chSeriesLinesVisible"), VFT_SERIES_LINES_VISIBLE);
    addSeriesPD(WStatisticalChart.V_SERIES_SHAPES_VISIBLE, Res.get().getString("chSeriesShapesVisible"), VFT_SERIES_SHAPES_VISIBLE);
    addSeriesPD(WStatisticalChart.V_SERIES_SHAPES_FILLED, Res.get().getString("chSeriesShapesFilled"), VFT_SERIES_SHAPES_FILLED);
  }
  
  @Override
  public Dataset buildDataset(WBaseChartContext.ExpressionsList expressionsList)
  {
    // If an evaluation fails, the exception is reported as an event and not rethrown. Whatever
    // items were added before the failure are still returned.
    DefaultStatisticalCategoryDataset dataset = null;
    
    try
    {
      dataset = new DefaultStatisticalCategoryDataset();
      
      Evaluator evaluator = new Evaluator(getSourceData());
      
      for (int i = 0; i < getComponent().getSourceData().getRecordCount(); i++)
      {
        // Points the expressions' field references at row i before they are evaluated.
        evaluator.getDefaultResolver().setDefaultRow(i);
        
        // Each expression set adds one item per row. A repeated series and category pair replaces
        // the earlier item in the dataset.
        for (WBaseChartContext.TargetToExpression targetToExpression : expressionsList)
        {
          String key = evaluator.evaluateToString(targetToExpression.get("series"));
          String category = evaluator.evaluateToString(targetToExpression.get("category"));
          
          Number mean = evaluator.evaluateToNumber(targetToExpression.get(WStatisticalChart.MEAN));
          Number deviation = evaluator.evaluateToNumber(targetToExpression.get(WStatisticalChart.DEVIATION));
          
          // Argument order is mean, deviation, then the series as row key and the category as
          // column key.
          dataset.add(mean, deviation, key, category);
        }
      }
    }
    catch (AggreGateException e)
    {
      fireExceptionEvent(Res.get().getString("errEvaluatingSeries") + ": " + e.getMessage(), e);
    }
    
    return dataset;
  }
}
