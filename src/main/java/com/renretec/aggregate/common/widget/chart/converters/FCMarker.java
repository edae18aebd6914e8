/*
 * Converts JFreeChart markers to and from a data table, so a marker's type, position and
 * appearance can be stored and edited as table fields. A static block builds the shared FORMAT and
 * registers a choices converter for the label offset type. It then registers an FCMarker instance
 * with DataTableConversion. toTable writes the appearance fields every marker has, then the
 * position fields and type code of the concrete subclass. toBean reads the type code to pick the
 * subclass, then applies the common fields. Paint, stroke, font, anchor and inset values are
 * delegated to the sibling FC converters as nested tables or choice values.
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

/**
 * Both instance conversion methods only forward to the static toTable and toBean, so callers can
 * use either the registered converter or the static helpers.
 */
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
  
  /**
   * Position fields; the hidden bindings in the static block show only those that match the
   * current type.
   */
  public static final String VF_VALUE = "value";
  public static final String VF_KEY = "key";
  public static final String VF_DRAW_AS_LINE = "drawAsLine";
  public static final String VF_START_VALUE = "startValue";
  public static final String VF_END_VALUE = "endValue";
  
  /**
   * Type codes stored in the type field; the binding expressions below compare against these
   * literal numbers, so the two must stay in step.
   */
  public static final int VALUE_MARKER = 0;
  public static final int CATEGORY_MARKER = 1;
  public static final int INTERVAL_MARKER = 2;
  
  /**
   * Shared format, filled once in the static block; toTable builds its record against it unless
   * another format is passed.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  /**
   * Maps the LengthAdjustmentType constants to named, localized choices for the label offset type
   * field.
   */
  public static final ChoicesConverter FC_LENGTH_ADJUSTMENT = new ChoicesConverter(LengthAdjustmentType.class);
  
  static
  {
    // Anonymous subclass of the abstract Marker, used only to read JFreeChart's default paint,
    // stroke, font, anchor and offset so the fields below start with those defaults.
    Marker def = new Marker() { };
    
    // Declares the integer type field with a localized description; only value (0) and interval
    // (2) are added as selection values.
    FieldFormat type = FieldFormat.create("<type><I><A=0><D=" + Res.get().getString("chType") + ">");
    type.addSelectionValue(VALUE_MARKER, Res.get().getString("chValueMarker"));
    type.addSelectionValue(INTERVAL_MARKER, Res.get().getString("chIntervalMarker"));
    FORMAT.addField(type);
    
    FORMAT.addField('F', VF_VALUE, Res.get().getString("chValue"));
    // Bindings hide the fields that don't apply to the chosen type: with type 2, value, key and
    // drawAsLine are hidden, while startValue and endValue stay visible.
    FORMAT.addBinding(VF_VALUE + "#hidden", "{type} != 0");
    
    FORMAT.addField('S', VF_KEY, Res.get().getString("chCategoryKey"));
    FORMAT.addField('B', VF_DRAW_AS_LINE, Res.get().getString("chDrawAsLine"));
    FORMAT.addBinding(VF_KEY + "#hidden", "{type} != 1");
    FORMAT.addBinding(VF_DRAW_AS_LINE + "#hidden", "{type} != 1");
    
    FORMAT.addField('F', VF_START_VALUE, Res.get().getString("chStartValue"));
    FORMAT.addField('F', VF_END_VALUE, Res.get().getString("chEndValue"));
    FORMAT.addBinding(VF_START_VALUE + "#hidden", "{type} != 2");
    FORMAT.addBinding(VF_END_VALUE + "#hidden", "{type} != 2");
    
    // Choices are added and the converter is registered before the label offset type field is
    // built from it further down.
    FC_LENGTH_ADJUSTMENT.add("noChange", Res.get().getString("chNoChange"), LengthAdjustmentType.NO_CHANGE);
    FC_LENGTH_ADJUSTMENT.add("expand", Res.get().getString("chExpand"), LengthAdjustmentType.EXPAND);
    FC_LENGTH_ADJUSTMENT.add("contract", Res.get().getString("chContract"), LengthAdjustmentType.CONTRACT);
    DataTableConversion.registerFormatConverter((FormatConverter) FC_LENGTH_ADJUSTMENT);
    
    // Nested table fields take their defaults from the default marker's properties, converted by
    // the same helpers that toTable uses.
    FORMAT.addField('T', VF_PAINT, Res.get().getString("chPaint"), FCPaint.createTable(def.getPaint()));
    FORMAT.addField('T', VF_STROKE, Res.get().getString("chStroke"), FCStroke.toTable(def.getStroke()));
    FORMAT.addField('T', VF_OUTLINE_PAINT, Res.get().getString("chOutlinePaint"), FCPaint.createTable(def.getOutlinePaint()));
    FORMAT.addField('T', VF_OUTLINE_STROKE, Res.get().getString("chOutlineStroke"), FCStroke.toTable(def.getOutlineStroke()));
    FORMAT.addField('F', VF_ALPHA, Res.get().getString("chAlpha"));
    FORMAT.addField('S', VF_LABEL, Res.get().getString("chLabel"), "", true);
    FORMAT.addField('T', VF_LABEL_FONT, Res.get().getString("chLabelFont"), FCFont.createTable(def.getLabelFont()));
    FORMAT.addField('T', VF_LABEL_PAINT, Res.get().getString("chLabelPaint"), FCPaint.createTable(def.getLabelPaint()));
    FORMAT.addField(ChartConverters.FC_RECTANGLE_ANCHOR.createFieldFormat(VF_LABEL_ANCHOR, Res.get().getString("chLabelAnchor"), ChartConverters.FC_RECTANGLE_ANCHOR.convertToTable(def.getLabelAnchor())));
    // Unlike the rectangle anchor field above, the text anchor field is created without a default
    // taken from the default marker.
    FORMAT.addField(ChartConverters.FC_TEXT_ANCHOR.createFieldFormat(VF_LABEL_TEXT_ANCHOR, Res.get().getString("chLabelTextAnchor")));
    FORMAT.addField('T', VF_LABEL_OFFSET, Res.get().getString("chLabelOffset"), FCRectangleInsets.toTable(def.getLabelOffset()));
    FORMAT.addField(FC_LENGTH_ADJUSTMENT.createFieldFormat(VF_LABEL_OFFSET_TYPE, Res.get().getString("chLabelOffsetType")));
    
    // Registration comes last, after FORMAT is complete, because the new instance is constructed
    // with FORMAT.
    DataTableConversion.registerFormatConverter(new FCMarker());
  }
  
  public FCMarker()
  {
    super(Marker.class, FORMAT);
  }
  
  /**
   * Binds this conversion to another class and table format; the static helpers still use the
   * field names defined here.
   */
  public FCMarker(Class clazz, TableFormat format)
  {
    super(clazz, format);
  }
  
  /**
   * Passes the requested format through, so the record is built against it rather than the default
   * FORMAT.
   */
  @Override
  public Object convertToTable(Marker value, TableFormat format)
  {
    return toTable(value, format);
  }

  /**
   * originalValue is ignored; every call builds a new marker from the table.
   */
  @Override
  public Marker convertToBean(Object value, Marker originalValue)
  {
    return toBean(value);
  }

  public static Object toTable(Marker value)
  {
    return toTable(value, FORMAT);
  }
  
  public static Object toTable(Marker value, TableFormat format)
  {
    // A null marker converts to null rather than to an empty table.
    if (value == null)
    {
      return null;
    }
    
    DataRecord rec = new DataRecord(format);
    
    // Each nested property goes through its own converter, in the form that toBean reads back with
    // the matching converter.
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
    
    // For a marker of any other subclass, no type or position field is written.
    if (value instanceof ValueMarker)
    {
      ValueMarker valueMarker = (ValueMarker) value;
      // Doubles are narrowed to float to fit the 'F' fields. A value of 0.1 therefore comes back
      // from toBean as the float 0.1 widened to double, about 0.10000000149.
      rec.setValue(VF_VALUE, (float) valueMarker.getValue());
      rec.setValue(VF_TYPE, VALUE_MARKER);
    }
    else if (value instanceof CategoryMarker)
    {
      CategoryMarker categoryMarker = (CategoryMarker) value;
      rec.setValue(VF_KEY, categoryMarker.getKey());
      rec.setValue(VF_DRAW_AS_LINE, categoryMarker.getDrawAsLine());
      rec.setValue(VF_TYPE, CATEGORY_MARKER);
    }
    else if (value instanceof IntervalMarker)
    {
      IntervalMarker intervalMarker = (IntervalMarker) value;
      rec.setValue(VF_START_VALUE, (float) intervalMarker.getStartValue());
      rec.setValue(VF_END_VALUE, (float) intervalMarker.getEndValue());
      rec.setValue(VF_TYPE, INTERVAL_MARKER);
    }
    
    // The record is returned wrapped as a table, which is the form toBean casts its input to.
    return rec.wrap();
  }
  
  public static Marker toBean(Object value)
  {
    // The input must be a DataTable; its record's type code chooses which marker subclass is
    // constructed.
    DataRecord rec = ((DataTable) value).rec();
    int shapeType = rec.getInt(VF_TYPE);
    
    Marker result = null;
    
    switch (shapeType)
    {
      case VALUE_MARKER:
        // Only the fields for the chosen type are read; the position fields of the other types are
        // ignored even if they are set.
        result = new ValueMarker(rec.getFloat(VF_VALUE));
        break;
        
      case CATEGORY_MARKER:
        CategoryMarker categoryMarker = new CategoryMarker(rec.getString(VF_KEY));
        // drawAsLine is applied after construction because the constructor used here takes only
        // the key.
        categoryMarker.setDrawAsLine(rec.getBoolean(VF_DRAW_AS_LINE));
        result = categoryMarker;
        break;
        
      case INTERVAL_MARKER:
        result = new IntervalMarker(rec.getFloat(VF_START_VALUE), rec.getFloat(VF_END_VALUE));
        break;
    }
    
    // Appearance is applied after the switch so the same steps serve all three subclasses; the
    // anchor and offset type converters get null as their original value.
    result.setPaint(FCPaint.createPaint(rec.getDataTable(VF_PAINT)));
    result.setStroke(FCStroke.toBean(rec.getDataTable(VF_STROKE)));
    result.setOutlinePaint(FCPaint.createPaint(rec.getDataTable(VF_OUTLINE_PAINT)));
    result.setOutlineStroke(FCStroke.toBean(rec.getDataTable(VF_OUTLINE_STROKE)));
    result.setAlpha(rec.getFloat(VF_ALPHA));
    result.setLabel(rec.getString(VF_LABEL));
    result.setLabelFont(FCFont.createFont(rec.getDataTable(VF_LABEL_FONT)));
    result.setLabelPaint(FCPaint.createPaint(rec.getDataTable(VF_LABEL_PAINT)));
    result.setLabelAnchor((RectangleAnchor) ChartConverters.FC_RECTANGLE_ANCHOR.convertToBean(rec.getValue(VF_LABEL_ANCHOR), null));
    result.setLabelTextAnchor((TextAnchor) ChartConverters.FC_TEXT_ANCHOR.convertToBean(rec.getValue(VF_LABEL_TEXT_ANCHOR), null));
    result.setLabelOffset(FCRectangleInsets.toBean(rec.getValue(VF_LABEL_OFFSET)));
    result.setLabelOffsetType((LengthAdjustmentType) FC_LENGTH_ADJUSTMENT.convertToBean(rec.getValue(VF_LABEL_OFFSET_TYPE), null));
    
    return result;
  }
}
