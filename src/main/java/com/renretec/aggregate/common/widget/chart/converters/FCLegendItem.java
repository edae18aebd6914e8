/*
 * Converts JFreeChart LegendItem objects to and from a one-record DataTable whose fields hold the
 * label, tooltip, series key and the shape, fill, outline and line styling. Nested values such as
 * shapes, paints, strokes and fonts are delegated to FCShape, FCPaint, FCStroke and FCFont, each
 * producing or reading its own sub-table. The static block builds FORMAT first and then registers
 * one converter instance with DataTableConversion. The constructor depends on FORMAT being
 * assigned, so the registration has to stay at the end of that block.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.widget.Res;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

import org.jfree.chart.LegendItem;
import org.jfree.chart.title.LegendTitle;

public class FCLegendItem extends AbstractFormatConverter<LegendItem>
{
  public static final String VF_FILL_PAINT = "fillPaint";
  public static final String VF_LABEL = "label";
  public static final String VF_LABEL_FONT = "labelFont";
  public static final String VF_LABEL_PAINT = "labelPaint";
  public static final String VF_LINE = "line";
  public static final String VF_LINE_PAINT = "linePaint";
  public static final String VF_LINE_STROKE = "lineStroke";
  public static final String VF_LINE_VISIBLE = "lineVisible";
  public static final String VF_OUTLINE_PAINT = "outlinePaint";
  public static final String VF_OUTLINE_STROKE = "outlineStroke";
  public static final String VF_SERIES_KEY = "seriesKey";
  public static final String VF_SHAPE = "shape";
  public static final String VF_SHAPE_FILLED = "shapeFilled";
  public static final String VF_SHAPE_OUTLINE_VISIBLE = "shapeOutlineVisible";
  public static final String VF_SHAPE_VISIBLE = "shapeVisible";
  public static final String VF_TOOL_TIP_TEXT = "toolTipText";
  /**
   * Shared record layout for every legend item table. It is filled once in the static block, and
   * both conversion directions read it.
   */
  public static final TableFormat FORMAT;
  
  static
  {
    // A throwaway item with an empty label exists only so that its default shape, paints, strokes
    // and line can seed the field defaults. Table defaults then match what JFreeChart would draw
    // for an unstyled item.
    LegendItem def = new LegendItem("");
    FORMAT = new TableFormat(1, 1);
    
    FORMAT.addField('S', VF_SERIES_KEY, Res.get().getString("chSeriesKey"), "", true);
    FORMAT.addField('S', VF_LABEL, Res.get().getString("chLabel"));
    FORMAT.addField('T', VF_LABEL_FONT, Res.get().getString("chLabelFont"), FCFont.createTable(LegendTitle.DEFAULT_ITEM_FONT), true);
    FORMAT.addField('T', VF_LABEL_PAINT, Res.get().getString("chLabelPaint"), FCPaint.createTableNullable(Color.black), true);
    FORMAT.addField('S', VF_TOOL_TIP_TEXT, Res.get().getString("chToolTipText"), "", true);
    FORMAT.addField('B', VF_SHAPE_VISIBLE, Res.get().getString("chShapeVisible"));
    FORMAT.addField('T', VF_SHAPE, Res.get().getString("chShape"), FCShape.toTable(def.getShape()));
    FORMAT.addField('B', VF_SHAPE_FILLED, Res.get().getString("chShapeFilled"));
    FORMAT.addField('T', VF_FILL_PAINT, Res.get().getString("chFillPaint"), FCPaint.createTable(def.getFillPaint()));
    FORMAT.addField('B', VF_SHAPE_OUTLINE_VISIBLE, Res.get().getString("chShapeOutlineVisible"));
    FORMAT.addField('T', VF_OUTLINE_PAINT, Res.get().getString("chOutlinePaint"), FCPaint.createTable(def.getOutlinePaint()));
    FORMAT.addField('T', VF_OUTLINE_STROKE, Res.get().getString("chOutlineStroke"), FCStroke.toTable(def.getOutlineStroke()));
    FORMAT.addField('B', VF_LINE_VISIBLE, Res.get().getString("chLineVisible"));
    FORMAT.addField('T', VF_LINE, Res.get().getString("chLine"), FCShape.toTable(def.getLine()));
    FORMAT.addField('T', VF_LINE_STROKE, Res.get().getString("chLineStroke"), FCStroke.toTable(def.getLineStroke()));
    FORMAT.addField('T', VF_LINE_PAINT, Res.get().getString("chLinePaint"), FCPaint.createTable(def.getLinePaint()));
    
    // Registration uses the FORMAT just built, so any field added after this call would be missing
    // from the registered converter's format.
    DataTableConversion.registerFormatConverter(new FCLegendItem());
  }
  
  public FCLegendItem()
  {
    super(LegendItem.class, FORMAT);
  }
  
  @Override
  public LegendItem convertToBean(Object value, LegendItem originalValue)
  {
    // The value must be a DataTable, and only its first record is read. The original item is
    // ignored, so every call builds a fresh LegendItem.
    DataRecord rec = ((DataTable)value).rec();
    
    // Each nested sub-table is turned back into its AWT object before the constructor call,
    // because LegendItem takes these values as constructor arguments.
    Shape shape = FCShape.toBean(rec.getDataTable(VF_SHAPE));
    Paint fillPaint = FCPaint.createPaint(rec.getDataTable(VF_FILL_PAINT));
    Paint outlinePaint = FCPaint.createPaint(rec.getDataTable(VF_OUTLINE_PAINT));
    Stroke outlineStroke = FCStroke.toBean(rec.getDataTable(VF_OUTLINE_STROKE));
    Shape line = FCShape.toBean(rec.getDataTable(VF_LINE));
    Stroke lineStroke = FCStroke.toBean(rec.getDataTable(VF_LINE_STROKE));
    Paint linePaint = FCPaint.createPaint(rec.getDataTable(VF_LINE_PAINT));
    
    // The full JFreeChart constructor takes label, description, tooltip, URL and then the styling
    // flags and objects in order. The description is passed as null and the URL as an empty
    // string, because the format has no fields for either.
    LegendItem bean = new LegendItem(rec.getString(VF_LABEL), null, rec.getString(VF_TOOL_TIP_TEXT),
            "", rec.getBoolean(VF_SHAPE_VISIBLE), shape, rec.getBoolean(VF_SHAPE_FILLED), fillPaint,
            rec.getBoolean(VF_SHAPE_OUTLINE_VISIBLE), outlinePaint, outlineStroke, rec.getBoolean(VF_LINE_VISIBLE),
            line, lineStroke, linePaint);
    // Series key, label font and label paint are not constructor arguments, so they are applied
    // through setters on the new item.
    bean.setSeriesKey(rec.getString(VF_SERIES_KEY));
    bean.setLabelFont(FCFont.createFont(rec.getDataTable(VF_LABEL_FONT)));
    bean.setLabelPaint(FCPaint.createPaint(rec.getDataTable(VF_LABEL_PAINT)));
    
    return bean;
  }
  
  @Override
  public Object convertToTable(LegendItem value, TableFormat format)
  {
    // The format argument is ignored. Tables are always built against this class's FORMAT.
    return simpleToTable(value, FORMAT);
  }
  
}
