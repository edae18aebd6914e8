/*
 * Converts data tables to and from file contents, chosen by a numeric type code, and getType()
 * maps a file extension to that code through EXTENSIONS. importDataTable() and exportDataTable()
 * switch on the code, ask the subclass's editData() for CSV options, and wrap any failure other
 * than AggreGateException in one with a localised message. An import parses into a fresh table
 * and, when an original is given, copies the values into a clone of that original. An export
 * writes through one UTF-8 writer that is closed at the end, and parseCsv() and csvField() unquote
 * and quote in the same way.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.AggreGateException;
import com.renretec.aggregate.common.Cres;
import com.renretec.aggregate.common.context.ContextManager;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableReplication;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.datatable.encoding.XMLEncodingHelper;
import com.renretec.aggregate.common.datatable.encoding.XMLEncodingSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Imports data tables from files and exports them to files, by type: the native text encoding
 * (.tbl), XML, HTML (export only), CSV and Excel (export only, as an XML spreadsheet). Properties
 * files (.prs) are read by PersistentPropertiesHelper. Options of CSV files are asked through
 * editData(), which each user interface implements; a cancelled question cancels the import or
 * export.
 */
public abstract class ImportExportHelper
{
  public static final int TYPE_UNKNOWN = -1;
  public static final int TYPE_NATIVE = 0;
  public static final int TYPE_XML = 1;
  public static final int TYPE_HTML = 2;
  public static final int TYPE_CSV = 3;
  public static final int TYPE_EXCEL = 4;
  public static final int TYPE_PROPERTIES = 5;
  
  /**
   * Each filter shows a localised description with its pattern; the HTML filter accepts both
   * "html" and "htm".
   */
  public static final FileFilter NATIVE_FILTER = new FileNameExtensionFilter(Cres.get().getString("ieNativeFiles") + " (*.tbl)", "tbl");
  public static final FileFilter XML_FILTER = new FileNameExtensionFilter(Cres.get().getString("ieXmlFiles") + " (*.xml)", "xml");
  public static final FileFilter HTML_FILTER = new FileNameExtensionFilter(Cres.get().getString("ieHtmlFiles") + " (*.html)", "html", "htm");
  public static final FileFilter CSV_FILTER = new FileNameExtensionFilter(Cres.get().getString("ieCsvFiles") + " (*.csv)", "csv");
  public static final FileFilter EXCEL_FILTER = new FileNameExtensionFilter(Cres.get().getString("ieExcelFiles") + " (*.xls)", "xls");
  
  /**
   * File filters of the export types, by type.
   */
  public static final Map<Integer, FileFilter> FILTERS = new LinkedHashMap<Integer, FileFilter>();
  
  /**
   * File extensions by type.
   */
  public static final Map<Integer, String> EXTENSIONS = new LinkedHashMap<Integer, String>();
  
  static
  {
    // Insertion order is kept, so listings run native, XML, HTML, CSV, Excel; the properties type
    // has no filter here.
    FILTERS.put(TYPE_NATIVE, NATIVE_FILTER);
    FILTERS.put(TYPE_XML, XML_FILTER);
    FILTERS.put(TYPE_HTML, HTML_FILTER);
    FILTERS.put(TYPE_CSV, CSV_FILTER);
    FILTERS.put(TYPE_EXCEL, EXCEL_FILTER);
    
    EXTENSIONS.put(TYPE_NATIVE, "tbl");
    EXTENSIONS.put(TYPE_XML, "xml");
    EXTENSIONS.put(TYPE_HTML, "html");
    EXTENSIONS.put(TYPE_CSV, "csv");
    EXTENSIONS.put(TYPE_EXCEL, "xls");
    // Properties appear only in EXTENSIONS, so getType("prs") still yields TYPE_PROPERTIES.
    EXTENSIONS.put(TYPE_PROPERTIES, "prs");
  }
  
  private static final String F_DELIMITER = "delimiter";
  private static final String F_QUALIFIER = "qualifier";
  private static final String F_HEADER = "header";
  
  /**
   * One-record table holding the CSV options that editData() shows to the user.
   */
  private static final TableFormat CSV_SETTINGS_FORMAT = new TableFormat(1, 1);
  
  static
  {
    CSV_SETTINGS_FORMAT.addField("<" + F_DELIMITER + "><S><A=,><D=" + Cres.get().getString("ieDelimiter") + ">");
    CSV_SETTINGS_FORMAT.addField("<" + F_QUALIFIER + "><S><A=\"><D=" + Cres.get().getString("ieQualifier") + ">");
    CSV_SETTINGS_FORMAT.addField("<" + F_HEADER + "><B><A=1><D=" + Cres.get().getString("ieHeader") + ">");
  }
  
  /**
   * Lets the user edit a table (e.g. the options of a CSV file).
   * 
   * @return the edited table, or null if the user cancelled
   */
  protected abstract DataTable editData(String title, DataTable data) throws AggreGateException;
  
  /**
   * The type of a file by its extension (case does not matter), TYPE_UNKNOWN if none fits.
   */
  public static int getType(String extension)
  {
    if (extension != null)
    {
      String ext = extension.toLowerCase();
      // "htm" is checked before the loop because EXTENSIONS holds only "html". For example, "HTM"
      // gives TYPE_HTML, "XLS" gives TYPE_EXCEL and "txt" gives TYPE_UNKNOWN.
      if (ext.equals("htm"))
      {
        return TYPE_HTML;
      }
      for (Map.Entry<Integer, String> entry : EXTENSIONS.entrySet())
      {
        if (entry.getValue().equals(ext))
        {
          return entry.getKey();
        }
      }
    }
    return TYPE_UNKNOWN;
  }
  
  public static String getExtension(int type)
  {
    // Null for a type with no extension, such as TYPE_UNKNOWN.
    return EXTENSIONS.get(type);
  }
  
  /**
   * Reads a table from the bytes of a file of the type. With an original table, the values go
   * into a copy of it (fields matched by name), so the result has the original's format.
   * 
   * @return the table, or null if the user cancelled
   */
  public DataTable importDataTable(DataTable original, ContextManager cm, int type, byte[] data) throws AggreGateException
  {
    DataTable imported;
    
    try
    {
      switch (type)
      {
        case TYPE_NATIVE:
          // The native form is the table's own text encoding, read from UTF-8 bytes.
          imported = new DataTable(new String(data, StringUtils.UTF8_CHARSET));
          break;
        
        case TYPE_XML:
          // When an original is given, its format is passed to the decoder; otherwise null is
          // passed.
          imported = XMLEncodingHelper.decodeFromXML(new ByteArrayInputStream(data), original != null ? original.getFormat() : null);
          break;
        
        case TYPE_CSV:
          // The user is asked for the options on every import, starting from a new table of the
          // settings format.
          DataTable settings = editData(Cres.get().getString("ieCsvImportSettings"), new SimpleDataTable(CSV_SETTINGS_FORMAT, true));
          if (settings == null)
          {
            // A cancelled question ends the import before any parsing and returns null.
            return null;
          }
          imported = importCsv(original, new String(data, StringUtils.UTF8_CHARSET), settings.rec());
          break;
        
        default:
          // HTML, Excel, properties and unknown types cannot be imported and end here.
          throw new AggreGateException(Cres.get().getString("ieUnsupportedType") + " " + type);
      }
    }
    catch (AggreGateException ex)
    {
      // Passed on unchanged, so an AggreGateException is never wrapped twice.
      throw ex;
    }
    catch (Exception ex)
    {
      throw new AggreGateException(Cres.get().getString("ieErrImporting") + " " + ex.getMessage(), ex);
    }
    
    // Without an original, the table is returned as parsed; for CSV, every field is then a string.
    if (original == null || imported == null)
    {
      return imported;
    }
    
    // Values go into a clone, so the original itself is untouched and the result keeps its format.
    DataTable res = original.clone();
    DataTableReplication.copy(imported, res, false, true, true);
    return res;
  }
  
  private DataTable importCsv(DataTable original, String text, DataRecord settings) throws AggreGateException
  {
    // An empty or missing option falls back to comma and double quote.
    char delimiter = firstChar(settings.getString(F_DELIMITER), ',');
    char qualifier = firstChar(settings.getString(F_QUALIFIER), '"');
    boolean header = settings.getBoolean(F_HEADER);
    
    List<List<String>> rows = parseCsv(text, delimiter, qualifier);
    
    // Empty text yields no rows; the result is then an empty table with a copy of the original's
    // format, or with an empty format.
    if (rows.isEmpty())
    {
      return original != null ? new SimpleDataTable(original.getFormat().clone()) : new SimpleDataTable(new TableFormat());
    }
    
    List<String> names = new ArrayList<String>();
    List<String> first = rows.get(0);
    for (int i = 0; i < first.size(); i++)
    {
      // With a header, a column takes the original field that its header text names, matched by
      // name or description.
      String name = header ? matchField(original, first.get(i)) : null;
      // Without a header, columns take the original's field names by position. For example, an
      // original with 2 fields and 3 columns names the first two, and the third becomes "field3".
      if (name == null && original != null && i < original.getFieldCount() && !header)
      {
        name = original.getFormat(i).getName();
      }
      if (name == null)
      {
        // With a header, the name is derived from the header text; without one, it is positional.
        name = header ? Util.descriptionToName(first.get(i)) : "field" + (i + 1);
        // An empty or already used name falls back to the positional one, e.g. "field2" when the
        // second column's derived name repeats the first's.
        if (name.length() == 0 || names.contains(name))
        {
          name = "field" + (i + 1);
        }
      }
      names.add(name);
    }
    
    TableFormat format = new TableFormat();
    for (int i = 0; i < names.size(); i++)
    {
      // Every column becomes a string field, described by its header text, or by its name when
      // there is no header. The first row fixes the column count.
      format.addField(FieldFormat.create(names.get(i), 'S', header ? first.get(i) : names.get(i)));
    }
    
    DataTable res = new SimpleDataTable(format);
    // Data starts after the header row when there is one.
    for (int r = header ? 1 : 0; r < rows.size(); r++)
    {
      List<String> row = rows.get(r);
      // A blank line in the middle parses as one empty field and is skipped. For example, "a\n\nb"
      // gives two records.
      if (row.size() == 1 && row.get(0).length() == 0)
      {
        continue;
      }
      DataRecord rec = res.addRecord();
      for (int i = 0; i < names.size(); i++)
      {
        // Short rows are padded with null; fields beyond the first row's width are dropped.
        rec.setValue(i, i < row.size() ? row.get(i) : null);
      }
    }
    return res;
  }
  
  /**
   * Name of the field of the original table that a CSV column header names (by name or by
   * description), or null.
   */
  private static String matchField(DataTable original, String header)
  {
    if (original == null)
    {
      return null;
    }
    for (int i = 0; i < original.getFieldCount(); i++)
    {
      FieldFormat ff = original.getFormat(i);
      if (ff.getName().equals(header) || header.equals(ff.getDescription()))
      {
        return ff.getName();
      }
    }
    return null;
  }
  
  /**
   * Rows of CSV text: fields split at the delimiter, a qualified field may hold delimiters, line
   * breaks and doubled qualifiers.
   */
  static List<List<String>> parseCsv(String text, char delimiter, char qualifier)
  {
    List<List<String>> rows = new ArrayList<List<String>>();
    List<String> row = new ArrayList<String>();
    StringBuilder field = new StringBuilder();
    // quoted is true between an opening and a closing qualifier; any records whether the current
    // line has any characters yet.
    boolean quoted = false;
    boolean any = false;
    
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      any = true;
      
      if (quoted)
      {
        if (c == qualifier)
        {
          // A doubled qualifier inside quotes becomes one literal qualifier, so "a""b" reads as
          // a"b.
          if (i + 1 < text.length() && text.charAt(i + 1) == qualifier)
          {
            field.append(qualifier);
            i++;
          }
          else
          {
            // Closing the quote does not end the field; characters up to the next delimiter still
            // join it.
            quoted = false;
          }
        }
        else
        {
          field.append(c);
        }
      }
      else if (c == qualifier)
      {
        // A qualifier starts quoting even in the middle of a field, and the qualifier itself is
        // not kept.
        quoted = true;
      }
      else if (c == delimiter)
      {
        row.add(field.toString());
        field.setLength(0);
      }
      else if (c == '\n' || c == '\r')
      {
        // CR LF counts as one line break, and a lone CR or LF also ends a row.
        if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n')
        {
          i++;
        }
        row.add(field.toString());
        field.setLength(0);
        rows.add(row);
        row = new ArrayList<String>();
        any = false;
      }
      else
      {
        field.append(c);
      }
    }
    
    // Keeps a last line that has no line break. For example, "a,b" and "a,b\n" both give one row
    // [a, b], "a," gives [a, ""], and "" gives no rows.
    if (any || field.length() > 0 || !row.isEmpty())
    {
      row.add(field.toString());
      rows.add(row);
    }
    
    return rows;
  }
  
  private static char firstChar(String s, char def)
  {
    // Only the first character of an option is used, so ";;" gives ';'.
    return s != null && s.length() > 0 ? s.charAt(0) : def;
  }
  
  /**
   * Writes the table to the stream in the type's form (text as UTF-8); the stream is closed.
   */
  public void exportDataTable(DataTable data, ContextManager cm, UserSettings userSettings, int type, OutputStream os) throws AggreGateException
  {
    // try-with-resources closes the writer, and with it the caller's stream, on every path,
    // including errors and a cancelled CSV question.
    try (Writer writer = new OutputStreamWriter(os, StringUtils.UTF8_CHARSET))
    {
      switch (type)
      {
        case TYPE_NATIVE:
          writer.write(data.encode());
          break;
        
        case TYPE_XML:
          // The caller controller is taken from the context manager when one is given, and is null
          // otherwise.
          XMLEncodingHelper.encodeToXML(data, cm != null ? cm.getCallerController() : null, cm, new XMLEncodingSettings(true, null, true, null), writer);
          break;
        
        case TYPE_HTML:
          exportHtml(data, writer);
          break;
        
        case TYPE_CSV:
          // The user is asked for the CSV options on every export.
          DataTable settings = editData(Cres.get().getString("ieCsvExportSettings"), new SimpleDataTable(CSV_SETTINGS_FORMAT, true));
          if (settings == null)
          {
            // A cancelled question writes nothing; the stream is still closed.
            return;
          }
          exportCsv(data, writer, settings.rec());
          break;
        
        case TYPE_EXCEL:
          exportExcel(data, writer);
          break;
        
        default:
          // The properties type and unknown types cannot be exported here.
          throw new AggreGateException(Cres.get().getString("ieUnsupportedType") + " " + type);
      }
    }
    catch (AggreGateException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new AggreGateException(Cres.get().getString("ieErrExporting") + " " + ex.getMessage(), ex);
    }
  }
  
  private static String header(FieldFormat ff)
  {
    // Column titles prefer the field description and fall back to the field name.
    return ff.getDescription() != null ? ff.getDescription() : ff.getName();
  }
  
  private static void exportCsv(DataTable data, Writer writer, DataRecord settings) throws IOException
  {
    char delimiter = firstChar(settings.getString(F_DELIMITER), ',');
    char qualifier = firstChar(settings.getString(F_QUALIFIER), '"');
    boolean header = settings.getBoolean(F_HEADER);
    
    // The header row is written only when the option is set.
    if (header)
    {
      for (int i = 0; i < data.getFieldCount(); i++)
      {
        if (i > 0)
        {
          writer.write(delimiter);
        }
        writer.write(csvField(header(data.getFormat(i)), delimiter, qualifier));
      }
      // Rows end with CR LF, which parseCsv() reads as a single line break.
      writer.write("\r\n");
    }
    
    for (DataRecord rec : data)
    {
      for (int i = 0; i < data.getFieldCount(); i++)
      {
        if (i > 0)
        {
          writer.write(delimiter);
        }
        // Values are written as text, and null becomes an empty field.
        String value = rec.valueAsString(data.getFormat(i).getName());
        writer.write(csvField(value != null ? value : "", delimiter, qualifier));
      }
      writer.write("\r\n");
    }
  }
  
  private static String csvField(String value, char delimiter, char qualifier)
  {
    // Values are quoted only when they hold the delimiter, the qualifier or a line break. With ','
    // and '"', 5 stays 5, a,b becomes "a,b", and say "hi" becomes "say ""hi""".
    if (value.indexOf(delimiter) < 0 && value.indexOf(qualifier) < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0)
    {
      return value;
    }
    String q = String.valueOf(qualifier);
    return q + value.replace(q, q + q) + q;
  }
  
  private static void exportHtml(DataTable data, Writer writer) throws IOException
  {
    // Writes one HTML table: a header row of column titles, then one row per record.
    writer.write("<table border=\"1\">\n<tr>");
    for (int i = 0; i < data.getFieldCount(); i++)
    {
      // Titles and values are passed through StringUtils.escapeHtml(); null values become empty
      // cells.
      writer.write("<th>" + StringUtils.escapeHtml(header(data.getFormat(i))) + "</th>");
    }
    writer.write("</tr>\n");
    for (DataRecord rec : data)
    {
      writer.write("<tr>");
      for (int i = 0; i < data.getFieldCount(); i++)
      {
        String value = rec.valueAsString(data.getFormat(i).getName());
        writer.write("<td>" + (value != null ? StringUtils.escapeHtml(value) : "") + "</td>");
      }
      writer.write("</tr>\n");
    }
    writer.write("</table>\n");
  }
  
  private static void exportExcel(DataTable data, Writer writer) throws IOException
  {
    // Writes an XML spreadsheet that Excel opens, with one sheet named "Data" whose first row
    // holds the column titles.
    writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    writer.write("<?mso-application progid=\"Excel.Sheet\"?>\n");
    writer.write("<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n");
    writer.write("<Worksheet ss:Name=\"Data\">\n<Table>\n<Row>");
    for (int i = 0; i < data.getFieldCount(); i++)
    {
      writer.write("<Cell><Data ss:Type=\"String\">" + StringUtils.escapeHtml(header(data.getFormat(i))) + "</Data></Cell>");
    }
    writer.write("</Row>\n");
    for (DataRecord rec : data)
    {
      writer.write("<Row>");
      for (int i = 0; i < data.getFieldCount(); i++)
      {
        Object value = rec.getValue(i);
        String text = rec.valueAsString(data.getFormat(i).getName());
        // Only Number values are typed as numbers; every other value is typed as a string, and the
        // cell text comes from valueAsString() of the same field.
        String type = value instanceof Number ? "Number" : "String";
        writer.write("<Cell><Data ss:Type=\"" + type + "\">" + (text != null ? StringUtils.escapeHtml(text) : "") + "</Data></Cell>");
      }
      writer.write("</Row>\n");
    }
    writer.write("</Table>\n</Worksheet>\n</Workbook>\n");
  }
}
