/*
 * Converts JFreeChart category annotations of three kinds (line, text and pointer) to and from a
 * data table with one record. The static block builds the shared FORMAT: a type selector, then one
 * group of fields per kind, each group hidden by a binding unless the type selects it. The block
 * then registers an instance with DataTableConversion. toTable checks the annotation's runtime
 * class and fills the matching fields, storing angles in degrees. toBean reads the type field and
 * calls createLine, createText or createPointer, which turn degrees back into radians; the
 * instance overrides just delegate to these static methods.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.widget.Res;

import java.awt.BasicStroke;
import java.awt.Color;

import org.jfree.chart.annotations.CategoryAnnotation;
import org.jfree.chart.annotations.CategoryLineAnnotation;
import org.jfree.chart.annotations.CategoryPointerAnnotation;
import org.jfree.chart.annotations.CategoryTextAnnotation;
import org.jfree.chart.annotations.TextAnnotation;
import org.jfree.chart.axis.CategoryAnchor;
import org.jfree.ui.TextAnchor;

public class FCCategoryAnnotation extends AbstractFormatConverter<CategoryAnnotation>
{
  /**
   * Field names used both as column names in FORMAT and as keys when reading and writing records.
   */
  public static final String VF_TYPE = "type";
  public static final String VF_CATEGORY = "category";
  public static final String VF_CATEGORY_ANCHOR = "categoryAnchor";
  public static final String VF_VALUE = "value";
  public static final String VF_TEXT = "text";
  public static final String VF_FONT = "font";
  public static final String VF_PAINT = "paint";
  public static final String VF_TEXT_ANCHOR = "textAnchor";
  public static final String VF_ROTATION_ANCHOR = "rotationAnchor";
  public static final String VF_ROTATION_ANGLE = "rotationAngle";
  
  public static final String VF_ANGLE = "angle";
  public static final String VF_TIP_RADIUS = "tipRadius";
  public static final String VF_BASE_RADIUS = "baseRadius";
  public static final String VF_ARROW_LENGTH = "arrowLength";
  public static final String VF_ARROW_WIDTH = "arrowWidth";
  public static final String VF_ARROW_STROKE = "arrowStroke";
  public static final String VF_ARROW_PAINT = "arrowPaint";
  public static final String VF_LABEL_OFFSET = "labelOffset";
  
  public static final String VF_CATEGORY1 = "category1";
  public static final String VF_VALUE1 = "value1";
  public static final String VF_CATEGORY2 = "category2";
  public static final String VF_VALUE2 = "value2";
  public static final String VF_STROKE = "stroke";
  
  /**
   * Shared by every record built here. Fields are added to it only in the static block below.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  /**
   * Type codes stored in the VF_TYPE field. They must match the selection values, the
   * hidden-binding expressions and the switch in toBean.
   */
  private static final int LINE = 0;
  private static final int TEXT = 1;
  private static final int POINTER = 2;
  
  static
  {
    // An integer field whose three selection values are the type codes, each given a localized
    // label.
    FieldFormat<Integer> type = FieldFormat.create("<type><I><A=1><D=" + Res.get().getString("chType") + ">");
    type.addSelectionValue(LINE, Res.get().getString("chLine"));
    type.addSelectionValue(TEXT, Res.get().getString("chText"));
    type.addSelectionValue(POINTER, Res.get().getString("chPointer"));
    FORMAT.addField(type);
    FORMAT.addField('S', VF_CATEGORY, Res.get().getString("chCategory"));
    FORMAT.addField(ChartConverters.FC_CATEGORY_ANCHOR.createFieldFormat(VF_CATEGORY_ANCHOR, Res.get().getString("chCategoryAnchor")));
    FORMAT.addField('T', VF_FONT, Res.get().getString("chFont"), FCFont.createTable(TextAnnotation.DEFAULT_FONT));
    FORMAT.addField('T', VF_PAINT, Res.get().getString("chPaint"), FCPaint.createTable(TextAnnotation.DEFAULT_PAINT));
    FORMAT.addField(ChartConverters.FC_TEXT_ANCHOR.createFieldFormat(VF_ROTATION_ANCHOR, Res.get().getString("chRotationAnchor")));
    FORMAT.addField('F', VF_ROTATION_ANGLE, Res.get().getString("chRotationAngle"));
    FORMAT.addField('S', VF_TEXT, Res.get().getString("chText"), Cres.get().getString("text"));
    FORMAT.addField(ChartConverters.FC_TEXT_ANCHOR.createFieldFormat(VF_TEXT_ANCHOR, Res.get().getString("chTextAnchor")));
    FORMAT.addField('F', VF_VALUE, Res.get().getString("chValue"));
    // Text and pointer annotations share these fields, so they are hidden only when the type is
    // LINE. VF_PAINT is left out because line annotations use it too, so it stays visible for
    // every type.
    String[] fNames = new String[]{VF_CATEGORY, VF_CATEGORY_ANCHOR, VF_VALUE, VF_TEXT, VF_FONT, VF_TEXT_ANCHOR, VF_ROTATION_ANCHOR, VF_ROTATION_ANGLE};
    for (String n : fNames)
      FORMAT.addBinding(n + "#" + "hidden", "{" + VF_TYPE + "} == " + LINE);
    
    // Pointer-only fields. Their defaults are: arrow length 5, arrow width 3, base radius 30,
    // label offset 3 and tip radius 10, with a black paint and a stroke of width 1.
    FORMAT.addField('F', VF_ANGLE, Res.get().getString("chAngle"));
    FORMAT.addField('F', VF_ARROW_LENGTH, Res.get().getString("chArrowLength"), new Float(5));
    FORMAT.addField('T', VF_ARROW_PAINT, Res.get().getString("chArrowPaint"), FCPaint.createTable(Color.black));
    FORMAT.addField('T', VF_ARROW_STROKE, Res.get().getString("chArrowStroke"), FCStroke.toTable(new BasicStroke(1)));
    FORMAT.addField('F', VF_ARROW_WIDTH, Res.get().getString("chArrowWidth"), new Float(3));
    FORMAT.addField('F', VF_BASE_RADIUS, Res.get().getString("chDefaultRadius"), new Float(30));
    FORMAT.addField('F', VF_LABEL_OFFSET, Res.get().getString("chLabelOffset"), new Float(3));
    FORMAT.addField('F', VF_TIP_RADIUS, Res.get().getString("chTipRadius"), new Float(10));
    // Hidden for any type other than POINTER, so they appear only for pointer annotations.
    fNames = new String[]{VF_ANGLE, VF_TIP_RADIUS, VF_BASE_RADIUS, VF_ARROW_LENGTH, VF_ARROW_WIDTH, VF_ARROW_STROKE, VF_ARROW_PAINT, VF_LABEL_OFFSET};
    for (String n : fNames)
      FORMAT.addBinding(n + "#" + "hidden", "{" + VF_TYPE + "} != " + POINTER);
    
    // Line-only fields, hidden for any type other than LINE. The stroke defaults to a width-1
    // BasicStroke.
    FORMAT.addField('S', VF_CATEGORY1, Res.get().getString("chCategory1"));
    FORMAT.addField('S', VF_CATEGORY2, Res.get().getString("chCategory2"));
    FORMAT.addField('T', VF_STROKE, Res.get().getString("chStroke"), FCStroke.toTable(new BasicStroke(1)));
    FORMAT.addField('F', VF_VALUE1, Res.get().getString("chValue1"));
    FORMAT.addField('F', VF_VALUE2, Res.get().getString("chValue2"));
    fNames = new String[]{VF_CATEGORY1, VF_VALUE1, VF_CATEGORY2, VF_VALUE2, VF_STROKE};
    for (String n : fNames)
      FORMAT.addBinding(n + "#" + "hidden", "{" + VF_TYPE + "} != " + LINE);
    
    // Registration happens once, when the class is initialized. It comes after every field and
    // binding is added because the constructor hands FORMAT to the superclass.
    DataTableConversion.registerFormatConverter(new FCCategoryAnnotation());
  }
  
  /**
   * Casts value to DataTable, so any other object fails with ClassCastException. A type code
   * outside the three known ones throws IllegalStateException.
   */
  public static CategoryAnnotation toBean(Object value)
  {
    DataRecord rec = ((DataTable) value).rec();
    int type = rec.getInt(VF_TYPE);
    CategoryAnnotation result;
    switch (type)
    {
      case LINE:
        result = createLine(rec);
        break;
      case TEXT:
        result = createText(rec);
        break;
      case POINTER:
        result = createPointer(rec);
        break;
      default:
        throw new IllegalStateException("Not supported type of XYAnnotation");
    }
    
    return result;
  }
  
  /**
   * A null annotation gives null. An annotation that is neither a text nor a line annotation gets
   * a record holding only FORMAT's defaults.
   */
  public static Object toTable(CategoryAnnotation value)
  {
    if (value == null)
      return null;
    DataRecord rec = new DataRecord(FORMAT);
    // CategoryPointerAnnotation extends CategoryTextAnnotation, so pointers take this branch. They
    // first get all text fields and type TEXT, and the nested check then adds the arrow fields and
    // changes the type to POINTER.
    if (value instanceof CategoryTextAnnotation)
    {
      CategoryTextAnnotation cta = (CategoryTextAnnotation) value;
      rec.setValue(VF_CATEGORY, cta.getCategory());
      rec.setValue(VF_CATEGORY_ANCHOR, ChartConverters.FC_CATEGORY_ANCHOR.convertToTable(cta.getCategoryAnchor()));
      // JFreeChart keeps values as double; they are narrowed to float because the fields are
      // declared 'F'.
      rec.setValue(VF_VALUE, (float) cta.getValue());
      rec.setValue(VF_TEXT, cta.getText());
      rec.setValue(VF_FONT, FCFont.createTable(cta.getFont()));
      rec.setValue(VF_PAINT, FCPaint.createTable(cta.getPaint()));
      rec.setValue(VF_TEXT_ANCHOR, ChartConverters.FC_TEXT_ANCHOR.convertToTable(cta.getTextAnchor()));
      rec.setValue(VF_ROTATION_ANCHOR, ChartConverters.FC_TEXT_ANCHOR.convertToTable(cta.getRotationAnchor()));
      // Stored in degrees for editing, so a rotation of Math.PI / 2 radians is written as 90.
      rec.setValue(VF_ROTATION_ANGLE, (float) Math.toDegrees(cta.getRotationAngle()));
      
      rec.setValue(VF_TYPE, TEXT);
      if (value instanceof CategoryPointerAnnotation)
      {
        CategoryPointerAnnotation cpa = (CategoryPointerAnnotation) value;
        // The pointer angle is also converted to degrees, so Math.PI becomes 180.
        rec.setValue(VF_ANGLE, (float) Math.toDegrees(cpa.getAngle()));
        rec.setValue(VF_TIP_RADIUS, (float) cpa.getTipRadius());
        rec.setValue(VF_BASE_RADIUS, (float) cpa.getBaseRadius());
        rec.setValue(VF_ARROW_LENGTH, (float) cpa.getArrowLength());
        rec.setValue(VF_ARROW_WIDTH, (float) cpa.getArrowWidth());
        rec.setValue(VF_ARROW_STROKE, FCStroke.toTable(cpa.getArrowStroke()));
        rec.setValue(VF_ARROW_PAINT, FCPaint.createTable(cpa.getArrowPaint()));
        rec.setValue(VF_LABEL_OFFSET, (float) cpa.getLabelOffset());
        
        rec.setValue(VF_TYPE, POINTER);
      }
    }
    else if (value instanceof CategoryLineAnnotation)
    {
      CategoryLineAnnotation cla = (CategoryLineAnnotation) value;
      rec.setValue(VF_CATEGORY1, cla.getCategory1());
      rec.setValue(VF_VALUE1, (float) cla.getValue1());
      rec.setValue(VF_CATEGORY2, cla.getCategory2());
      rec.setValue(VF_VALUE2, (float) cla.getValue2());
      // Line paint reuses the shared VF_PAINT field rather than a line-specific one.
      rec.setValue(VF_PAINT, FCPaint.createTable(cla.getPaint()));
      rec.setValue(VF_STROKE, FCStroke.toTable(cla.getStroke()));
      
      rec.setValue(VF_TYPE, LINE);
    }
    return rec.wrap();
  }
  
  /**
   * Builds the annotation from text, category and value, then fills the remaining text settings
   * through the shared helper.
   */
  private static CategoryAnnotation createText(DataRecord rec)
  {
    CategoryTextAnnotation result = new CategoryTextAnnotation(rec.getString(VF_TEXT),rec.getString(VF_CATEGORY),rec.getFloat(VF_VALUE));
    fillTextAnnotation(rec, result);
    return result;
  }
  
  /**
   * Used by both createText and createPointer, so a change here affects both kinds. Anchors are
   * converted with a null original value, and the stored rotation in degrees goes back to radians,
   * so 45 becomes Math.PI / 4.
   */
  private static void fillTextAnnotation(DataRecord rec, CategoryTextAnnotation result)
  {
    result.setCategoryAnchor((CategoryAnchor) ChartConverters.FC_CATEGORY_ANCHOR.convertToBean(rec.getValue(VF_CATEGORY_ANCHOR), null));
    result.setFont(FCFont.createFont(rec.getDataTable(VF_FONT)));
    result.setPaint(FCPaint.createPaint(rec.getDataTable(VF_PAINT)));
    result.setTextAnchor((TextAnchor) ChartConverters.FC_TEXT_ANCHOR.convertToBean(rec.getValue(VF_TEXT_ANCHOR), null));
    result.setRotationAnchor((TextAnchor) ChartConverters.FC_TEXT_ANCHOR.convertToBean(rec.getValue(VF_ROTATION_ANCHOR), null));
    result.setRotationAngle(Math.toRadians(rec.getFloat(VF_ROTATION_ANGLE)));
  }

  /**
   * The angle has to be passed to the constructor, so it is converted here: a stored 180 gives
   * Math.PI. Text settings are applied before the pointer-specific arrow geometry, stroke and
   * paint.
   */
  private static CategoryAnnotation createPointer(DataRecord rec)
  {
    CategoryPointerAnnotation result = new CategoryPointerAnnotation(rec.getString(VF_TEXT),rec.getString(VF_CATEGORY),rec.getFloat(VF_VALUE),Math.toRadians(rec.getFloat(VF_ANGLE)));
    fillTextAnnotation(rec, result);
    result.setTipRadius(rec.getFloat(VF_TIP_RADIUS));
    result.setBaseRadius(rec.getFloat(VF_BASE_RADIUS));
    result.setArrowLength(rec.getFloat(VF_ARROW_LENGTH));
    result.setArrowWidth(rec.getFloat(VF_ARROW_WIDTH));
    result.setArrowStroke(FCStroke.toBean(rec.getDataTable(VF_ARROW_STROKE)));
    result.setArrowPaint(FCPaint.createPaint(rec.getDataTable(VF_ARROW_PAINT)));
    result.setLabelOffset(rec.getFloat(VF_LABEL_OFFSET));
    return result;
  }

  /**
   * Uses only the line fields plus the shared VF_PAINT, so text and pointer fields in the record
   * have no effect on a line.
   */
  private static CategoryAnnotation createLine(DataRecord rec)
  {
    return new CategoryLineAnnotation(rec.getString(VF_CATEGORY1),rec.getFloat(VF_VALUE1),rec.getString(VF_CATEGORY2),rec.getFloat(VF_VALUE2),FCPaint.createPaint(rec.getDataTable(VF_PAINT)),FCStroke.toBean(rec.getDataTable(VF_STROKE)));
  }

  /**
   * Binds this converter to the CategoryAnnotation type and the shared FORMAT.
   */
  public FCCategoryAnnotation()
  {
    super(CategoryAnnotation.class, FORMAT);
  }
  
  /**
   * The format argument is ignored; the result always uses FORMAT.
   */
  @Override
  public Object convertToTable(org.jfree.chart.annotations.CategoryAnnotation value, TableFormat format)
  {
    return toTable(value);
  }
  
  /**
   * originalValue is ignored, so each call builds a new annotation from the table.
   */
  @Override
  public org.jfree.chart.annotations.CategoryAnnotation convertToBean(Object value, org.jfree.chart.annotations.CategoryAnnotation originalValue)
  {
    return toBean(value);
  }
  
  
}
