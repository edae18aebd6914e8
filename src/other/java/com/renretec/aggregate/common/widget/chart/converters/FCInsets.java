/*
 * Converts java.awt.Insets to and from a one-row table with integer top, left, bottom and right
 * fields. Naming expressions give the row a readable label, and the nullable layout shows a
 * localized null text instead when isNull is set.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;

import java.awt.Insets;

public class FCInsets extends AbstractFormatConverter<Insets> {

  public static final TableFormat FORMAT = new TableFormat(1, 1);
  static {
    FORMAT.addField(FieldFormat.create("<top><I><D=" + Cres.get().getString("wTop") + ">"));
    FORMAT.addField(FieldFormat.create("<left><I><D=" + Cres.get().getString("wLeft") + ">"));
    FORMAT.addField(FieldFormat.create("<bottom><I><D=" + Cres.get().getString("wBottom") + ">"));
    FORMAT.addField(FieldFormat.create("<right><I><D=" + Cres.get().getString("wRight") + ">"));
    // Joins the four values in field order, so top 5, left 10, bottom 5, right 10 shows as 5, 10,
    // 5, 10.
    FORMAT.setNamingExpression("{top} + ', ' + {left} + ', ' + {bottom} + ', ' + {right}");
  }
  /**
   * Declared after the first static block, so it is derived from FORMAT once all four fields are
   * present; the textual order of static initializers matters here.
   */
  public static final TableFormat FORMAT_NULLABLE = deriveNullable(FORMAT);
  
  public static final String VF_RECTANGLE_INSETS_TOP = "top";
  public static final String VF_RECTANGLE_INSETS_LEFT = "left";
  public static final String VF_RECTANGLE_INSETS_BOTTOM = "bottom";
  public static final String VF_RECTANGLE_INSETS_RIGHT = "right";
  
  static {
    FORMAT_NULLABLE.setNamingExpression("{isNull} ? '" + Cres.get().getString("wNullValue") + "' : " + FORMAT.getNamingExpression());
  }
  

  public static Insets toBean(Object v) {
    DataRecord rec = ((DataTable) v).rec();

    if (rec.hasField("isNull") && rec.getBoolean("isNull")) {
      return null;
    } else {
      rec = ((DataTable) v).rec();
      // java.awt.Insets takes top, left, bottom, right, which matches the field order.
      return new Insets(rec.getInt(VF_RECTANGLE_INSETS_TOP), rec.getInt(VF_RECTANGLE_INSETS_LEFT), rec.getInt(VF_RECTANGLE_INSETS_BOTTOM), rec.getInt(VF_RECTANGLE_INSETS_RIGHT));
    }
  }

  public static Object toTable(Insets v, TableFormat format) {
    if (v == null) {
      // Values are positional: isNull first, then top, left, bottom, right, so the given format
      // must list its fields in that order. Null insets give isNull true with all sides set to 0.
      return new DataRecord(format, new Object[]{true, 0, 0, 0, 0}).wrap();
    } else {
      return new DataRecord(format, new Object[]{false, v.top, v.left, v.bottom, v.right}).wrap();
    }
  }

  public FCInsets() {
    super(Insets.class, FORMAT);
  }

  @Override
  public Insets convertToBean(Object v, Insets format) {
    return toBean(v);
  }

  @Override
  public Object convertToTable(Insets v, TableFormat format) {
    return toTable(v, format);
  }
}
