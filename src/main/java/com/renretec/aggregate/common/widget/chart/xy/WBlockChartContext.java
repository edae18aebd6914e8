/*
 * Turns the widget's source table into an XYZ dataset for a chart with two renderer modes, block
 * and shape, and declares the property definitions and groups behind each mode. evaluateSeries
 * walks every source row and expression set, grouping evaluated x, y, z points by series key into
 * Series, PointArray and XYZ holders, and buildXYZDataset copies each group into a JFreeChart
 * DefaultXYZDataset. The static block finishes the renderer-type format, whose bindings switch
 * block fields or shape fields on and off. addRendererProperties then registers those fields,
 * swapping the inherited label and tooltip generator definitions for XYZ ones.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.ChartConverters;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCPaintScale;
import com.renretec.aggregate.common.widget.chart.converters.FCPaintScaleLegend;
import com.renretec.aggregate.common.widget.chart.converters.FCStroke;
import com.renretec.aggregate.common.widget.chart.converters.FCXYZItemLabelGenerator;
import com.renretec.aggregate.common.widget.chart.converters.FCXYZToolTipGenerator;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYZDataset;

public class WBlockChartContext extends WXYItemRendererContext
{

  /**
   * Holds one evaluated point; values are narrowed to float here and widened back to double when
   * the dataset is built, so the stored precision is float.
   */
  public static class XYZ
  {

    public final float xx;
    public final float yy;
    public final float zz;
    
    public XYZ(float xx, float yy, float zz)
    {
      this.xx = xx;
      this.yy = yy;
      this.zz = zz;
    }
    
  }

  public static class PointArray extends ArrayList<XYZ>
  {
    
    public PointArray()
    {
        
    }
    
  }
  
  /**
   * Maps each series key to its points; being a LinkedHashMap, series keep the order in which
   * their keys first appear in the source rows.
   */
  public static class Series extends LinkedHashMap<Comparable, PointArray>
  {
    
    public Series()
    {
      
    }
    
  }
  
  /**
   * Evaluates every expression set against every source row, row by row. On an AggreGateException
   * it fires an exception event and returns the points gathered before the failure, because result
   * is created before anything can throw.
   */
  private static Series evaluateSeries(final WXYItemRendererContext wibrc, WBaseChartContext.ExpressionsList expressionsList)
  {
    Series result = null;
    
    try
    {
      result = new Series();
      
      DataTable sourceData = wibrc.getComponent().getSourceData();
      
      Evaluator eval = new Evaluator(sourceData);
      
      for(int i=0; i<sourceData.getRecordCount(); i++)
      {
        // Points the evaluator's default resolver at row i, so unqualified field references in the
        // expressions below read from that row.
        eval.getDefaultResolver().setDefaultRow(i);
        
        for(WBaseChartContext.TargetToExpression tte : expressionsList)
        {
          Comparable sv = eval.evaluateToComparable(tte.get("series"));
          float xv = eval.evaluateToNumber(tte.get("x")).floatValue();
          float yv = eval.evaluateToNumber(tte.get("y")).floatValue();
          float zv = eval.evaluateToNumber(tte.get("z")).floatValue();
          
          // The first point of a new series key creates its list; later points with the same key
          // are appended. For example, five rows with the same series value give one PointArray of
          // five points.
          if(result.get(sv) == null)
            result.put(sv, new PointArray());
          
          result.get(sv).add(new XYZ(xv, yv, zv));
        }
      }
      
    }
    catch(AggreGateException ex)
    {
      wibrc.fireExceptionEvent(Res.get().getString("errEvaluatingSeries") + ": " + ex.getMessage(), ex);
    }
      
    return result;
  }
  
  /**
   * Each series becomes a 3 x n array whose rows hold x, y and z in point order. For instance, a
   * series of 5 points gives data[0..2][0..4]. Keys are unique map keys, so each addSeries call
   * adds a distinct series.
   */
  public static XYZDataset buildXYZDataset(final WXYItemRendererContext wibrc, WBaseChartContext.ExpressionsList expressionsList)
  {
    Series s = evaluateSeries(wibrc, expressionsList);
    
    if(s == null)
      return null;
    
    DefaultXYZDataset result = new DefaultXYZDataset();
    
    for(Comparable key : s.keySet())
    {
      PointArray pda = s.get(key);
      double[][] data = new double[3][pda.size()];
      
      int j = 0;
      
      for(XYZ point : pda)
      {
        data[0][j] = point.xx;
        data[1][j] = point.yy;
        data[2][j] = point.zz;
        j ++;
      }
      
      result.addSeries(key, data);
    }
    
    return result;
  }
  
  /**
   * Assigned in the static block because the group names are built from localized resource
   * strings.
   */
  public static final String GROUP_BLOCK;
  public static final String GROUP_SHAPE;
  
  public static final TableFormat VFT_BLOCK_WIDTH = new TableFormat(1, 1, "<blockWidth><F><A=1>");
  public static final TableFormat VFT_BLOCK_ANCHOR = new TableFormat(1, 1, ChartConverters.FC_RECTANGLE_ANCHOR.createFieldFormat("blockAnchor"));
  public static final TableFormat VFT_BLOCK_HEIGHT = new TableFormat(1, 1, "<blockHeight><F><A=1>");
  public static final TableFormat VFT_DRAW_OUTLINES = new TableFormat(1, 1, "<drawOutlines><B>");
  public static final TableFormat VFT_USE_OUTLINE_PAINT = new TableFormat(1, 1, "<useOutlinePaint><B>");
  public static final TableFormat VFT_USE_FILL_PAINT = new TableFormat(1, 1, "<useFillPaint><B>");
  public static final TableFormat VFT_GUIDE_LINES_VISIBLE = new TableFormat(1, 1, "<guideLinesVisible><B>");
  public static final TableFormat VFT_PAINT_SCALE_LEGENDS = WBaseChartContext.createListFormat(FCPaintScaleLegend.FORMAT);
  /**
   * Left without fields here. The static block adds the rendererType field and its bindings, and
   * runs after this initializer because static initializers run in textual order.
   */
  public static final TableFormat VFT_RENDERER_TYPE = new TableFormat(1,1);
  
  static
  {
    FieldFormat ff = FieldFormat.create("rendererType", 'I');
    ff.addSelectionValue(WBlockChart.BLOCK, Res.get().getString("chBlock"));
    ff.addSelectionValue(WBlockChart.SHAPE, Res.get().getString("chShape"));
    VFT_RENDERER_TYPE.addField(ff);

    String[] blockProperties = new String[]{"blockWidth", "blockHeight", "blockAnchor"};
    for(String fieldName : blockProperties)
    {
      // Each block field's enabled flag is bound to the expression rendererType == 0, so these
      // fields are editable only while that value is selected.
      VFT_RENDERER_TYPE.addBinding(fieldName + "$#" + "enabled", "{rendererType} == 0");
    }
    
    String[] shapeProperties = new String[]{"drawOutlines", "guideLinePaint", "guideLineStroke", "guideLinesVisible", "useFillPaint", "useOutlinePaint"};
    for(String fieldName : shapeProperties)
    {
      // Each shape field, including the guide line paint and stroke, is enabled only while
      // rendererType evaluates to 1.
      VFT_RENDERER_TYPE.addBinding(fieldName + "$#" + "enabled", "{rendererType} == 1");
    }
    
    GROUP_BLOCK = ContextUtils.createGroup(new String[]{"default", Res.get().getString("chBlockRendererPropertiesTab")});
    GROUP_SHAPE = ContextUtils.createGroup(new String[]{"default", Res.get().getString("chShapeRendererPropertiesTab")});
  }

  public WBlockChartContext(final WBlockChart component, final WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
  }
  
  @Override
  public void addRendererProperties()
  {
    // Registered before calling super so the renderer-type selector precedes the inherited
    // renderer properties.
    addRendererPD("rendererType", Res.get().getString("chRendererType"), VFT_RENDERER_TYPE);
    
    super.addRendererProperties();
    addRendererPD("paintScale", Res.get().getString("chPaintScale"), FCPaintScale.FORMAT);
    addRendererPD("paintScaleLegends", Res.get().getString("chPaintScaleLegend"), VFT_PAINT_SCALE_LEGENDS, PaintScaleLegend.class);

    // The inherited definition is cloned before it is removed, since removal would leave nothing
    // to copy. The clone keeps its other settings but takes the XYZ label generator format and the
    // name WBubbleChart declares as V_BUBBLE_BASE_ITEM_LABEL_GENERATOR.
    VariableDefinition bubbleBaseItemLabelGenerator = getVariableDefinition("baseItemLabelGenerator").clone();
    bubbleBaseItemLabelGenerator.setFormat(FCXYZItemLabelGenerator.FORMAT_NULLABLE);
    bubbleBaseItemLabelGenerator.setName("bubbleBaseItemLabelGenerator");
    removeVariableDefinition("baseItemLabelGenerator");
    addVariableDefinition(bubbleBaseItemLabelGenerator);

    // Same swap for the tooltip generator. The new name matches
    // WBubbleChart.V_XYZ_BASE_TOOL_TIP_GENERATOR.
    VariableDefinition xyzBaseToolTipGenerator = getVariableDefinition("baseToolTipGenerator").clone();
    xyzBaseToolTipGenerator.setFormat(FCXYZToolTipGenerator.FORMAT_NULLABLE);
    xyzBaseToolTipGenerator.setName("XYZBaseToolTipGenerator");
    removeVariableDefinition("baseToolTipGenerator");
    addVariableDefinition(xyzBaseToolTipGenerator);
    
    // *** Block properties ***

    addBlockPD("blockWidth", Res.get().getString("chBlockWidth"), VFT_BLOCK_WIDTH);
    addBlockPD("blockHeight", Res.get().getString("chBlockHeight"), VFT_BLOCK_HEIGHT);
    addBlockPD("blockAnchor", Res.get().getString("chBlockAnchor"), VFT_BLOCK_ANCHOR);
    
    // *** Shape properties ***
    
    addShapePD("drawOutlines", Res.get().getString("chDrawOutlines"), VFT_DRAW_OUTLINES);
    addShapePD("useOutlinePaint", Res.get().getString("chUseOutlinePaint"), VFT_USE_OUTLINE_PAINT);
    addShapePD("useFillPaint", Res.get().getString("chUseFillPaint"), VFT_USE_FILL_PAINT);
    addShapePD("guideLinesVisible", Res.get().getString("chGuideLinesVisible"), VFT_GUIDE_LINES_VISIBLE);
    addShapePD("guideLinePaint", Res.get().getString("chGuideLinePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addShapePD("guideLineStroke", Res.get().getString("chGuideLineStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
  }

  @Override
  public XYZDataset buildDataset(WBaseChartContext.ExpressionsList expressionsList)
  {
    return buildXYZDataset(this, expressionsList);
  }

  public void addBlockPD(final String name, final String description, final TableFormat format)
  {
    addComponentPropertyDefinition(name, description, format, null, false).setGroup(GROUP_BLOCK);
  }

  /**
   * Unlike addBlockPD, this returns the definition, so callers can chain settings such as
   * setHelpId.
   */
  public VariableDefinition addShapePD(final String name, final String description, final TableFormat format)
  {
    VariableDefinition vd = addComponentPropertyDefinition(name, description, format, null, false);
    vd.setGroup(GROUP_SHAPE);
    return vd;
  }
  
}
