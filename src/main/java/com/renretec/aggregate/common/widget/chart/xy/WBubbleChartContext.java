/*
 * Builds the bubble chart's dataset and property definitions. evaluateSeries evaluates series, x,
 * y and z for every source row and expression set, reusing the point and series holders of
 * WBlockChartContext. buildDataset copies each series into a DefaultXYZDataset whose z values the
 * bubble renderer uses to size bubbles. addRendererProperties adds the scale-type selector and
 * replaces the inherited label and tooltip generator definitions with XYZ ones, named after the
 * WBubbleChart property constants.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.expression.Evaluator;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCXYZItemLabelGenerator;
import com.renretec.aggregate.common.widget.chart.converters.FCXYZToolTipGenerator;

import org.jfree.chart.renderer.xy.XYBubbleRenderer;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYZDataset;

public class WBubbleChartContext extends WXYItemRendererContext
{

  /**
   * Holds one integer scaleType field, restricted to the three XYBubbleRenderer scale constants
   * with localized labels.
   */
  public static final TableFormat VFT_SCALE_TYPE = new TableFormat(1, 1);
  
  static
  {
    FieldFormat ff = FieldFormat.create("<scaleType><I>");
    ff.addSelectionValue(XYBubbleRenderer.SCALE_ON_BOTH_AXES, Res.get().getString("chScaleOnBothAxes"));
    ff.addSelectionValue(XYBubbleRenderer.SCALE_ON_DOMAIN_AXIS, Res.get().getString("chScaleOnDomainAxis"));
    ff.addSelectionValue(XYBubbleRenderer.SCALE_ON_RANGE_AXIS, Res.get().getString("chScaleOnRangeAxis"));
    VFT_SCALE_TYPE.addField(ff);
  }

  /**
   * Rows are visited in order and, within each row, every expression set adds one point under its
   * evaluated series key. If an AggreGateException is thrown, an exception event is fired and the
   * points collected so far are returned.
   */
  private static WBlockChartContext.Series evaluateSeries(final WXYItemRendererContext wibrc, WBaseChartContext.ExpressionsList expressionsList)
  {
    WBlockChartContext.Series result = null;
    
    try
    {
      result = new WBlockChartContext.Series();
      
      DataTable sourceData = wibrc.getComponent().getSourceData();
      
      Evaluator eval = new Evaluator(sourceData);
      
      for(int i=0; i<sourceData.getRecordCount(); i++)
      {
        eval.getDefaultResolver().setDefaultRow(i);
        
        for(WBaseChartContext.TargetToExpression tte : expressionsList)
        {
          Comparable sv = eval.evaluateToComparable(tte.get("series"));
          float xv = eval.evaluateToNumber(tte.get("x")).floatValue();
          float yv = eval.evaluateToNumber(tte.get("y")).floatValue();
          // The z expression supplies the third value, which the bubble renderer treats as bubble
          // size.
          float rv = eval.evaluateToNumber(tte.get("z")).floatValue();
          
          if(result.get(sv) == null)
            result.put(sv, new WBlockChartContext.PointArray());
          
          result.get(sv).add(new WBlockChartContext.XYZ(xv, yv, rv));
        }
      }
      
    }
    catch(AggreGateException ex)
    {
      wibrc.fireExceptionEvent(Res.get().getString("errEvaluatingSeries") + ": " + ex.getMessage(), ex);
    }
      
    return result;
  }
  
  public WBubbleChartContext(final WXYItemRendererChart component, final WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  public void addRendererProperties()
  {
    super.addRendererProperties();
    // Added after the inherited renderer properties, so the scale selector appears after them.
    addRendererPD("scaleType", Res.get().getString("chScaleType"), VFT_SCALE_TYPE);
    
    // Cloned before removal so the copy keeps the original definition's other settings. Only the
    // format and name change, and the name matches the component's bubble label generator
    // property.
    VariableDefinition bubbleBaseItemLabelGenerator = getVariableDefinition("baseItemLabelGenerator").clone();
    bubbleBaseItemLabelGenerator.setFormat(FCXYZItemLabelGenerator.FORMAT_NULLABLE);
    bubbleBaseItemLabelGenerator.setName(WBubbleChart.V_BUBBLE_BASE_ITEM_LABEL_GENERATOR);
    removeVariableDefinition("baseItemLabelGenerator");
    addVariableDefinition(bubbleBaseItemLabelGenerator);

    // The tooltip definition is swapped the same way, taking the XYZ tooltip format and the
    // component's XYZ tooltip property name.
    VariableDefinition xyzBaseToolTipGenerator = getVariableDefinition("baseToolTipGenerator").clone();
    xyzBaseToolTipGenerator.setFormat(FCXYZToolTipGenerator.FORMAT_NULLABLE);
    xyzBaseToolTipGenerator.setName(WBubbleChart.V_XYZ_BASE_TOOL_TIP_GENERATOR);
    removeVariableDefinition("baseToolTipGenerator");
    addVariableDefinition(xyzBaseToolTipGenerator);
    
  }

  @Override
  public XYZDataset buildDataset(WBaseChartContext.ExpressionsList expressionsList)
  {
    WBlockChartContext.Series s = evaluateSeries(this, expressionsList);
    
    if(s == null)
      return null;
    
    DefaultXYZDataset result = new DefaultXYZDataset();
    
    for(Comparable key : s.keySet())
    {
      WBlockChartContext.PointArray pda = s.get(key);
      // Row 0 holds x, row 1 holds y and row 2 holds z, one column per point in insertion order. A
      // series with 5 points gives a 3 x 5 array.
      double[][] data = new double[3][pda.size()];
      
      int j = 0;
      
      for(WBlockChartContext.XYZ point : pda)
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
  
}
