/*
 * Adapts the pie chart property set for ring charts. After the pie definitions are created, it
 * drops the three 3D ones and adds the ring plot properties, named after the constants of
 * WRingChart.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCStroke;

/**
 * Context of a ring chart: the pie chart properties (without the 3D ones) and those of the ring
 * and its separators.
 */
public class WRingChartContext extends WPieChartContext
{
  /**
   * Each format holds one field named after its property. The two separator extensions share one
   * template that is renamed per property.
   */
  public static final TableFormat VFT_SECTION_DEPTH = new TableFormat(1, 1, "<" + WRingChart.V_SECTION_DEPTH + "><E><A=0.2><V=<L=0 1>>");
  public static final TableFormat VFT_SEPARATORS_VISIBLE = new TableFormat(1, 1, "<" + WRingChart.V_SEPARATORS_VISIBLE + "><B><A=1>");
  public static final TableFormat VFT_SEPARATOR_EXTENSION = new TableFormat(1, 1, "<extension><E><A=0.2><V=<L=0 1>>");
  
  public WRingChartContext(WPieChart component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    super.createVariableDefinitions();
    
    // This has to run after super.createVariableDefinitions, since only then do these definitions
    // exist to be removed.
    removeVariableDefinition(WPieChart.V_3D);
    removeVariableDefinition(WPieChart.V_DEPTH_FACTOR);
    removeVariableDefinition(WPieChart.V_DARKER_SIDES);
    
    addPlotPD(this, WRingChart.V_SECTION_DEPTH, Res.get().getString("chSectionDepth"), VFT_SECTION_DEPTH, null);
    addPlotPD(this, WRingChart.V_SEPARATORS_VISIBLE, Res.get().getString("chSeparatorsVisible"), VFT_SEPARATORS_VISIBLE, null);
    addPlotPD(this, WRingChart.V_SEPARATOR_PAINT, Res.get().getString("chSeparatorPaint"), FCPaint.FORMAT, null).setHelpId("ls_widgets_paint");
    addPlotPD(this, WRingChart.V_SEPARATOR_STROKE, Res.get().getString("chSeparatorStroke"), FCStroke.FORMAT, null).setHelpId("ls_widgets_stroke");
    // Each extension gets its own renamed copy of the template rather than the shared instance.
    addPlotPD(this, WRingChart.V_INNER_SEPARATOR_EXTENSION, Res.get().getString("chInnerSeparatorExtension"), renamed(WRingChart.V_INNER_SEPARATOR_EXTENSION), null);
    addPlotPD(this, WRingChart.V_OUTER_SEPARATOR_EXTENSION, Res.get().getString("chOuterSeparatorExtension"), renamed(WRingChart.V_OUTER_SEPARATOR_EXTENSION), null);
  }
  
  private static TableFormat renamed(String name)
  {
    // Cloning keeps the shared template unchanged; renaming it in place would alter it for the
    // other extension too.
    TableFormat format = VFT_SEPARATOR_EXTENSION.clone();
    // For the inner extension, for example, the field becomes innerSeparatorExtension, matching
    // its property name.
    format.renameField("extension", name);
    return format;
  }
}
