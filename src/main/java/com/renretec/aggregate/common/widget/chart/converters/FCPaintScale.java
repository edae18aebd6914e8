/*
 * Converts JFreeChart paint scales to and from a one-record table. The table holds a type selector
 * and float bounds, plus an alpha for grayscale scales, or a default paint and a value-to-paint
 * table for lookup scales. Paints inside the table are nested tables in FCPaint's layout, written
 * with FCPaint.createTable and read back with FCPaint.createPaint. The static block completes
 * FORMAT, hiding fields the selected type does not use, before it registers an instance with
 * DataTableConversion.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.util.ReflectUtils;
import com.renretec.aggregate.common.widget.Res;

import java.awt.Color;
import java.awt.Paint;
import java.util.List;

import org.jfree.chart.renderer.GrayPaintScale;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.PaintScale;

public class FCPaintScale extends AbstractFormatConverter<PaintScale>
{
  public static final int GRAY = 0;
  public static final int LOOKUP = 1;
  private static final String VF_TYPE = "type";
  public static final String V_LOWER_BOUND = "lowerBound";
  public static final String V_UPPER_BOUND = "upperBound";
  public static final String V_ALPHA = "alpha";
  public static final TableFormat FORMAT = new TableFormat(1, 1);

  /**
   * Layout of each lookup row: a float value and a nested paint table that defaults to white.
   */
  private static final TableFormat TF_LOOKUP = new TableFormat();

  public static final String V_VALUE = "value";
  public static final String V_PAINT = "paint";
  public static final String V_DEFAULT_PAINT = "defaultPaint";
  public static final String V_LOOKUP_TABLE = "lookupTable";

  static
  {
    TF_LOOKUP.addField('F', V_VALUE, Cres.get().getString("value"));
    TF_LOOKUP.addField('T', V_PAINT, Cres.get().getString("wPaint"), FCPaint.createTable(Color.white));

    FieldFormat<Integer> type = FieldFormat.create("<" + VF_TYPE + "><I><D=" + Res.get().getString("chType") + ">");
    type.addSelectionValue(GRAY, Res.get().getString("chGrayscale"));
    type.addSelectionValue(LOOKUP, Res.get().getString("chLookup"));

    FORMAT.addField(type);
    FORMAT.addField('F', V_LOWER_BOUND, Res.get().getString("chLowerBound"), new Float(0));
    FORMAT.addField('F', V_UPPER_BOUND, Res.get().getString("chUpperBound"), new Float(1));
    FORMAT.addField('I', V_ALPHA, Res.get().getString("chAlpha"), new Integer(255));
    // Alpha is used only by the grayscale scale, so it is hidden for every other type.
    FORMAT.addBinding(V_ALPHA + "#hidden", "{" + VF_TYPE + "} != " + GRAY);

    // Shared condition that hides both lookup-only fields unless the type is LOOKUP.
    String inNotLookupType = "{" + VF_TYPE + "} != " + LOOKUP;

    FORMAT.addField('T', V_DEFAULT_PAINT, Res.get().getString("chDefaultPaint"), FCPaint.createTable(Color.black));
    FORMAT.addBinding(V_DEFAULT_PAINT + "#hidden", inNotLookupType);

    FORMAT.addField('T', V_LOOKUP_TABLE, Res.get().getString("chLookupTable"), new DataTable(TF_LOOKUP));
    FORMAT.addBinding(V_LOOKUP_TABLE + "#hidden", inNotLookupType);

    DataTableConversion.registerFormatConverter(new FCPaintScale());
  }

  /**
   * Bounds are narrowed from double to float. Only grayscale and lookup scales get a type value;
   * any other PaintScale yields a record holding just the bounds.
   */
  public static Object toTable(PaintScale value)
  {
    DataRecord rec = new DataRecord(FORMAT);

    rec.setValue(V_LOWER_BOUND, new Float((float) value.getLowerBound()));
    rec.setValue(V_UPPER_BOUND, new Float((float) value.getUpperBound()));

    if (value instanceof GrayPaintScale)
    {
      GrayPaintScale gps = (GrayPaintScale) value;
      rec.setValue(V_ALPHA, gps.getAlpha());
      rec.setValue(VF_TYPE, GRAY);
    }
    else if (value instanceof LookupPaintScale)
    {
      LookupPaintScale lps = (LookupPaintScale) value;
      rec.setValue(V_DEFAULT_PAINT, FCPaint.createTable(lps.getDefaultPaint()));

      DataTable lookupTable = new DataTable(TF_LOOKUP);

      // The lookup entries are read by reflection through fields named lookupTable, value and
      // paint, so this code depends on those private field names inside JFreeChart.
      List lt = (List) ReflectUtils.getPrivateField(lps, "lookupTable");

      for (Object o : lt)
      {
        DataRecord paintItem = new DataRecord(TF_LOOKUP);
        paintItem.setValueSmart(V_VALUE, ReflectUtils.getPrivateField(o, "value"));
        // Each entry's paint is stored in FCPaint's default layout, the same layout the nested
        // paint fields use.
        paintItem.setValue(V_PAINT, FCPaint.createTable((Paint) ReflectUtils.getPrivateField(o, "paint")));

        lookupTable.addRecord(paintItem);
      }

      rec.setValue(V_LOOKUP_TABLE, lookupTable);

      rec.setValue(VF_TYPE, LOOKUP);
    }

    return rec.wrap();
  }

  /**
   * Rebuilds a scale from the table's first record: type GRAY gives a GrayPaintScale, LOOKUP gives
   * a LookupPaintScale with one entry per row added in row order, and any other type gives null.
   */
  public static PaintScale toBean(Object value)
  {
    DataRecord rec = ((DataTable) value).rec();

    int shapeType = rec.getInt(VF_TYPE);
    if (shapeType == GRAY)
    {
      return new GrayPaintScale(rec.getFloat(V_LOWER_BOUND), rec.getFloat(V_UPPER_BOUND), rec.getInt(V_ALPHA));
    }
    else if (shapeType == LOOKUP)
    {
      // The default paint is decoded through FCPaint, so a null or isNull paint table gives a null
      // default paint.
      LookupPaintScale paintScale = new LookupPaintScale(rec.getFloat(V_LOWER_BOUND), rec.getFloat(V_UPPER_BOUND), FCPaint.createPaint(rec.getDataTable(V_DEFAULT_PAINT)));

      DataTable lookupTable = rec.getDataTable(V_LOOKUP_TABLE);

      for (DataRecord paintItem : lookupTable)
      {
        // Each row adds one value-to-paint entry; the paint comes from the row's nested FCPaint
        // table.
        paintScale.add(paintItem.getFloat(V_VALUE), FCPaint.createPaint(paintItem.getDataTable(V_PAINT)));
      }

      return paintScale;
    }

    return null;
  }

  public FCPaintScale()
  {
    super(PaintScale.class, FORMAT);
  }

  /**
   * The format argument is ignored; the table is always built in FORMAT.
   */
  public Object convertToTable(PaintScale value, TableFormat format)
  {
    return toTable(value);
  }

  public PaintScale convertToBean(Object value, PaintScale originalValue)
  {
    return toBean(value);
  }
}
