/*
 * Converts java.awt.Insets values to and from a one-record table with integer top, left, bottom
 * and right fields. The static block builds the plain layout, whose naming expression lists the
 * four values. It also builds a nullable variant that shows a localized null text when isNull is
 * set and the plain listing otherwise. toTable chooses the value array by comparing the given
 * layout with the plain one, and toBean returns null for a record flagged isNull.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;

import java.awt.Insets;

public class FCInsets extends AbstractFormatConverter<Insets> 
{

  public static final String VF_RECTANGLE_INSETS_TOP = "top";
  public static final String VF_RECTANGLE_INSETS_LEFT  = "left"; 
  public static final String VF_RECTANGLE_INSETS_BOTTOM = "bottom";
  public static final String VF_RECTANGLE_INSETS_RIGHT = "right";
  
  
  public static final TableFormat FORMAT_NULLABLE;
  
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  
  
  static
  {        
    FORMAT.addField(FieldFormat.create("<" + VF_RECTANGLE_INSETS_TOP + "><I><D=" + Cres.get().getString("wTop") + ">"));
    FORMAT.addField(FieldFormat.create("<" + VF_RECTANGLE_INSETS_LEFT + "><I><D=" + Cres.get().getString("wLeft") + ">"));
    FORMAT.addField(FieldFormat.create("<" + VF_RECTANGLE_INSETS_BOTTOM + "><I><D=" + Cres.get().getString("wBottom") + ">"));
    FORMAT.addField(FieldFormat.create("<" + VF_RECTANGLE_INSETS_RIGHT + "><I><D=" + Cres.get().getString("wRight") + ">"));
        
    // Renders the four sides separated by commas; for example, insets of 5, 10, 5, 10 display as
    // "5, 10, 5, 10".
    FORMAT.setNamingExpression("{" + VF_RECTANGLE_INSETS_TOP + "} + ', ' + {" + VF_RECTANGLE_INSETS_LEFT + "} + ', ' + {" 
        + VF_RECTANGLE_INSETS_BOTTOM + "} + ', ' + {" + VF_RECTANGLE_INSETS_RIGHT + "}");
    
    FORMAT_NULLABLE = deriveNullable(FORMAT);
    // Reuses the plain expression as the else branch of a conditional on isNull.
    FORMAT_NULLABLE.setNamingExpression("{isNull} ? '" + Cres.get().getString("wNullValue") + "' : " + FORMAT.getNamingExpression());
    
  }
  public FCInsets()
  {
    super(Insets.class, FORMAT);
  }
  
  @Override
  public Insets convertToBean(Object value, Insets originalValue)
  {
    return toBean(value);
  }
  
  public static Insets toBean(Object value)
  {
    DataRecord rec = ((DataTable) value).rec();
    // hasField guards the lookup, so records in the plain layout, which has no isNull field, are
    // read directly.
    if (rec.hasField("isNull") && rec.getBoolean("isNull")) return null;
    
    rec = ((DataTable) value).rec();
    
    // Insets takes top, left, bottom and right, in the same order as the fields.
    return new Insets(rec.getInt(VF_RECTANGLE_INSETS_TOP), 
        rec.getInt(VF_RECTANGLE_INSETS_LEFT),
        rec.getInt(VF_RECTANGLE_INSETS_BOTTOM),
        rec.getInt(VF_RECTANGLE_INSETS_RIGHT));
  }

  @Override
  public Object convertToTable(Insets value, TableFormat format)
  {
    return toTable(value, format);
  }
  
  public static Object toTable(Insets value, TableFormat format)
  {  
    // A null value becomes a record flagged isNull with zero sides; this five-value array, like
    // the last one below, puts the flag before the four sides.
    if (value == null) 
    {
      return new DataRecord(format, new Object[] {Boolean.TRUE, 0, 0, 0, 0}).wrap();
    }
    
    // The plain layout has no isNull slot, so only the sides are written. For example, Insets(1,
    // 2, 3, 4) becomes {1, 2, 3, 4} here, while any other layout gets {false, 1, 2, 3, 4}.
    if (FORMAT.equals(format))
    {
      return new DataRecord(format, new Object[] {value.top, value.left, value.bottom, value.right}).wrap();
    }
    
    return new DataRecord(format, new Object[] {false, value.top, value.left, value.bottom, value.right}).wrap();
  }

}
