/*
 * Converts Stroke values to and from a one-record table of BasicStroke properties, with the dash
 * pattern stored as a nested table holding one float per row. The static block first builds the
 * dash row format, which the dashArray field's default depends on, then FORMAT, then
 * FORMAT_NULLABLE. toTable expects a BasicStroke; toBean always builds a BasicStroke.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.widget.Res;

import java.awt.BasicStroke;
import java.awt.Stroke;

public class FCStroke extends AbstractFormatConverter<Stroke> {

  public static final TableFormat FORMAT = new TableFormat(1, 1);
  public static final TableFormat FORMAT_NULLABLE;

  public static final String VF_STROKE_LINE_WIDTH = "lineWidth";
  public static final String VF_STROKE_END_CAP = "endCap";
  public static final String VF_STROKE_LINE_JOIN = "lineJoin";
  public static final String VF_STROKE_MITER_LIMIT = "miterLimit";
  public static final String VF_STROKE_DASH_ARRAY = "dashArray";
  public static final String VF_STROKE_DASH_PHASE = "dashPhase";
  public static final String VF_STROKE_DASH_ARRAY_DASH = "dash";
  /**
   * Row format of the nested dash table: one float column named dash.
   */
  public static final TableFormat VFT_STROKE_DASH_ARRAY = new TableFormat();

  static {
    // Built before FORMAT because the dashArray field's default table uses this format.
    VFT_STROKE_DASH_ARRAY.addField(FieldFormat.create("<" + VF_STROKE_DASH_ARRAY_DASH + ">" + "<F><A=0.0><D=" +Res.get().getString("chDashValue") + ">"));
    FORMAT.setNamingExpression(new Expression("{" + VF_STROKE_LINE_WIDTH + "}"));

    FORMAT.addField(FieldFormat.create("<" + VF_STROKE_LINE_WIDTH + ">" + "<F><A=1.0><D=" + Res.get().getString("chLineWidth") + ">"));
    // Defaults of width 1.0, cap 2, join 0 and miter limit 10.0 match new BasicStroke(), since
    // CAP_SQUARE is 2 and JOIN_MITER is 0.
    FieldFormat endCap = FieldFormat.create("<" + VF_STROKE_END_CAP + ">" + "<I><A=2><D=" + Res.get().getString("chEndCap") + ">");
    endCap.addSelectionValue(BasicStroke.CAP_BUTT, Res.get().getString("chNone"));
    endCap.addSelectionValue(BasicStroke.CAP_ROUND, Res.get().getString("chRound"));
    endCap.addSelectionValue(BasicStroke.CAP_SQUARE, Res.get().getString("chSquare"));
    FORMAT.addField(endCap);
    FieldFormat lineJoin = FieldFormat.create("<" + VF_STROKE_LINE_JOIN + ">" + "<I><A=0><D=" + Res.get().getString("chLineJoin") + ">");
    lineJoin.addSelectionValue(BasicStroke.JOIN_BEVEL, Res.get().getString("ljBevel"));
    lineJoin.addSelectionValue(BasicStroke.JOIN_MITER, Res.get().getString("ljMiter"));
    lineJoin.addSelectionValue(BasicStroke.JOIN_ROUND, Res.get().getString("ljRound"));
    FORMAT.addField(lineJoin);
    FORMAT.addField(FieldFormat.create("<" + VF_STROKE_MITER_LIMIT + ">" + "<F><A=10.0><D=" + Res.get().getString("chMiterLimit") + ">"));
    // Miter limit only matters for mitered joins, so it is hidden for bevel and round joins.
    FORMAT.addBinding(VF_STROKE_MITER_LIMIT + "#hidden", "{" + VF_STROKE_LINE_JOIN + "} != " + BasicStroke.JOIN_MITER);
    FieldFormat dashArray = FieldFormat.create("<" + VF_STROKE_DASH_ARRAY + ">" + "<T><F=N><D=" + Res.get().getString("chDashArray") + ">");
    // Defaults to a table in the dash row format; toBean treats a table with no rows as no dash,
    // which draws a solid line.
    dashArray.setDefault(new DataTable(VFT_STROKE_DASH_ARRAY, true));
    FORMAT.addField(dashArray);
    FORMAT.addField(FieldFormat.create("<" + VF_STROKE_DASH_PHASE + ">" + "<F><A=0.0><D=" + Res.get().getString("chDashPhase") + ">"));

    // Derived after all fields are added, so the nullable copy includes them.
    FORMAT_NULLABLE = deriveNullable(FORMAT);
  }

  public static Stroke toBean(DataTable tbl) {
    if (tbl == null) {
      return null;
    }
    DataRecord src = tbl.rec();
    // A nullable record flagged isNull stands for a null stroke.
    if (src.hasField("isNull") && src.getBoolean("isNull")) {
      return null;
    }

    DataRecord rec = tbl.rec();
    
    DataTable dashTable = rec.getDataTable(VF_STROKE_DASH_ARRAY);
    float[] dash = null;
    
    // A null or empty dash table leaves dash null, because BasicStroke rejects a zero-length dash
    // array with IllegalArgumentException.
    if(dashTable!=null&&dashTable.getRecordCount()>0){
      dash = new float[dashTable.getRecordCount()];
      
      for (int i=0;i<dashTable.getRecordCount();i++)
        dash[i] = dashTable.getRecord(i).getFloat(VF_STROKE_DASH_ARRAY_DASH);
    }
    
    // BasicStroke checks these values and throws IllegalArgumentException for cases such as a
    // negative width, or a miter limit below 1 with a mitered join.
    return new BasicStroke(rec.getFloat(VF_STROKE_LINE_WIDTH),
        rec.getInt(VF_STROKE_END_CAP),
        rec.getInt(VF_STROKE_LINE_JOIN),
        rec.getFloat(VF_STROKE_MITER_LIMIT),
        dash,
        rec.getFloat(VF_STROKE_DASH_PHASE));
  }

  public static Object toTable(Stroke value) {
    // Uses plain FORMAT, so a null stroke gives a null result rather than an isNull record.
    return toTable(value, FORMAT);
  }

  public static Object toTable(Stroke value, TableFormat format) {
    DataRecord rec = new DataRecord(format != null ? format : FORMAT);
    if (value == null) {
      // Formats without isNull map a null stroke to null; nullable formats yield a record flagged
      // isNull.
      if (!rec.hasField("isNull")) {
        return null;
      }
      rec.setValue("isNull", true);
    } else {
      // Any Stroke other than BasicStroke fails this cast with ClassCastException.
      final BasicStroke stroke = (BasicStroke) value;

      rec.setValue(VF_STROKE_LINE_WIDTH, stroke.getLineWidth());
      rec.setValue(VF_STROKE_END_CAP, stroke.getEndCap());

      rec.setValue(VF_STROKE_LINE_JOIN, stroke.getLineJoin());
      rec.setValue(VF_STROKE_MITER_LIMIT, stroke.getMiterLimit());

      DataTable dashArray = null;

      // A solid stroke stores a null dash table. A dash of {4, 2} becomes two rows, 4.0 and 2.0,
      // in the same order.
      if (stroke.getDashArray() != null) {
        dashArray = new DataTable(VFT_STROKE_DASH_ARRAY);

        for (int i = 0; i < stroke.getDashArray().length; i++) {
          dashArray.addRecord().addValue(stroke.getDashArray()[i]);
        }

      }
      rec.setValue(VF_STROKE_DASH_ARRAY, dashArray);

      rec.setValue(VF_STROKE_DASH_PHASE, stroke.getDashPhase());
    }

    return rec.wrap();
  }

  public FCStroke() {
    super(Stroke.class, FORMAT);
  }

  /**
   * The value must be a DataTable; a null value gives a null stroke.
   */
  @Override
  public Stroke convertToBean(Object value, Stroke originalValue) {
    return toBean((DataTable) value);
  }

  /**
   * Passes the caller's format through, so FORMAT_NULLABLE can carry null strokes.
   */
  @Override
  public Object convertToTable(Stroke value, TableFormat format) {
    return toTable(value, format);
  }
}
