/*
 * Describes a font as one record of its name, style and size, and turns such records back into
 * fonts. The static block fills FORMAT, derives FORMAT_NULLABLE from it and then registers an
 * instance, so the class must be loaded before the conversion registry can find a font converter.
 * createTable writes the record for either format and createFont reads it back, and the two
 * converter methods only delegate to them.
 */
package com.renretec.aggregate.common.widget.chart.converters;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.converter.AbstractFormatConverter;
import com.renretec.aggregate.common.expression.Expression;
import com.renretec.aggregate.common.widget.Res;

import java.awt.Font;

/**
 * Converts a Font to and from a one-record table of its name, style and size.
 */
public class FCFont extends AbstractFormatConverter<Font>
{
  public static final String VF_NAME = "name";
  public static final String VF_STYLE = "style";
  public static final String VF_SIZE = "size";
  
  /**
   * Created with bounds (1, 1); createFont reads only the first record of any table built from it.
   */
  public static final TableFormat FORMAT = new TableFormat(1, 1);
  public static final TableFormat FORMAT_NULLABLE;
  
  static
  {
    FieldFormat<String> name = FieldFormat.create("<" + VF_NAME + "><S><A=" + Font.DIALOG + "><D=" + Res.get().getString("chFontName") + ">");
    // Accepts family names beyond the five listed below, so a font with any installed family keeps
    // its name.
    name.setExtendableSelectionValues(true);
    for (String family : new String[] { Font.DIALOG, Font.DIALOG_INPUT, Font.MONOSPACED, Font.SANS_SERIF, Font.SERIF })
    {
      name.addSelectionValue(family, family);
    }
    FORMAT.addField(name);
    
    FieldFormat<Integer> style = FieldFormat.create("<" + VF_STYLE + "><I><A=" + Font.PLAIN + "><D=" + Res.get().getString("chFontStyle") + ">");
    style.addSelectionValue(Font.PLAIN, Res.get().getString("chFontPlain"));
    style.addSelectionValue(Font.BOLD, Res.get().getString("chFontBold"));
    style.addSelectionValue(Font.ITALIC, Res.get().getString("chFontItalic"));
    // BOLD | ITALIC is 1 | 2, that is 3, the only combined style.
    style.addSelectionValue(Font.BOLD | Font.ITALIC, Res.get().getString("chFontBoldItalic"));
    FORMAT.addField(style);
    
    FORMAT.addField(FieldFormat.create("<" + VF_SIZE + "><I><A=12><D=" + Res.get().getString("chFontSize") + "><V=<L=1 1000>>"));
    
    // Names a record by its name and size joined by a comma, so a 14-point Serif font reads as
    // Serif, 14.
    FORMAT.setNamingExpression(new Expression("{" + VF_NAME + "} + ', ' + {" + VF_SIZE + "}"));
    
    // Derived only after all three fields and the naming expression are in place, so the nullable
    // form carries them too.
    FORMAT_NULLABLE = deriveNullable(FORMAT);
    
    DataTableConversion.registerFormatConverter(new FCFont());
  }
  
  public FCFont()
  {
    super(Font.class, FORMAT);
  }
  
  /**
   * The table of a font, of FORMAT.
   */
  public static DataTable createTable(Font font)
  {
    return createTable(font, FORMAT);
  }
  
  /**
   * The table of a font, of FORMAT or of a nullable format; a null font gives null when the format
   * has no null flag.
   */
  public static DataTable createTable(Font font, TableFormat format)
  {
    DataRecord rec = new DataRecord(format);
    if (font == null)
    {
      // Only a format with the null flag can express a missing font; with plain FORMAT the result
      // is null rather than a table.
      if (rec.getFormat().hasField(FIELD_IS_NULL))
      {
        rec.setValue(FIELD_IS_NULL, true);
        return rec.wrap();
      }
      return null;
    }
    if (rec.getFormat().hasField(FIELD_IS_NULL))
    {
      rec.setValue(FIELD_IS_NULL, false);
    }
    rec.setValue(VF_NAME, font.getName());
    rec.setValue(VF_STYLE, font.getStyle());
    rec.setValue(VF_SIZE, font.getSize());
    return rec.wrap();
  }
  
  /**
   * The font of a table of FORMAT or of its nullable form.
   */
  public static Font createFont(DataTable table)
  {
    // A null or empty table has no record to read, so both give a null font instead of failing in
    // rec().
    if (table == null || table.getRecordCount() == 0)
    {
      return null;
    }
    DataRecord rec = table.rec();
    if (rec.getFormat().hasField(FIELD_IS_NULL) && rec.getBoolean(FIELD_IS_NULL))
    {
      return null;
    }
    return new Font(rec.getString(VF_NAME), rec.getInt(VF_STYLE), rec.getInt(VF_SIZE));
  }
  
  @Override
  public Object convertToTable(Font value, TableFormat format)
  {
    // A null format falls back to FORMAT, under which a null font yields null.
    return createTable(value, format != null ? format : FORMAT);
  }
  
  @Override
  public Font convertToBean(Object value, Font originalValue)
  {
    // Ignores originalValue and always returns a new font or null; a value that is not a DataTable
    // fails the cast.
    return createFont((DataTable) value);
  }
}
