/*
 * Registers the line-and-shape renderer settings of WXYLineAndShapeChart as editable properties,
 * each with a localized label and a TableFormat for its value. Base flags use single-field formats
 * named after the chart's V_ constants, and per-series flags use map formats keyed by series
 * index. The legend line uses the FCShape format, the same converter the chart uses when cloning.
 * addRendererProperties runs the inherited renderer properties first and then this group, which
 * subclasses can override to add entries around it.
 */
package com.renretec.aggregate.common.widget.chart.xy;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;

public abstract class WXYLineAndShapeChartContext extends WXYItemRendererContext
{
  /**
   * The field name inside each format is built from the same V_ constant used to register the
   * property, so the two stay in step if a constant changes.
   */
  public static final TableFormat VFT_BASE_LINES_VISIBLE = new TableFormat(1, 1, "<" + WXYLineAndShapeChart.V_BASE_LINES_VISIBLE + "><B>");
  public static final TableFormat VFT_BASE_SHAPES_VISIBLE = new TableFormat(1, 1, "<" + WXYLineAndShapeChart.V_BASE_SHAPES_VISIBLE + "><B>");
  public static final TableFormat VFT_BASE_SHAPES_FILLED = new TableFormat(1, 1, "<" + WXYLineAndShapeChart.V_BASE_SHAPES_FILLED + "><B>");
  public static final TableFormat VFT_DRAW_OUTLINES = new TableFormat(1, 1, "<" + WXYLineAndShapeChart.V_DRAW_OUTLINES + "><B>");
  public static final TableFormat VFT_DRAW_SERIES_LINE_AS_PATH = new TableFormat(1, 1, "<" + WXYLineAndShapeChart.V_DRAW_SERIES_LINE_AS_PATH + "><B>");
  public static final TableFormat VFT_USE_FILL_PAINT = new TableFormat(1, 1, "<" + WXYLineAndShapeChart.V_USE_FILL_PAINT + "><B>");
  public static final TableFormat VFT_USE_OUTLINE_PAINT = new TableFormat(1, 1, "<" + WXYLineAndShapeChart.V_USE_OUTLINE_PAINT + "><B>");
  
  /**
   * Each series format pairs INDEX_FORMAT with one field named by the SERIES_ constant. That field
   * is described with the same resource text as the property label.
   */
  public static final TableFormat VFT_SERIES_LINES_VISIBLE = createMapFormat(INDEX_FORMAT, FieldFormat.create(WXYLineAndShapeChart.SERIES_LINES_VISIBLE, 'B').setDescription(Res.get().getString("chSeriesLinesVisible")));
  public static final TableFormat VFT_SERIES_SHAPES_VISIBLE = createMapFormat(INDEX_FORMAT, FieldFormat.create(WXYLineAndShapeChart.SERIES_SHAPES_VISIBLE, 'B').setDescription(Res.get().getString("chSeriesShapesVisible")));
  public static final TableFormat VFT_SERIES_SHAPES_FILLED = createMapFormat(INDEX_FORMAT, FieldFormat.create(WXYLineAndShapeChart.SERIES_SHAPES_FILLED, 'B').setDescription(Res.get().getString("chSeriesShapesFilled")));
  
  public WXYLineAndShapeChartContext(WXYItemRendererChart component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  public void addRendererProperties()
  {
    // The inherited renderer properties are registered first, so this group always follows them.
    super.addRendererProperties();
    
    addLineAndShapeProperties();
  }
  
  public void addLineAndShapeProperties()
  {
    // Each base flag is registered just before its per-series counterpart, for lines, shapes
    // visible and shapes filled in turn, followed by the remaining flags and the legend line.
    addLineAndShapePD(WXYLineAndShapeChart.V_BASE_LINES_VISIBLE, Res.get().getString("chDefaultLinesVisible"), VFT_BASE_LINES_VISIBLE);
    addLineAndShapePD(WXYLineAndShapeChart.V_SERIES_LINES_VISIBLE, Res.get().getString("chSeriesLinesVisible"), VFT_SERIES_LINES_VISIBLE);
    addLineAndShapePD(WXYLineAndShapeChart.V_BASE_SHAPES_VISIBLE, Res.get().getString("chDefaultShapesVisible"), VFT_BASE_SHAPES_VISIBLE);
    addLineAndShapePD(WXYLineAndShapeChart.V_SERIES_SHAPES_VISIBLE, Res.get().getString("chSeriesShapesVisible"), VFT_SERIES_SHAPES_VISIBLE);
    addLineAndShapePD(WXYLineAndShapeChart.V_BASE_SHAPES_FILLED, Res.get().getString("chDefaultShapesFilled"), VFT_BASE_SHAPES_FILLED);
    addLineAndShapePD(WXYLineAndShapeChart.V_SERIES_SHAPES_FILLED, Res.get().getString("chSeriesShapesFilled"), VFT_SERIES_SHAPES_FILLED);
    addLineAndShapePD(WXYLineAndShapeChart.V_DRAW_OUTLINES, Res.get().getString("chDrawOutlines"), VFT_DRAW_OUTLINES);
    addLineAndShapePD(WXYLineAndShapeChart.V_DRAW_SERIES_LINE_AS_PATH, Res.get().getString("chDrawSeriesLineAsPath"), VFT_DRAW_SERIES_LINE_AS_PATH);
    addLineAndShapePD(WXYLineAndShapeChart.V_USE_FILL_PAINT, Res.get().getString("chUseFillPaint"), VFT_USE_FILL_PAINT);
    addLineAndShapePD(WXYLineAndShapeChart.V_USE_OUTLINE_PAINT, Res.get().getString("chUseOutlinePaint"), VFT_USE_OUTLINE_PAINT);
    // The legend line is the only entry here with a help id; addLineAndShapePD returns the
    // descriptor, so the call chains.
    addLineAndShapePD(WXYLineAndShapeChart.V_LEGEND_LINE, Res.get().getString("chLegendLine"), FCShape.FORMAT).setHelpId("ls_widgets_shape");
  }
}
