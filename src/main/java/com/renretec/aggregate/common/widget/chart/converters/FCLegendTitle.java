/*
 * Converts JFreeChart LegendTitle objects to and from a DataTable. It extends the generic title
 * layout of FCTitle with fields for the legend background, item font and paint, label padding and
 * the placement of each item's graphic. Writing starts from FCTitle.buildRecord and then adds the
 * legend fields. Reading lets FCTitle.convertToBean produce the title and then applies the legend
 * fields with setters. Because a LegendTitle cannot exist without an item source, new titles are
 * built around a source that supplies no items, and the chart owning the legend is left to provide
 * the real ones.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.widget.Res;

import java.awt.Color;

import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.title.LegendTitle;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

public class FCLegendTitle extends FCTitle<LegendTitle>
{
  
  /**
   * Starts from a clone of the parent title format, then has the legend fields appended in the
   * static block below. This initializer runs first because it appears earlier in the class, so
   * FORMAT is non-null when the block uses it.
   */
  public static final TableFormat FORMAT = FCTitle.FORMAT.clone();
  
  public static final String VF_BACKGROUND_PAINT = "backgroundPaint";
  public static final String VF_ITEM_FONT = "itemFont";
  public static final String VF_ITEM_LABEL_PADDING = "itemLabelPadding";
  public static final String VF_ITEM_PAINT = "itemPaint";
  public static final String VF_LEGEND_ITEM_GRAPHIC_ANCHOR = "legendItemGraphicAnchor";
  public static final String VF_LEGEND_ITEM_GRAPHIC_EDGE = "legendItemGraphicEdge";
  public static final String VF_LEGEND_ITEM_GRAPHIC_LOCATION = "legendItemGraphicLocation";
  public static final String VF_LEGEND_ITEM_GRAPHIC_PADDING = "legendItemGraphicPadding";
  
  static
  {
    // Fields are declared with the FieldFormat string syntax. Background paint defaults to white,
    // and item font and paint default to LegendTitle's own defaults.
    FORMAT.addField(FieldFormat.create("<" + VF_BACKGROUND_PAINT + "><T><F=N>").setDescription(Res.get().getString("chBackgroundPaint")).setDefault(FCPaint.createTable(Color.white)));
    FORMAT.addField(FieldFormat.create("<" + VF_ITEM_FONT + "><T>").setDescription(Res.get().getString("chItemFont")).setDefault(FCFont.createTable(LegendTitle.DEFAULT_ITEM_FONT)));
    // Both paddings default to 2 units on each of the four sides.
    FORMAT.addField(FieldFormat.create("<" + VF_ITEM_LABEL_PADDING + "><T>").setDescription(Res.get().getString("chItemLabelPadding")).setDefault(FCRectangleInsets.toTable(new RectangleInsets(2, 2, 2, 2))));
    FORMAT.addField(FieldFormat.create("<" + VF_ITEM_PAINT + "><T>").setDescription(Res.get().getString("chItemPaint")).setDefault(FCPaint.createTable(LegendTitle.DEFAULT_ITEM_PAINT)));
    FORMAT.addField(ChartConverters.FC_RECTANGLE_ANCHOR.createFieldFormat(VF_LEGEND_ITEM_GRAPHIC_ANCHOR, Res.get().getString("chLegendItemGraphicAnchor")));
    // Only the graphic edge gets a default, LEFT. The graphic anchor and location fields take
    // whatever default the anchor converter's createFieldFormat supplies.
    FORMAT.addField(ChartConverters.FC_RECTANGLE_EDGE.createFieldFormat(VF_LEGEND_ITEM_GRAPHIC_EDGE, Res.get().getString("chLegendItemGraphicEdge")).setDefault(ChartConverters.FC_RECTANGLE_EDGE.convertToTable(RectangleEdge.LEFT)));
    FORMAT.addField(ChartConverters.FC_RECTANGLE_ANCHOR.createFieldFormat(VF_LEGEND_ITEM_GRAPHIC_LOCATION, Res.get().getString("chLegendItemGraphicLocation")));
    FORMAT.addField(FieldFormat.create("<" + VF_LEGEND_ITEM_GRAPHIC_PADDING + "><T>").setDescription(Res.get().getString("chLegendItemGraphicPadding")).setDefault(FCRectangleInsets.toTable(new RectangleInsets(2, 2, 2, 2))));
    
    // Registered last so the converter sees the fully extended FORMAT.
    DataTableConversion.registerFormatConverter(new FCLegendTitle());
  }
  
  public static Object toTable(LegendTitle value)
  {
    // The inherited title fields are filled by FCTitle.buildRecord, and each legend getter is then
    // converted into its field's representation and stored in the same record.
    DataRecord rec = buildRecord(value, FORMAT);
    rec.setValue(VF_BACKGROUND_PAINT, FCPaint.createTable(value.getBackgroundPaint()));
    rec.setValue(VF_ITEM_FONT, FCFont.createTable(value.getItemFont()));
    rec.setValue(VF_ITEM_PAINT, FCPaint.createTable(value.getItemPaint()));
    rec.setValue(VF_ITEM_LABEL_PADDING, FCRectangleInsets.toTable(value.getItemLabelPadding()));
    rec.setValue(VF_LEGEND_ITEM_GRAPHIC_ANCHOR, ChartConverters.FC_RECTANGLE_ANCHOR.convertToTable(value.getLegendItemGraphicAnchor()));
    rec.setValue(VF_LEGEND_ITEM_GRAPHIC_EDGE, ChartConverters.FC_RECTANGLE_EDGE.convertToTable(value.getLegendItemGraphicEdge()));
    rec.setValue(VF_LEGEND_ITEM_GRAPHIC_LOCATION, ChartConverters.FC_RECTANGLE_ANCHOR.convertToTable(value.getLegendItemGraphicLocation()));
    rec.setValue(VF_LEGEND_ITEM_GRAPHIC_PADDING, FCRectangleInsets.toTable(value.getLegendItemGraphicPadding()));
    
    return rec.wrap();
  }
  
  public FCLegendTitle()
  {
    super(LegendTitle.class, FORMAT);
  }
  
  @Override
  public LegendTitle createTitle(DataRecord source)
  {
    // The source record is not consulted. LegendTitle needs a LegendItemSource at construction, so
    // a source whose item collection is null stands in until the title is attached to a chart.
    return new LegendTitle(new DummyLegendItemSource());
  }
  
  @Override
  public Object convertToTable(LegendTitle value, TableFormat format)
  {
    // The format argument is ignored, and the table always follows FORMAT.
    return toTable(value);
  }
  
  @Override
  public LegendTitle convertToBean(Object value, LegendTitle originalValue)
  {
    // Title-level properties are applied by the parent first, so the legend setters below run on
    // the object it returns.
    LegendTitle lt = super.convertToBean(value, originalValue);

    DataRecord rec = ((DataTable)value).rec();
    lt.setBackgroundPaint(FCPaint.createPaint(rec.getDataTable(VF_BACKGROUND_PAINT)));
    lt.setItemFont(FCFont.createFont(rec.getDataTable(VF_ITEM_FONT)));
    lt.setItemPaint(FCPaint.createPaint(rec.getDataTable(VF_ITEM_PAINT)));
    lt.setItemLabelPadding(FCRectangleInsets.toBean(rec.getValue(VF_ITEM_LABEL_PADDING)));
    // Enum-like anchor and edge values go through the shared choice converters with a null
    // original, which means the stored choice alone decides the result.
    lt.setLegendItemGraphicAnchor((RectangleAnchor)ChartConverters.FC_RECTANGLE_ANCHOR.convertToBean(rec.getValue(VF_LEGEND_ITEM_GRAPHIC_ANCHOR), null));
    lt.setLegendItemGraphicEdge((RectangleEdge)ChartConverters.FC_RECTANGLE_EDGE.convertToBean(rec.getValue(VF_LEGEND_ITEM_GRAPHIC_EDGE), null));
    lt.setLegendItemGraphicLocation((RectangleAnchor)ChartConverters.FC_RECTANGLE_ANCHOR.convertToBean(rec.getValue(VF_LEGEND_ITEM_GRAPHIC_LOCATION), null));
    lt.setLegendItemGraphicPadding(FCRectangleInsets.toBean(rec.getValue(VF_LEGEND_ITEM_GRAPHIC_PADDING)));
    
    return lt;
  }
  
  public Object instantiate(DataRecord source) throws InstantiationException
  {
    try
    {
      LegendTitle bean = createTitle(source);
      // Properties are copied from the record using this converter's format, and the title's item
      // source is left as the placeholder.
      DataTableConversion.populateBeanFromRecord(bean, source, getFormat(), true);
      return bean;
    } catch (Exception ex)
    {
      // Any failure surfaces as an IllegalStateException that keeps the original message and
      // cause.
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  /**
   * Item source with no items. Its only job is to satisfy LegendTitle's constructor.
   */
  protected static class DummyLegendItemSource implements LegendItemSource
  {
    @Override
    public LegendItemCollection getLegendItems()
    {
      return null;
    }
  }
  
}
