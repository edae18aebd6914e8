/*
 * Maps a paint scale legend to one record and builds a new legend from such a record. Nested
 * values (scale, position, paints, margin) are written as tables by the converters of their own
 * types and read back through the same converters, so this format depends on FCPaintScale,
 * FCPaint, FCRectangleInsets and the rectangle edge converter being usable when the static block
 * runs. Only the axis label of the legend's axis is stored, so reading a record always yields a
 * plain NumberAxis with that label.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.widget.Res;

import java.awt.Color;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.renderer.GrayPaintScale;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.ui.RectangleEdge;

/**
 * Converts the legend of a paint scale (a strip showing the colors of the scale along an axis) to
 * and from a one-record table.
 */
public class FCPaintScaleLegend extends AbstractFormatConverter<PaintScaleLegend>
{
  public static final String VF_SCALE = "scale";
  public static final String VF_AXIS_LABEL = "axisLabel";
  public static final String VF_POSITION = "position";
  public static final String VF_STRIP_WIDTH = "stripWidth";
  public static final String VF_STRIP_OUTLINE_VISIBLE = "stripOutlineVisible";
  public static final String VF_STRIP_OUTLINE_PAINT = "stripOutlinePaint";
  public static final String VF_AXIS_OFFSET = "axisOffset";
  public static final String VF_SUBDIVISIONS = "subdivisions";
  public static final String VF_BACKGROUND_PAINT = "backgroundPaint";
  public static final String VF_MARGIN = "margin";
  
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  static
  {
    // The default scale is a gray scale, the table a record gets when no scale is written.
    FORMAT.addField(DataTableConversion.createTableField(VF_SCALE, Res.get().getString("chPaintScale"), FCPaintScale.FORMAT).setDefault(FCPaintScale.toTable(new GrayPaintScale())));
    // Nullable because a legend without an axis stores a null label.
    FORMAT.addField(FieldFormat.create(VF_AXIS_LABEL, 'S', Res.get().getString("chAxisLabel")).setNullable(true));
    FORMAT.addField(ChartConverters.FC_RECTANGLE_EDGE.createFieldFormat(VF_POSITION, Res.get().getString("chPosition"), ChartConverters.FC_RECTANGLE_EDGE.convertToTable(RectangleEdge.RIGHT)));
    FORMAT.addField(FieldFormat.create(VF_STRIP_WIDTH, 'E', Res.get().getString("chStripWidth"), 15.0));
    FORMAT.addField(FieldFormat.create(VF_STRIP_OUTLINE_VISIBLE, 'B', Res.get().getString("chStripOutlineVisible"), false));
    FORMAT.addField(DataTableConversion.createTableField(VF_STRIP_OUTLINE_PAINT, Res.get().getString("chStripOutlinePaint"), FCPaint.FORMAT).setDefault(FCPaint.createTable(Color.GRAY)));
    FORMAT.addField(FieldFormat.create(VF_AXIS_OFFSET, 'E', Res.get().getString("chAxisOffset"), 0.0));
    FORMAT.addField(FieldFormat.create(VF_SUBDIVISIONS, 'I', Res.get().getString("chSubdivisions"), 100));
    // Uses the nullable paint format so that no background can be stored, and that missing
    // background is also the default.
    FORMAT.addField(DataTableConversion.createTableField(VF_BACKGROUND_PAINT, Res.get().getString("chBackgroundPaint"), FCPaint.FORMAT_NULLABLE).setDefault(FCPaint.createTableNullable(null)));
    FORMAT.addField(DataTableConversion.createTableField(VF_MARGIN, Res.get().getString("chMargins"), FCRectangleInsets.FORMAT).setDefault(FCRectangleInsets.toTable(new org.jfree.ui.RectangleInsets(4, 4, 4, 4))));
    
    // Registered last, after every field of FORMAT has been added.
    DataTableConversion.registerFormatConverter(new FCPaintScaleLegend());
  }
  
  public FCPaintScaleLegend()
  {
    super(PaintScaleLegend.class, FORMAT);
  }
  
  @Override
  public Object convertToTable(PaintScaleLegend value, TableFormat format)
  {
    // Always uses FORMAT, whatever format the caller passes.
    DataRecord rec = new DataRecord(FORMAT);
    if (value == null)
    {
      // A null legend gives a record with none of its values written, not a null table.
      return rec.wrap();
    }
    rec.setValue(VF_SCALE, FCPaintScale.toTable(value.getScale()));
    // Keeps only the label; any other settings of the axis are not stored.
    rec.setValue(VF_AXIS_LABEL, value.getAxis() != null ? value.getAxis().getLabel() : null);
    rec.setValue(VF_POSITION, ChartConverters.FC_RECTANGLE_EDGE.convertToTable(value.getPosition()));
    rec.setValue(VF_STRIP_WIDTH, value.getStripWidth());
    rec.setValue(VF_STRIP_OUTLINE_VISIBLE, value.isStripOutlineVisible());
    // The outline paint goes through the non-nullable paint format, unlike the background paint
    // below.
    rec.setValue(VF_STRIP_OUTLINE_PAINT, FCPaint.createTable(value.getStripOutlinePaint()));
    rec.setValue(VF_AXIS_OFFSET, value.getAxisOffset());
    rec.setValue(VF_SUBDIVISIONS, value.getSubdivisionCount());
    rec.setValue(VF_BACKGROUND_PAINT, FCPaint.createTableNullable(value.getBackgroundPaint()));
    rec.setValue(VF_MARGIN, FCRectangleInsets.toTable(value.getMargin()));
    return rec.wrap();
  }
  
  @Override
  public PaintScaleLegend convertToBean(Object value, PaintScaleLegend originalValue)
  {
    // Reads only the first record of the table and ignores originalValue, so every call returns a
    // new legend.
    DataRecord rec = ((DataTable) value).rec();
    
    NumberAxis axis = new NumberAxis(rec.getString(VF_AXIS_LABEL));
    // The scale and axis are needed by the constructor, so they are read before the remaining
    // setters run.
    PaintScaleLegend legend = new PaintScaleLegend(FCPaintScale.toBean(rec.getDataTable(VF_SCALE)), axis);
    
    Object position = ChartConverters.FC_RECTANGLE_EDGE.convertToBean(rec.getValue(VF_POSITION), null);
    // A position the edge converter cannot read leaves the legend at the position its constructor
    // chose.
    if (position != null)
    {
      legend.setPosition((RectangleEdge) position);
    }
    legend.setStripWidth(rec.getDouble(VF_STRIP_WIDTH));
    legend.setStripOutlineVisible(rec.getBoolean(VF_STRIP_OUTLINE_VISIBLE));
    legend.setStripOutlinePaint(FCPaint.createPaint(rec.getDataTable(VF_STRIP_OUTLINE_PAINT)));
    legend.setAxisOffset(rec.getDouble(VF_AXIS_OFFSET));
    // Clamps the count to at least 1, so a stored 0 or -5 becomes 1.
    legend.setSubdivisionCount(Math.max(rec.getInt(VF_SUBDIVISIONS), 1));
    legend.setBackgroundPaint(FCPaint.createPaint(rec.getDataTable(VF_BACKGROUND_PAINT)));
    legend.setMargin(FCRectangleInsets.toBean(rec.getDataTable(VF_MARGIN)));
    return legend;
  }
}
