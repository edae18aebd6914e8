/*
 * Converts JFreeChart plot markers (value, category and interval) to and from a one-record
 * DataTable. A type field holds one of three integer codes, which are the static constants
 * declared here. Common styling and label fields apply to every marker, and subtype-specific
 * fields are hidden by bindings unless the type matches. toTable writes the common fields and then
 * inspects the marker's concrete class to write the subtype fields and the type code. toBean
 * reverses this by switching on that code to pick the constructor before applying the common
 * fields. The static block also builds and registers a choice converter for label-offset length
 * adjustment.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.datatable.converter.ChoicesConverter;
import com.renretec.aggregate.common.datatable.converter.FormatConverter;
import com.renretec.aggregate.common.widget.Res;

import org.jfree.chart.plot.CategoryMarker;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.ui.LengthAdjustmentType;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

public class FCMarker extends AbstractFormatConverter<Marker>
{
  public static final String VF_ALPHA = "alpha";
  public static final String VF_LABEL = "label";
  public static final String VF_LABEL_ANCHOR = "labelAnchor";
  public static final String VF_LABEL_FONT = "labelFont";
  public static final String VF_LABEL_OFFSET = "labelOffset";
  public static final String VF_LABEL_OFFSET_TYPE = "labelOffsetType";
  public static final String VF_LABEL_PAINT = "labelPaint";
  public static final String VF_LABEL_TEXT_ANCHOR = "labelTextAnchor";
  public static final String VF_OUTLINE_PAINT = "outlinePaint";
  public static final String VF_OUTLINE_STROKE = "outlineStroke";
  public static final String VF_PAINT = "paint";
  public static final String VF_STROKE = "stroke";
  public static final String VF_TYPE = "type";
  public static final String VF_VALUE = "value";
  public static final String VF_KEY = "key";
  public static final String VF_DRAW_AS_LINE = "drawAsLine";
  public static final String VF_START_VALUE = "startValue";
  public static final String VF_END_VALUE = "endValue";

  /**
   * Codes stored in the type field. They select both which subtype fields are visible and which
   * Marker subclass toBean constructs.
   */
  public static final int VALUE_MARKER = 0;
  public static final int CATEGORY_MARKER = 1;
  public static final int INTERVAL_MARKER = 2;
  
  public static final TableFormat FORMAT;
  /**
   * Maps the three LengthAdjustmentType constants to choice names. Its entries are added and it is
   * registered inside the static block.
   */
  public static final ChoicesConverter FC_LENGTH_ADJUSTMENT = new ChoicesConverter(LengthAdjustmentType.class);
  
  static
  {
    // Marker is abstract, so an empty anonymous subclass is instantiated purely to read the
    // default paints, strokes, label font, anchor and offset used as field defaults.
    Marker def = new Marker()
    {
    };
    
    FORMAT = new TableFormat(1, 1);
    
    // The field name is the literal "type", matching VF_TYPE. Its selection list offers the value
    // and interval choices. The stored int still drives which subtype fields are shown and which
    // marker toBean builds.
    FieldFormat type = FieldFormat.create("<type><I><A=" + VALUE_MARKER + "><D=" + Res.get().getString("chType") + ">");
    type.addSelectionValue(VALUE_MARKER, Res.get().getString("chValueMarker"));
    type.addSelectionValue(INTERVAL_MARKER, Res.get().getString("chIntervalMarker"));
    FORMAT.addField(type);
    
    FORMAT.addField('F', VF_VALUE, Res.get().getString("chValue"));
    // Each "#hidden" binding compares the type field with a code. For example, with type 2 the
    // value, key and drawAsLine fields are hidden, while startValue and endValue stay visible.
    FORMAT.addBinding(VF_VALUE + "#hidden", "{" + VF_TYPE + "} != " + VALUE_MARKER);
    
    FORMAT.addField('S', VF_KEY, Res.get().getString("chCategoryKey"));
    FORMAT.addField('B', VF_DRAW_AS_LINE, Res.get().getString("chDrawAsLine"));
    FORMAT.addBinding(VF_KEY + "#hidden", "{" + VF_TYPE + "} != " + CATEGORY_MARKER);
    FORMAT.addBinding(VF_DRAW_AS_LINE + "#hidden", "{" + VF_TYPE + "} != " + CATEGORY_MARKER);
    
    FORMAT.addField('F', VF_START_VALUE, Res.get().getString("chStartValue"));
    FORMAT.addField('F', VF_END_VALUE, Res.get().getString("chEndValue"));
    FORMAT.addBinding(VF_START_VALUE + "#hidden", "{" + VF_TYPE + "} != " + INTERVAL_MARKER);
    FORMAT.addBinding(VF_END_VALUE + "#hidden", "{" + VF_TYPE + "} != " + INTERVAL_MARKER);
    
    FC_LENGTH_ADJUSTMENT.add("noChange", Res.get().getString("chNoChange"), LengthAdjustmentType.NO_CHANGE);
    FC_LENGTH_ADJUSTMENT.add("expand", Res.get().getString("chExpand"), LengthAdjustmentType.EXPAND);
    FC_LENGTH_ADJUSTMENT.add("contract", Res.get().getString("chContract"), LengthAdjustmentType.CONTRACT);
    // The choices must be added before registration and before createFieldFormat at the end of the
    // block uses this converter.
    DataTableConversion.registerFormatConverter((FormatConverter)FC_LENGTH_ADJUSTMENT);
    
    FORMAT.addField('T', VF_PAINT, Res.get().getString("chPaint"), FCPaint.createTable(def.getPaint()));
    FORMAT.addField('T', VF_STROKE, Res.get().getString("chStroke"), FCStroke.toTable(def.getStroke()));
    FORMAT.addField('T', VF_OUTLINE_PAINT, Res.get().getString("chOutlinePaint"), FCPaint.createTable(def.getOutlinePaint()));
    FORMAT.addField('T', VF_OUTLINE_STROKE, Res.get().getString("chOutlineStroke"), FCStroke.toTable(def.getOutlineStroke()));
    FORMAT.addField('F', VF_ALPHA, Res.get().getString("chAlpha"));
    FORMAT.addField('S', VF_LABEL, Res.get().getString("chLabel"), "", true);
    FORMAT.addField('T', VF_LABEL_FONT, Res.get().getString("chLabelFont"), FCFont.createTable(def.getLabelFont()));
    FORMAT.addField('T', VF_LABEL_PAINT, Res.get().getString("chLabelPaint"), FCPaint.createTable(def.getLabelPaint()));
    FORMAT.addField(ChartConverters.FC_RECTANGLE_ANCHOR.createFieldFormat(VF_LABEL_ANCHOR, Res.get().getString("chLabelAnchor"), ChartConverters.FC_RECTANGLE_ANCHOR.convertToTable(def.getLabelAnchor())));
    FORMAT.addField(ChartConverters.FC_TEXT_ANCHOR.createFieldFormat(VF_LABEL_TEXT_ANCHOR, Res.get().getString("chLabelTextAnchor")));
    FORMAT.addField('T', VF_LABEL_OFFSET, Res.get().getString("chLabelOffset"), FCRectangleInsets.toTable(def.getLabelOffset()));
    FORMAT.addField(FC_LENGTH_ADJUSTMENT.createFieldFormat(VF_LABEL_OFFSET_TYPE, Res.get().getString("chLabelOffsetType")));
    
    DataTableConversion.registerFormatConverter(new FCMarker());
  }
  
  public static Object toTable(Marker value)
  {
    return toTable(value, FORMAT);
  }
  
  public static Object toTable(Marker value, TableFormat format)
  {
    if (value == null)
    {
      return null;
    }
    // The record is built on the given format, and every field name below is written into it, so a
    // caller-supplied format needs those fields.
    DataRecord rec = new DataRecord(format);
    
    rec.setValue(VF_PAINT, FCPaint.createTable(value.getPaint()));
    rec.setValue(VF_STROKE, FCStroke.toTable(value.getStroke()));
    rec.setValue(VF_OUTLINE_PAINT, FCPaint.createTable(value.getOutlinePaint()));
    rec.setValue(VF_OUTLINE_STROKE, FCStroke.toTable(value.getOutlineStroke()));
    rec.setValue(VF_ALPHA, value.getAlpha());
    rec.setValue(VF_LABEL, value.getLabel());
    rec.setValue(VF_LABEL_FONT, FCFont.createTable(value.getLabelFont()));
    rec.setValue(VF_LABEL_PAINT, FCPaint.createTable(value.getLabelPaint()));
    rec.setValue(VF_LABEL_ANCHOR, ChartConverters.FC_RECTANGLE_ANCHOR.convertToTable(value.getLabelAnchor()));
    rec.setValue(VF_LABEL_TEXT_ANCHOR, ChartConverters.FC_TEXT_ANCHOR.convertToTable(value.getLabelTextAnchor()));
    rec.setValue(VF_LABEL_OFFSET, FCRectangleInsets.toTable(value.getLabelOffset()));
    rec.setValue(VF_LABEL_OFFSET_TYPE, FC_LENGTH_ADJUSTMENT.convertToTable(value.getLabelOffsetType()));
    
    // Numeric marker values are narrowed from double to float. For example, 0.1 is stored as the
    // nearest float, so a round trip can change the low-order digits. A Marker of any other
    // subclass gets only the common fields and no type code.
    if (value instanceof ValueMarker)
    {
      ValueMarker valueMarker = (ValueMarker)value;
      rec.setValue(VF_VALUE, (float)valueMarker.getValue());
      rec.setValue(VF_TYPE, VALUE_MARKER);
    }
    else if (value instanceof CategoryMarker)
    {
      CategoryMarker categoryMarker = (CategoryMarker)value;
      rec.setValue(VF_KEY, categoryMarker.getKey());
      rec.setValue(VF_DRAW_AS_LINE, Boolean.valueOf(categoryMarker.getDrawAsLine()));
      rec.setValue(VF_TYPE, CATEGORY_MARKER);
    }
    else if (value instanceof IntervalMarker)
    {
      IntervalMarker intervalMarker = (IntervalMarker)value;
      rec.setValue(VF_START_VALUE, (float)intervalMarker.getStartValue());
      rec.setValue(VF_END_VALUE, (float)intervalMarker.getEndValue());
      rec.setValue(VF_TYPE, INTERVAL_MARKER);
    }
    
    return rec.wrap();
  }
  
  public static Marker toBean(Object value)
  {
    DataRecord rec = ((DataTable)value).rec();
    // The type code alone selects the subclass. Fields hidden for other types are read only in
    // their own case.
    int shapeType = rec.getInt(VF_TYPE);
    Marker result = null;
    switch (shapeType)
    {
      case VALUE_MARKER:
        // The float from the record is widened back to double for the ValueMarker constructor.
        result = new ValueMarker(rec.getFloat(VF_VALUE));
        break;
      
      case CATEGORY_MARKER:
        CategoryMarker cm = new CategoryMarker(rec.getString(VF_KEY));
        // drawAsLine is a boolean field, and only a category marker reads it.
        cm.setDrawAsLine(rec.getBoolean(VF_DRAW_AS_LINE));
        result = cm;
        break;
      
      case INTERVAL_MARKER:
        // Example: with startValue 10 and endValue 20, this yields an IntervalMarker spanning 10.0
        // to 20.0.
        result = new IntervalMarker(rec.getFloat(VF_START_VALUE), rec.getFloat(VF_END_VALUE));
        break;
    }
    
    // Common styling is applied after the switch, so it overrides the defaults that each subclass
    // constructor sets.
    result.setPaint(FCPaint.createPaint(rec.getDataTable(VF_PAINT)));
    result.setStroke(FCStroke.toBean(rec.getDataTable(VF_STROKE)));
    result.setOutlinePaint(FCPaint.createPaint(rec.getDataTable(VF_OUTLINE_PAINT)));
    result.setOutlineStroke(FCStroke.toBean(rec.getDataTable(VF_OUTLINE_STROKE)));
    result.setAlpha(rec.getFloat(VF_ALPHA));
    result.setLabel(rec.getString(VF_LABEL));
    result.setLabelFont(FCFont.createFont(rec.getDataTable(VF_LABEL_FONT)));
    result.setLabelPaint(FCPaint.createPaint(rec.getDataTable(VF_LABEL_PAINT)));
    // Label anchors and the offset type are resolved by their choice converters with a null
    // original, so only the stored choice decides the value.
    result.setLabelAnchor((RectangleAnchor)ChartConverters.FC_RECTANGLE_ANCHOR.convertToBean(rec.getValue(VF_LABEL_ANCHOR), null));
    result.setLabelTextAnchor((TextAnchor)ChartConverters.FC_TEXT_ANCHOR.convertToBean(rec.getValue(VF_LABEL_TEXT_ANCHOR), null));
    result.setLabelOffset(FCRectangleInsets.toBean(rec.getValue(VF_LABEL_OFFSET)));
    result.setLabelOffsetType((LengthAdjustmentType)FC_LENGTH_ADJUSTMENT.convertToBean(rec.getValue(VF_LABEL_OFFSET_TYPE), null));
    
    return result;
  }
  
  public FCMarker()
  {
    super(Marker.class, FORMAT);
  }
  
  /**
   * Lets a subclass or caller pair a different bean class and format with this converter's
   * conversion logic.
   */
  public FCMarker(Class aClass, TableFormat format)
  {
    super(aClass, format);
  }
  
  @Override
  public Object convertToTable(Marker value, TableFormat format)
  {
    // Unlike the one-argument toTable, this passes the caller's format through.
    return toTable(value, format);
  }
  
  @Override
  public Marker convertToBean(Object value, Marker originalValue)
  {
    // The original marker is ignored. A new marker is always built from the table.
    return toBean(value);
  }
}
