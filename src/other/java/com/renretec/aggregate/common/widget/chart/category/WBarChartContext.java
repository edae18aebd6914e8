/*
 * Describes the bar chart's editable properties and builds its dataset. The static block fills
 * VFT_RENDERER_TYPE with a selection list whose values 0 to 5 equal WBarChart's type constants. It
 * also binds each type-specific property's enabled state to the chosen type, so only properties
 * that the active renderer reads can be edited. addRendererProperties and addBarProperties
 * register descriptors under the WBarChart V_ names, the same names the chart uses when firing
 * changes.
 */
package com.renretec.aggregate.common.widget.chart.category;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.WBaseChartContext;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;

import org.jfree.data.general.Dataset;

public class WBarChartContext extends WAbstractBarChartContext
{
  public static final TableFormat VFT_RENDERER_TYPE = new TableFormat(1, 1);
  public static final TableFormat VFT_RENDER_AS_PERCENTAGES = new TableFormat(1, 1, "<renderAsPercentages><B>");
  public static final TableFormat VFT_X_OFFSET = new TableFormat(1, 1, "<XOffset><F>");
  public static final TableFormat VFT_Y_OFFSET = new TableFormat(1, 1, "<YOffset><F>");
  /**
   * Map format keyed by series index with a float width column, matching WBarChart's series bar
   * width map.
   */
  public static final TableFormat VFT_SERIES_BAR_WIDTH = createMapFormat(INDEX_FORMAT, FieldFormat.create("seriesBarWidth", 'F', Res.get().getString("chWidth")));

  /**
   * Java runs static initializers in textual order, so VFT_RENDERER_TYPE above already exists when
   * this block adds to it.
   */
  static
  {
    FieldFormat<Integer> ff = FieldFormat.create("rendererType", 'I');
    // These values must match WBarChart.BAR through WATERFALL, because setRendererType switches on
    // the same numbers.
    ff.addSelectionValue(0, Res.get().getString("chBarRenderer"));
    ff.addSelectionValue(1, Res.get().getString("chStackedRenderer"));
    ff.addSelectionValue(2, Res.get().getString("chBar3DRenderer"));
    ff.addSelectionValue(3, Res.get().getString("chStacked3DRenderer"));
    ff.addSelectionValue(4, Res.get().getString("chLayeredBarRenderer"));
    ff.addSelectionValue(5, Res.get().getString("chWaterfallBarRenderer"));

    VFT_RENDERER_TYPE.addField(ff);

    // Percentages apply to types 1 and 3 because setRenderAsPercentages writes only the two
    // stacked renderers.
    VFT_RENDERER_TYPE.addBinding("renderAsPercentages$#enabled", "{rendererType} == 1 || {rendererType} == 3");
    // The offset setters write both 3D renderers, so editing is enabled for types 2 and 3.
    VFT_RENDERER_TYPE.addBinding("XOffset$#enabled", "{rendererType} == 3 || {rendererType} == 2");
    VFT_RENDERER_TYPE.addBinding("YOffset$#enabled", "{rendererType} == 3 || {rendererType} == 2");
    VFT_RENDERER_TYPE.addBinding("wallPaint$#enabled", "{rendererType} == 3 || {rendererType} == 2");
    // Only the layered renderer (4) receives series widths, and the waterfall paints below live on
    // the waterfall renderer (5) only.
    VFT_RENDERER_TYPE.addBinding("seriesBarWidth$#enabled", "{rendererType} == 4");
    VFT_RENDERER_TYPE.addBinding("firstBarPaint$#enabled", "{rendererType} == 5");
    VFT_RENDERER_TYPE.addBinding("lastBarPaint$#enabled", "{rendererType} == 5");
    VFT_RENDERER_TYPE.addBinding("positiveBarPaint$#enabled", "{rendererType} == 5");
    VFT_RENDERER_TYPE.addBinding("negativeBarPaint$#enabled", "{rendererType} == 5");
  }

  public WBarChartContext(WBarChart component, WidgetTemplate widget)
  {
    super(component, widget);
  }

  @Override
  public Dataset buildDataset(WBaseChartContext.ExpressionsList expressionsList)
  {
    // Delegates to the line chart's builder, so bar and line charts read data the same way, in
    // line with WBarChart's default source data.
    return WLineChartContext.buildDataset(getComponent(), expressionsList);
  }

  @Override
  public void addRendererProperties()
  {
    // The renderer type descriptor is registered before the inherited renderer properties.
    addRendererPD(WBarChart.V_RENDERER_TYPE, Res.get().getString("chRendererType"), VFT_RENDERER_TYPE);
    super.addRendererProperties();
  }

  @Override
  public void addBarProperties()
  {
    // Value class Float matches the Float values of WBarChart's width map.
    addBarPD(WBarChart.V_SERIES_BAR_WIDTH, Res.get().getString("chSeriesBarWidthList"), VFT_SERIES_BAR_WIDTH).setValueClass(Float.class);
    addBarPD(WBarChart.V_RENDER_AS_PERCENTAGES, Res.get().getString("chRenderAsPercentages"), VFT_RENDER_AS_PERCENTAGES);
    addBarPD(WBarChart.V_X_OFFSET, Res.get().getString("chXOffset"), VFT_X_OFFSET);
    addBarPD(WBarChart.V_Y_OFFSET, Res.get().getString("chYOffset"), VFT_Y_OFFSET);
    addBarPD(WBarChart.V_WALL_PAINT, Res.get().getString("chWallPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addBarPD(WBarChart.V_FIRST_BAR_PAINT, Res.get().getString("chFirstBarPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addBarPD(WBarChart.V_LAST_BAR_PAINT, Res.get().getString("chLastBarPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addBarPD(WBarChart.V_POSITIVE_BAR_PAINT, Res.get().getString("chPositiveBarPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addBarPD(WBarChart.V_NEGATIVE_BAR_PAINT, Res.get().getString("chNegativeBarPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    super.addBarProperties();
  }
}
