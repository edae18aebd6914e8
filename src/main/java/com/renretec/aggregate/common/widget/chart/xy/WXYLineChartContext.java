/*
 * Builds the editor properties for the XY line chart. Static formats describe each
 * renderer-specific property. The renderer-type format carries bindings that enable each of those
 * properties only while its renderer is selected. The renderer type is registered ahead of the
 * inherited renderer properties, and the specific properties ahead of the inherited line-and-shape
 * ones. Dataset building is handed to WXYAreaChartContext.buildDataset.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;

import org.jfree.data.xy.XYDataset;

public class WXYLineChartContext extends WXYLineAndShapeChartContext {
  /**
   * Starts empty; the static block adds the renderer-type selection field and all of its enable
   * bindings.
   */
  public static final TableFormat VFT_RENDERER_TYPE = new TableFormat(1, 1);
  
  public static final TableFormat VFT_X_OFFSET = new TableFormat(1, 1, "<" + WXYLineChart.V_X_OFFSET + "><F>");
  public static final TableFormat VFT_Y_OFFSET = new TableFormat(1, 1, "<" + WXYLineChart.V_Y_OFFSET + "><F>");
  
  /**
   * The range runs from 0 to Integer.MAX_VALUE, so negative precision cannot be entered.
   */
  public static final TableFormat VFT_PRECISION = new TableFormat(1, 1, "<" + WXYLineChart.V_PRECISION + "><I><V=<L=0 2147483647>>");
  
  public static final TableFormat VFT_STEP_POINT = new TableFormat(1, 1, "<" + WXYLineChart.V_STEP_POINT + "><F><V=<L=0 1>>");
  
  static {
    // The field is an integer with one labelled choice for each of the four renderer constants, 0
    // to 3.
    FieldFormat<Integer> ff = FieldFormat.create(WXYLineChart.V_RENDERER_TYPE, 'I');
    ff.addSelectionValue(WXYLineChart.LINE, Res.get().getString("chLineRenderer"));
    ff.addSelectionValue(WXYLineChart.LINE_3D, Res.get().getString("chLine3DRenderer"));
    ff.addSelectionValue(WXYLineChart.SPLINE, Res.get().getString("chSplineRenderer"));
    ff.addSelectionValue(WXYLineChart.STEP, Res.get().getString("chStepRenderer"));
    
    VFT_RENDERER_TYPE.addField(ff);
    
    // Despite its name, line is true only when LINE_3D is selected. Offsets and wall paint are
    // therefore editable only for the 3D renderer.
    String line = "{" + WXYLineChart.V_RENDERER_TYPE + "} == " + WXYLineChart.LINE_3D;
    String spline = "{" + WXYLineChart.V_RENDERER_TYPE + "} == " + WXYLineChart.SPLINE;
    String step = "{" + WXYLineChart.V_RENDERER_TYPE + "} == " + WXYLineChart.STEP;
    String notSstep = "{" + WXYLineChart.V_RENDERER_TYPE + "} != " + WXYLineChart.STEP;
    
    VFT_RENDERER_TYPE.addBinding(WXYLineChart.V_X_OFFSET + "$#enabled", line);
    VFT_RENDERER_TYPE.addBinding(WXYLineChart.V_Y_OFFSET + "$#enabled", line);
    VFT_RENDERER_TYPE.addBinding(WXYLineChart.V_WALL_PAINT + "$#enabled", line);
    
    VFT_RENDERER_TYPE.addBinding(WXYLineChart.V_PRECISION + "$#enabled", spline);
    
    VFT_RENDERER_TYPE.addBinding(WXYLineChart.V_STEP_POINT + "$#enabled", step);
    
    // These line and shape options are disabled whenever the step renderer is selected.
    String[] prop = new String[] { "baseLinesVisible", "seriesLinesVisible", "baseShapesVisible", "seriesShapesVisible", "baseShapesFilled", "seriesShapesFilled", "useFillPaint", "drawOutlines", "useOutlinePaint" };
    
    for (String p : prop)
      VFT_RENDERER_TYPE.addBinding(p + "$#enabled", notSstep);
  }
  
  public WXYLineChartContext(WXYLineChart component, WidgetTemplate widget) {
    super(component, widget);
  }
  
  @Override
  protected void addDataSourceProperties() {
    // The unshown addDataSourceProperties(this) overload runs first, then the inherited
    // properties, then autoSort. Unlike the error chart, no allowDuplicateXValues property is
    // added here.
    addDataSourceProperties(this);
    super.addDataSourceProperties();
    addDataPD("autoSort", Res.get().getString("chAutoSort"), VFT_AUTO_SORT);
  }
  
  @Override
  public void addRendererProperties() {
    addRendererPD(WXYLineChart.V_RENDERER_TYPE, Res.get().getString("chRendererType"), VFT_RENDERER_TYPE);
    super.addRendererProperties();
  }
  
  @Override
  public void addLineAndShapeProperties() {
    addLineAndShapePD(WXYLineChart.V_X_OFFSET, Res.get().getString("chXOffset"), VFT_X_OFFSET);
    addLineAndShapePD(WXYLineChart.V_Y_OFFSET, Res.get().getString("chYOffset"), VFT_Y_OFFSET);
    
    // This paint uses the non-nullable format, so the wall paint cannot be left empty.
    addLineAndShapePD(WXYLineChart.V_WALL_PAINT, Res.get().getString("chWallPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    
    addLineAndShapePD(WXYLineChart.V_PRECISION, Res.get().getString("chPrecision"), VFT_PRECISION);
    
    addLineAndShapePD(WXYLineChart.V_STEP_POINT, Res.get().getString("chStepPoint"), VFT_STEP_POINT);
    
    super.addLineAndShapeProperties();
  }
  
  @Override
  public XYDataset buildDataset(WBaseChartContext.ExpressionsList expressionsList) {
    // Dataset building is shared with WXYAreaChartContext.
    return WXYAreaChartContext.buildDataset(this, expressionsList);
  }
  
}
