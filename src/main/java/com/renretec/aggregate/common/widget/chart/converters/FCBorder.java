/*
 * Turns Swing borders into tables and back, writing one record per border in a chain. toTable
 * flattens compound and titled borders into an ordered list, and fillRecord writes each border's
 * type and settings into a record. toBean walks the records back through build, which wraps each
 * record around the border built from the records after it. A table whose first record has the
 * isNull flag stands for no border. The static block must assign FORMAT_NULLABLE before it creates
 * the registered instance, because the constructor uses it.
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
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.border.TitledBorder;

/**
 * Converts a Swing border to and from a table with one record per border, from the outermost to
 * the innermost: a compound border gives the records of its outside border followed by those of
 * its inside one, a titled border its own record followed by those of the border it titles.
 */
public class FCBorder extends AbstractFormatConverter<Border>
{
  public static final String TYPE_LINE = "line";
  public static final String TYPE_ETCHED = "etched";
  public static final String TYPE_BEVEL = "bevel";
  public static final String TYPE_EMPTY = "empty";
  public static final String TYPE_MATTE = "matte";
  public static final String TYPE_TITLED = "titled";
  
  public static final String VF_TYPE = "type";
  public static final String VF_COLOR = "color";
  public static final String VF_THICKNESS = "thickness";
  public static final String VF_ROUNDED = "rounded";
  public static final String VF_RAISED = "raised";
  public static final String VF_HIGHLIGHT = "highlight";
  public static final String VF_SHADOW = "shadow";
  public static final String VF_TITLE = "title";
  public static final String VF_TOP = "top";
  public static final String VF_LEFT = "left";
  public static final String VF_BOTTOM = "bottom";
  public static final String VF_RIGHT = "right";
  
  /**
   * Unlike the one-record bean formats, the record bound is Integer.MAX_VALUE, so a whole border
   * chain fits in one table.
   */
  public static final TableFormat FORMAT = new TableFormat(1, Integer.MAX_VALUE);
  public static final TableFormat FORMAT_NULLABLE;
  
  static
  {
    // The type field holds one of the TYPE_ keys, each with a localized label. createBorder
    // rebuilds any unrecognized value as a line border.
    FieldFormat<String> type = FieldFormat.create("<" + VF_TYPE + "><S><A=" + TYPE_LINE + "><D=" + Res.get().getString("wBorderType") + ">");
    type.addSelectionValue(TYPE_LINE, Res.get().getString("wBorderLine"));
    type.addSelectionValue(TYPE_ETCHED, Res.get().getString("wBorderEtched"));
    type.addSelectionValue(TYPE_BEVEL, Res.get().getString("wBorderBevel"));
    type.addSelectionValue(TYPE_EMPTY, Res.get().getString("wBorderEmpty"));
    type.addSelectionValue(TYPE_MATTE, Res.get().getString("wBorderMatte"));
    type.addSelectionValue(TYPE_TITLED, Res.get().getString("wBorderTitled"));
    FORMAT.addField(type);
    FORMAT.addField(FieldFormat.create("<" + VF_COLOR + "><C><F=N><D=" + Res.get().getString("wColor") + ">"));
    FORMAT.addField(FieldFormat.create("<" + VF_THICKNESS + "><I><A=1><D=" + Res.get().getString("wThickness") + "><V=<L=0 100>>"));
    FORMAT.addField(FieldFormat.create("<" + VF_ROUNDED + "><B><A=0><D=" + Res.get().getString("wRounded") + ">"));
    FORMAT.addField(FieldFormat.create("<" + VF_RAISED + "><B><A=0><D=" + Res.get().getString("wRaised") + ">"));
    FORMAT.addField(FieldFormat.create("<" + VF_HIGHLIGHT + "><C><F=N><D=" + Res.get().getString("wHighlight") + ">"));
    FORMAT.addField(FieldFormat.create("<" + VF_SHADOW + "><C><F=N><D=" + Res.get().getString("wShadow") + ">"));
    FORMAT.addField(FieldFormat.create("<" + VF_TITLE + "><S><F=N><D=" + Res.get().getString("wTitle") + ">"));
    FORMAT.addField(FieldFormat.create("<" + VF_TOP + "><I><A=0><D=" + Res.get().getString("wTop") + ">"));
    FORMAT.addField(FieldFormat.create("<" + VF_LEFT + "><I><A=0><D=" + Res.get().getString("wLeft") + ">"));
    FORMAT.addField(FieldFormat.create("<" + VF_BOTTOM + "><I><A=0><D=" + Res.get().getString("wBottom") + ">"));
    FORMAT.addField(FieldFormat.create("<" + VF_RIGHT + "><I><A=0><D=" + Res.get().getString("wRight") + ">"));
    
    // The copy is derived after all fields are added, so it includes every one of them.
    FORMAT_NULLABLE = deriveNullable(FORMAT);
    
    // Registration comes after FORMAT_NULLABLE is set because the constructor passes that format
    // to the superclass and would otherwise pass null.
    DataTableConversion.registerFormatConverter(new FCBorder());
  }
  
  public FCBorder()
  {
    super(Border.class, FORMAT_NULLABLE);
  }
  
  /**
   * The table of a component without border.
   */
  public static DataTable createDefaultTable()
  {
    return toTable(null, FORMAT_NULLABLE);
  }
  
  public static DataTable toTable(Border border, TableFormat format)
  {
    DataTable table = new DataTable(format);
    // With a nullable format the isNull flag is written on every record: true for no border and
    // false otherwise.
    boolean nullable = format.hasField(FIELD_IS_NULL);
    
    if (border == null)
    {
      // No border still produces one record, so the table is never empty. With a format that lacks
      // isNull, that record holds only defaults.
      DataRecord rec = table.addRecord();
      if (nullable)
      {
        rec.setValue(FIELD_IS_NULL, true);
      }
      return table;
    }
    
    // Example: a compound whose outside is a titled border around a line border and whose inside
    // is an empty border flattens to titled, line, empty, giving three records in that order.
    List<Border> chain = new ArrayList<Border>();
    flatten(border, chain);
    
    for (Border b : chain)
    {
      DataRecord rec = table.addRecord();
      if (nullable)
      {
        rec.setValue(FIELD_IS_NULL, false);
      }
      fillRecord(rec, b);
    }
    return table;
  }
  
  private static void flatten(Border border, List<Border> chain)
  {
    // Compound borders add no record of their own, and null outside or inside parts are skipped.
    if (border instanceof CompoundBorder)
    {
      CompoundBorder cb = (CompoundBorder) border;
      if (cb.getOutsideBorder() != null)
      {
        flatten(cb.getOutsideBorder(), chain);
      }
      if (cb.getInsideBorder() != null)
      {
        flatten(cb.getInsideBorder(), chain);
      }
    }
    else
    {
      chain.add(border);
      // A titled border is recorded before the border it titles, which build relies on to put the
      // title outermost.
      if (border instanceof TitledBorder && ((TitledBorder) border).getBorder() != null)
      {
        flatten(((TitledBorder) border).getBorder(), chain);
      }
    }
  }
  
  private static void fillRecord(DataRecord rec, Border b)
  {
    // Matte must be tested before empty because MatteBorder extends EmptyBorder. In the other
    // order a matte border would be stored as empty and lose its color.
    if (b instanceof MatteBorder)
    {
      MatteBorder mb = (MatteBorder) b;
      rec.setValue(VF_TYPE, TYPE_MATTE);
      rec.setValue(VF_COLOR, mb.getMatteColor());
      setInsets(rec, mb.getBorderInsets());
    }
    else if (b instanceof EmptyBorder)
    {
      rec.setValue(VF_TYPE, TYPE_EMPTY);
      setInsets(rec, ((EmptyBorder) b).getBorderInsets());
    }
    else if (b instanceof LineBorder)
    {
      LineBorder lb = (LineBorder) b;
      rec.setValue(VF_TYPE, TYPE_LINE);
      rec.setValue(VF_COLOR, lb.getLineColor());
      rec.setValue(VF_THICKNESS, lb.getThickness());
      rec.setValue(VF_ROUNDED, lb.getRoundedCorners());
    }
    else if (b instanceof EtchedBorder)
    {
      EtchedBorder eb = (EtchedBorder) b;
      rec.setValue(VF_TYPE, TYPE_ETCHED);
      // Only the raised flag is stored, so any etch type other than RAISED reads back as lowered.
      rec.setValue(VF_RAISED, eb.getEtchType() == EtchedBorder.RAISED);
      rec.setValue(VF_HIGHLIGHT, eb.getHighlightColor());
      rec.setValue(VF_SHADOW, eb.getShadowColor());
    }
    else if (b instanceof BevelBorder)
    {
      BevelBorder bb = (BevelBorder) b;
      rec.setValue(VF_TYPE, TYPE_BEVEL);
      rec.setValue(VF_RAISED, bb.getBevelType() == BevelBorder.RAISED);
      // Only the outer highlight and shadow colors are kept; the inner colors are not stored.
      rec.setValue(VF_HIGHLIGHT, bb.getHighlightOuterColor());
      rec.setValue(VF_SHADOW, bb.getShadowOuterColor());
    }
    else if (b instanceof TitledBorder)
    {
      TitledBorder tb = (TitledBorder) b;
      rec.setValue(VF_TYPE, TYPE_TITLED);
      // The title color may be null, in which case build leaves the title color unset.
      rec.setValue(VF_TITLE, tb.getTitle());
      rec.setValue(VF_COLOR, tb.getTitleColor());
    }
    else
    {
      // Another border is kept as an empty border of the same insets
      rec.setValue(VF_TYPE, TYPE_EMPTY);
      // The insets are requested with a null component.
      setInsets(rec, b.getBorderInsets(null));
    }
  }
  
  private static void setInsets(DataRecord rec, Insets insets)
  {
    // Null insets leave the four side fields at their defaults.
    if (insets != null)
    {
      rec.setValue(VF_TOP, insets.top);
      rec.setValue(VF_LEFT, insets.left);
      rec.setValue(VF_BOTTOM, insets.bottom);
      rec.setValue(VF_RIGHT, insets.right);
    }
  }
  
  /**
   * The border of a table of FORMAT or FORMAT_NULLABLE.
   */
  public static Border toBean(DataTable table)
  {
    if (table == null || table.getRecordCount() == 0)
    {
      return null;
    }
    // Only the first record's flag is checked, and a table of FORMAT, which has no isNull field,
    // skips this test.
    if (table.getFormat().hasField(FIELD_IS_NULL) && table.rec().getBoolean(FIELD_IS_NULL))
    {
      return null;
    }
    return build(table, 0);
  }
  
  private static Border build(DataTable table, int index)
  {
    if (index >= table.getRecordCount())
    {
      return null;
    }
    DataRecord rec = table.getRecord(index);
    String type = rec.getString(VF_TYPE);
    // Records are built from the last one back: the rest is built first, then wrapped by this
    // record's border. For titled, line, empty this gives a titled border around a compound with
    // line outside and empty inside. The recursion depth equals the record count.
    Border rest = build(table, index + 1);
    
    if (TYPE_TITLED.equals(type))
    {
      // A titled record takes all later records as its inner border, which is null when it is the
      // last record.
      TitledBorder tb = BorderFactory.createTitledBorder(rest, rec.getString(VF_TITLE));
      Color color = (Color) rec.getValue(VF_COLOR);
      if (color != null)
      {
        tb.setTitleColor(color);
      }
      return tb;
    }
    
    Border own = createBorder(rec, type);
    // Any other type becomes the outside of a compound with the rest inside, or stands alone when
    // it is the last record.
    return rest != null ? BorderFactory.createCompoundBorder(own, rest) : own;
  }
  
  private static Border createBorder(DataRecord rec, String type)
  {
    Color color = (Color) rec.getValue(VF_COLOR);
    Color highlight = (Color) rec.getValue(VF_HIGHLIGHT);
    Color shadow = (Color) rec.getValue(VF_SHADOW);
    // All optional values are read up front for every type, although each type uses only some of
    // them.
    boolean raised = rec.getBoolean(VF_RAISED);
    
    if (TYPE_ETCHED.equals(type))
    {
      // Custom colors are used if either one is set, with the other passed as null. When neither
      // is set, the factory's default colors apply.
      return highlight != null || shadow != null ? BorderFactory.createEtchedBorder(raised ? EtchedBorder.RAISED : EtchedBorder.LOWERED, highlight, shadow)
          : BorderFactory.createEtchedBorder(raised ? EtchedBorder.RAISED : EtchedBorder.LOWERED);
    }
    if (TYPE_BEVEL.equals(type))
    {
      return highlight != null || shadow != null ? BorderFactory.createBevelBorder(raised ? BevelBorder.RAISED : BevelBorder.LOWERED, highlight, shadow)
          : BorderFactory.createBevelBorder(raised ? BevelBorder.RAISED : BevelBorder.LOWERED);
    }
    if (TYPE_EMPTY.equals(type))
    {
      return BorderFactory.createEmptyBorder(rec.getInt(VF_TOP), rec.getInt(VF_LEFT), rec.getInt(VF_BOTTOM), rec.getInt(VF_RIGHT));
    }
    if (TYPE_MATTE.equals(type))
    {
      // A matte record without a color is drawn black.
      return BorderFactory.createMatteBorder(rec.getInt(VF_TOP), rec.getInt(VF_LEFT), rec.getInt(VF_BOTTOM), rec.getInt(VF_RIGHT), color != null ? color : Color.BLACK);
    }
    // Line records and unrecognized types both end up here. Thickness is raised to at least 1, so
    // a stored 0 gives 1, and a missing color gives black.
    return new LineBorder(color != null ? color : Color.BLACK, Math.max(rec.getInt(VF_THICKNESS), 1), rec.getBoolean(VF_ROUNDED));
  }
  
  @Override
  public Object convertToTable(Border value, TableFormat format)
  {
    // A null format defaults to the nullable one, so a null border with a null format gives the
    // single flagged record.
    return toTable(value, format != null ? format : FORMAT_NULLABLE);
  }
  
  @Override
  public Border convertToBean(Object value, Border originalValue)
  {
    // The original border is ignored, and a new border is built from the table on every call.
    return toBean((DataTable) value);
  }
}
