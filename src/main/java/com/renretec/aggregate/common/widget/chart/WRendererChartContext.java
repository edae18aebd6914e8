/*
 * Registers the editable properties of renderer-based charts. createVariableDefinitions adds the
 * base chart definitions first, then the per-series properties keyed by series index, then the
 * renderer-wide defaults. Every add helper funnels into addGroupPD, which registers a component
 * property and tags it with one of the tab groups declared here. The axes, crosshair and gridlines
 * helpers are static and take a context, so they can tag definitions of any context, not only this
 * one.
 */
package com.renretec.aggregate.common.widget.chart;

import com.renretec.aggregate.common.context.ContextUtils;
import com.renretec.aggregate.common.context.VariableDefinition;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;
import com.renretec.aggregate.common.widget.WidgetTemplate;
import com.renretec.aggregate.common.widget.chart.converters.FCFont;
import com.renretec.aggregate.common.widget.chart.converters.FCPaint;
import com.renretec.aggregate.common.widget.chart.converters.FCShape;
import com.renretec.aggregate.common.widget.chart.converters.FCStroke;
import com.renretec.aggregate.common.widget.chart.properties.ItemLabelPositionProperties;
import com.renretec.aggregate.common.widget.chart.properties.LegendProperties;
import com.renretec.aggregate.common.widget.chart.properties.SeriesItemLabelProperties;
import com.renretec.aggregate.common.widget.context.WAbstractContext;
import com.renretec.aggregate.common.widget.context.WComponentContext;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * Context of a chart drawn by a renderer: besides the chart and plot properties, the properties
 * of the renderer (defaults for all series and per-series values, each a map from series index to
 * value) and of the axes, crosshairs and gridlines, each group on its own tab.
 */
public abstract class WRendererChartContext<C extends WComponentContext, T extends WRendererChart> extends WBaseChartContext<C, T>
{
  /**
   * Each tab group is created under the same "default" parent with a localized title. These
   * strings are what addGroupPD stores on a definition, and the bar, line-and-shape and area
   * groups are used only by their own instance helpers.
   */
  public static final String GROUP_SERIES = ContextUtils.createGroup("default", Res.get().getString("chSeriesPropertiesTab"));
  public static final String GROUP_RENDERER = ContextUtils.createGroup("default", Res.get().getString("chRendererPropertiesTab"));
  public static final String GROUP_AXES = ContextUtils.createGroup("default", Res.get().getString("chAxesPropertiesTab"));
  public static final String GROUP_CROSSHAIR = ContextUtils.createGroup("default", Res.get().getString("chCrosshairPropertiesTab"));
  public static final String GROUP_GRIDLINES = ContextUtils.createGroup("default", Res.get().getString("chGridlinesPropertiesTab"));
  public static final String GROUP_BAR = ContextUtils.createGroup("default", Res.get().getString("chBarPropertiesTab"));
  public static final String GROUP_LINE_AND_SHAPE = ContextUtils.createGroup("default", Res.get().getString("chLineAndShapePropertiesTab"));
  public static final String GROUP_AREA = ContextUtils.createGroup("default", Res.get().getString("chAreaPropertiesTab"));
  
  /**
   * Each per-series format pairs the shared INDEX_FORMAT key with one value field. Paints,
   * strokes, shapes and the two property bundles reuse the field formats of their converter or
   * properties classes rather than declaring their own.
   */
  public static final TableFormat VFT_SERIES_VISIBILITY = createMapFormat(INDEX_FORMAT, FieldFormat.create("visible", 'B', Res.get().getString("chVisible")));
  public static final TableFormat VFT_SERIES_LEGEND_VISIBILITY = createMapFormat(INDEX_FORMAT, FieldFormat.create("visibleInLegend", 'B', Res.get().getString("chVisibleInLegend")));
  public static final TableFormat VFT_SERIES_PAINTS = createMapFormat(INDEX_FORMAT, DataTableConversion.createTableField("paint", Res.get().getString("chPaint"), FCPaint.FORMAT));
  public static final TableFormat VFT_SERIES_FILL_PAINTS = createMapFormat(INDEX_FORMAT, DataTableConversion.createTableField("fillPaint", Res.get().getString("chFillPaint"), FCPaint.FORMAT));
  public static final TableFormat VFT_SERIES_OUTLINE_PAINTS = createMapFormat(INDEX_FORMAT, DataTableConversion.createTableField("outlinePaint", Res.get().getString("chOutlinePaint"), FCPaint.FORMAT));
  public static final TableFormat VFT_SERIES_STROKES = createMapFormat(INDEX_FORMAT, DataTableConversion.createTableField("stroke", Res.get().getString("chStroke"), FCStroke.FORMAT));
  public static final TableFormat VFT_SERIES_OUTLINE_STROKES = createMapFormat(INDEX_FORMAT, DataTableConversion.createTableField("outlineStroke", Res.get().getString("chOutlineStroke"), FCStroke.FORMAT));
  public static final TableFormat VFT_SERIES_SHAPES = createMapFormat(INDEX_FORMAT, DataTableConversion.createTableField("shape", Res.get().getString("chShape"), FCShape.FORMAT));
  public static final TableFormat VFT_LEGEND_PROPERTIES = createMapFormat(INDEX_FORMAT, DataTableConversion.createTableField("properties", Res.get().getString("chLegendProperties"), LegendProperties.FORMAT));
  public static final TableFormat VFT_SERIES_ITEM_LABEL_PROPERTIES = createMapFormat(INDEX_FORMAT, DataTableConversion.createTableField("properties", Res.get().getString("chSeriesItemLabelProperties"), SeriesItemLabelProperties.FORMAT));
  
  /**
   * Single-field formats for the renderer-wide settings, each string declaring one named field.
   * They are shared static instances, so code that needs a variant should clone one rather than
   * change it.
   */
  public static final TableFormat VFT_BASE_SERIES_VISIBLE = new TableFormat(1, 1, "<baseSeriesVisible><B><A=1>");
  public static final TableFormat VFT_BASE_SERIES_VISIBLE_IN_LEGEND = new TableFormat(1, 1, "<baseSeriesVisibleInLegend><B><A=1>");
  public static final TableFormat VFT_AUTO_POPULATE_SERIES_PAINTS = new TableFormat(1, 1, "<autoPopulateSeriesPaints><B><A=1>");
  public static final TableFormat VFT_AUTO_POPULATE_SERIES_FILL_PAINTS = new TableFormat(1, 1, "<autoPopulateSeriesFillPaints><B><A=0>");
  public static final TableFormat VFT_AUTO_POPULATE_SERIES_OUTLINE_PAINTS = new TableFormat(1, 1, "<autoPopulateSeriesOutlinePaints><B><A=0>");
  public static final TableFormat VFT_AUTO_POPULATE_SERIES_STROKES = new TableFormat(1, 1, "<autoPopulateSeriesStrokes><B><A=0>");
  public static final TableFormat VFT_AUTO_POPULATE_SERIES_OUTLINE_STROKES = new TableFormat(1, 1, "<autoPopulateSeriesOutlineStrokes><B><A=0>");
  public static final TableFormat VFT_AUTO_POPULATE_SERIES_SHAPES = new TableFormat(1, 1, "<autoPopulateSeriesShapes><B><A=1>");
  public static final TableFormat VFT_BASE_ITEM_LABELS_VISIBLE = new TableFormat(1, 1, "<baseItemLabelsVisible><B><A=0>");
  public static final TableFormat VFT_ITEM_LABEL_ANCHOR_OFFSET = new TableFormat(1, 1, "<itemLabelAnchorOffset><E><A=2.0>");
  public static final TableFormat VFT_BASE_CREATE_ENTITIES = new TableFormat(1, 1, "<baseCreateEntities><B><A=1>");
  public static final TableFormat VFT_DEFAULT_ENTITY_RADIUS = new TableFormat(1, 1, "<defaultEntityRadius><I><A=3><V=<L=0 1000>>");
  public static final TableFormat VFT_DATA_BOUNDS_INCLUDES_VISIBLE_SERIES_ONLY = new TableFormat(1, 1, "<dataBoundsIncludesVisibleSeriesOnly><B><A=1>");
  
  /**
   * Adds nothing of its own; the definitions come from createVariableDefinitions.
   */
  public WRendererChartContext(T component, WidgetTemplate widget)
  {
    super(component, widget);
  }
  
  @Override
  protected void createVariableDefinitions()
  {
    // Base definitions come first, then series, then renderer. Subclasses that override this
    // should call super first, so these definitions exist before they remove or add entries.
    super.createVariableDefinitions();
    addSeriesProperties();
    addRendererProperties();
  }
  
  /**
   * Adds the per-series properties of the renderer.
   */
  public void addSeriesProperties()
  {
    // Each call passes the class of the map's values, from Boolean for visibility to the legend
    // and item label property bundles, together with the format that holds them.
    addSeriesPD(WRendererChart.V_SERIES_VISIBILITY, Res.get().getString("chSeriesVisibility"), VFT_SERIES_VISIBILITY, Boolean.class);
    addSeriesPD(WRendererChart.V_SERIES_LEGEND_VISIBILITY, Res.get().getString("chSeriesLegendVisibility"), VFT_SERIES_LEGEND_VISIBILITY, Boolean.class);
    // The help id is set on the definition that addSeriesPD returns. Paint, stroke and shape
    // properties share one help id per kind, here as on the renderer tab.
    addSeriesPD(WRendererChart.V_SERIES_PAINTS, Res.get().getString("chSeriesPaints"), VFT_SERIES_PAINTS, Paint.class).setHelpId("ls_widgets_paint");
    addSeriesPD(WRendererChart.V_SERIES_FILL_PAINTS, Res.get().getString("chSeriesFillPaints"), VFT_SERIES_FILL_PAINTS, Paint.class).setHelpId("ls_widgets_paint");
    addSeriesPD(WRendererChart.V_SERIES_OUTLINE_PAINT, Res.get().getString("chSeriesOutlinePaints"), VFT_SERIES_OUTLINE_PAINTS, Paint.class).setHelpId("ls_widgets_paint");
    addSeriesPD(WRendererChart.V_SERIES_STROKES, Res.get().getString("chSeriesStrokes"), VFT_SERIES_STROKES, Stroke.class).setHelpId("ls_widgets_stroke");
    addSeriesPD(WRendererChart.V_SERIES_OUTLINE_STROKE, Res.get().getString("chSeriesOutlineStrokes"), VFT_SERIES_OUTLINE_STROKES, Stroke.class).setHelpId("ls_widgets_stroke");
    addSeriesPD(WRendererChart.V_SERIES_SHAPES, Res.get().getString("chSeriesShapes"), VFT_SERIES_SHAPES, Shape.class).setHelpId("ls_widgets_shape");
    addSeriesPD(WRendererChart.V_LEGEND_PROPERTIES, Res.get().getString("chLegendProperties"), VFT_LEGEND_PROPERTIES, LegendProperties.class);
    addSeriesPD(WRendererChart.V_SERIES_ITEM_LABEL_PROPERTIES, Res.get().getString("chSeriesItemLabelProperties"), VFT_SERIES_ITEM_LABEL_PROPERTIES, SeriesItemLabelProperties.class);
  }
  
  /**
   * Adds the properties of the renderer that apply to all series.
   */
  public void addRendererProperties()
  {
    // Renderer-wide properties go through the three-argument overload with a null value class. The
    // item label position is the exception, because it names its properties class.
    addRendererPD(WRendererChart.V_BASE_SERIES_VISIBLE, Res.get().getString("chBaseSeriesVisible"), VFT_BASE_SERIES_VISIBLE);
    addRendererPD(WRendererChart.V_BASE_SERIES_VISIBLE_IN_LEGEND, Res.get().getString("chBaseSeriesVisibleInLegend"), VFT_BASE_SERIES_VISIBLE_IN_LEGEND);
    // In this list each base paint, stroke or shape is followed by its matching autoPopulate flag.
    addRendererPD(WRendererChart.V_BASE_PAINT, Res.get().getString("chBasePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addRendererPD(WRendererChart.V_AUTO_POPULATE_SERIES_PAINTS, Res.get().getString("chAutoPopulateSeriesPaints"), VFT_AUTO_POPULATE_SERIES_PAINTS);
    addRendererPD(WRendererChart.V_BASE_FILL_PAINT, Res.get().getString("chBaseFillPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addRendererPD(WRendererChart.V_AUTO_POPULATE_SERIES_FILL_PAINTS, Res.get().getString("chAutoPopulateSeriesFillPaints"), VFT_AUTO_POPULATE_SERIES_FILL_PAINTS);
    addRendererPD(WRendererChart.V_BASE_OUTLINE_PAINT, Res.get().getString("chBaseOutlinePaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    addRendererPD(WRendererChart.V_AUTO_POPULATE_SERIES_OUTLINE_PAINTS, Res.get().getString("chAutoPopulateSeriesOutlinePaints"), VFT_AUTO_POPULATE_SERIES_OUTLINE_PAINTS);
    addRendererPD(WRendererChart.V_BASE_STROKE, Res.get().getString("chBaseStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
    addRendererPD(WRendererChart.V_AUTO_POPULATE_SERIES_STROKES, Res.get().getString("chAutoPopulateSeriesStrokes"), VFT_AUTO_POPULATE_SERIES_STROKES);
    addRendererPD(WRendererChart.V_BASE_OUTLINE_STROKE, Res.get().getString("chBaseOutlineStroke"), FCStroke.FORMAT).setHelpId("ls_widgets_stroke");
    addRendererPD(WRendererChart.V_AUTO_POPULATE_SERIES_OUTLINE_STROKES, Res.get().getString("chAutoPopulateSeriesOutlineStrokes"), VFT_AUTO_POPULATE_SERIES_OUTLINE_STROKES);
    addRendererPD(WRendererChart.V_BASE_SHAPE, Res.get().getString("chBaseShape"), FCShape.FORMAT).setHelpId("ls_widgets_shape");
    addRendererPD(WRendererChart.V_AUTO_POPULATE_SERIES_SHAPES, Res.get().getString("chAutoPopulateSeriesShapes"), VFT_AUTO_POPULATE_SERIES_SHAPES);
    addRendererPD(WRendererChart.V_BASE_ITEM_LABELS_VISIBLE, Res.get().getString("chBaseItemLabelsVisible"), VFT_BASE_ITEM_LABELS_VISIBLE);
    addRendererPD(WRendererChart.V_BASE_ITEM_LABEL_FONT, Res.get().getString("chBaseItemLabelFont"), FCFont.FORMAT).setHelpId("ls_widgets_font");
    addRendererPD(WRendererChart.V_BASE_ITEM_LABEL_PAINT, Res.get().getString("chBaseItemLabelPaint"), FCPaint.FORMAT).setHelpId("ls_widgets_paint");
    // The only renderer-wide entry with a value class, so it calls the four-argument overload
    // directly.
    addRendererPD(WRendererChart.V_BASE_ITEM_LABEL_POSITION, Res.get().getString("chBaseItemLabelPosition"), ItemLabelPositionProperties.FORMAT, ItemLabelPositionProperties.class).setHelpId(
        "ls_widgets_charts_item_label_position");
    addRendererPD(WRendererChart.V_ITEM_LABEL_ANCHOR_OFFSET, Res.get().getString("chItemLabelAnchorOffset"), VFT_ITEM_LABEL_ANCHOR_OFFSET);
    addRendererPD(WRendererChart.V_BASE_CREATE_ENTITIES, Res.get().getString("chBaseCreateEntities"), VFT_BASE_CREATE_ENTITIES);
    addRendererPD(WRendererChart.V_DEFAULT_ENTITY_RADIUS, Res.get().getString("chDefaultEntityRadius"), VFT_DEFAULT_ENTITY_RADIUS);
    // The legend shape, font and paint use the FORMAT_NULLABLE variants of the converter formats,
    // where every other base value above uses FORMAT.
    addRendererPD(WRendererChart.V_BASE_LEGEND_SHAPE, Res.get().getString("chBaseLegendShape"), FCShape.FORMAT_NULLABLE).setHelpId("ls_widgets_shape");
    addRendererPD(WRendererChart.V_BASE_LEGEND_TEXT_FONT, Res.get().getString("chBaseLegendTextFont"), FCFont.FORMAT_NULLABLE).setHelpId("ls_widgets_font");
    addRendererPD(WRendererChart.V_BASE_LEGEND_TEXT_PAINT, Res.get().getString("chBaseLegendTextPaint"), FCPaint.FORMAT_NULLABLE).setHelpId("ls_widgets_paint");
    addRendererPD(WRendererChart.V_DATA_BOUNDS_INCLUDES_VISIBLE_SERIES_ONLY, Res.get().getString("chDataBoundsIncludesVisibleSeriesOnly"), VFT_DATA_BOUNDS_INCLUDES_VISIBLE_SERIES_ONLY);
  }
  
  /**
   * A renderer property, on the renderer tab.
   */
  public VariableDefinition addRendererPD(String name, String description, TableFormat format)
  {
    // Same as the four-argument form with a null value class.
    return addRendererPD(name, description, format, null);
  }
  
  public VariableDefinition addRendererPD(String name, String description, TableFormat format, Class valueClass)
  {
    // Passing this ties the definition to this context, and the tab is always GROUP_RENDERER.
    return addGroupPD(this, name, description, format, valueClass, GROUP_RENDERER);
  }
  
  /**
   * A property of bar renderers, on the bar tab.
   */
  public VariableDefinition addBarPD(String name, String description, TableFormat format)
  {
    // The bar, line-and-shape and area helpers always pass a null value class and differ only in
    // the group they set.
    return addGroupPD(this, name, description, format, null, GROUP_BAR);
  }
  
  /**
   * A property of line and shape renderers, on the line and shape tab.
   */
  public VariableDefinition addLineAndShapePD(String name, String description, TableFormat format)
  {
    return addGroupPD(this, name, description, format, null, GROUP_LINE_AND_SHAPE);
  }
  
  /**
   * A property of area renderers, on the area tab.
   */
  public VariableDefinition addAreaPD(String name, String description, TableFormat format)
  {
    return addGroupPD(this, name, description, format, null, GROUP_AREA);
  }
  
  /**
   * A property of the axes of the plot, on the axes tab.
   */
  public static VariableDefinition addAxesPD(WAbstractContext context, String name, String description, TableFormat format, Class valueClass)
  {
    // Static and taking a context as a parameter, so a context outside this class hierarchy can
    // place its axis properties on the same tab.
    return addGroupPD(context, name, description, format, valueClass, GROUP_AXES);
  }
  
  /**
   * A property of the crosshairs of the plot, on the crosshair tab.
   */
  public static VariableDefinition addCrosshairPD(WAbstractContext context, String name, String description, TableFormat format)
  {
    // Like addAxesPD, but always with a null value class.
    return addGroupPD(context, name, description, format, null, GROUP_CROSSHAIR);
  }
  
  /**
   * A property of the gridlines of the plot, on the gridlines tab.
   */
  public static VariableDefinition addGridlinesPD(WAbstractContext context, String name, String description, TableFormat format)
  {
    // Same shape as addCrosshairPD, tagging the gridlines tab instead.
    return addGroupPD(context, name, description, format, null, GROUP_GRIDLINES);
  }
  
  private static VariableDefinition addGroupPD(WAbstractContext context, String name, String description, TableFormat format, Class valueClass, String group)
  {
    // Every property in this class goes through this one call with the same false flag.
    VariableDefinition definition = context.addComponentPropertyDefinition(name, description, format, valueClass, false);
    // The group is set on the returned definition before it is handed back, so every caller
    // receives it already tagged.
    definition.setGroup(group);
    return definition;
  }
}
