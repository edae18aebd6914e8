/*
 * Converts field values to and from Data blocks using Data's own encode and decode. It also builds
 * the editor-options text for such fields. All three encodeTextEditorOptions overloads end in the
 * four-argument one, which fills a single record and returns the encoded table.
 */
package com.renretec.aggregate.common.datatable.field;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.List;

/**
 * A field holding a data block (a named byte array, e.g. a file or an image).
 */
public class DataFieldFormat extends FieldFormat<Data>
{
  public static final String EDITOR_TEXT = "text";
  public static final String EDITOR_IMAGE = "image";
  
  /**
   * Field names of the options record; the same names are used to set the values, so each constant
   * must match its addField declaration.
   */
  public static final String EO_MODE = "mode";
  public static final String EO_EXTENSIONS_DESCR = "extensionsDescr";
  public static final String EO_FOLDER = "folder";
  public static final String EO_EXTENSIONS = "extensions";
  public static final String EO_EXTENSION = "extension";
  
  public DataFieldFormat(String name)
  {
    super(name);
  }
  
  /**
   * Options of the text editor of a data block: the text mode (syntax), e.g. "shellscript".
   */
  public static String encodeTextEditorOptions(String mode)
  {
    return encodeTextEditorOptions(mode, null, null, null);
  }
  
  /**
   * Options of the file chooser of a data block: file filter description, start folder and
   * accepted extensions.
   */
  public static String encodeTextEditorOptions(String extensionsDescription, String folder, List<String> extensions)
  {
    return encodeTextEditorOptions(null, extensionsDescription, folder, extensions);
  }
  
  /**
   * Editor options of a data block, encoded as a one-record table (mode, extensionsDescr, folder
   * and a table of extensions) that the data editors read back.
   */
  public static String encodeTextEditorOptions(String mode, String extensionsDescription, String folder, List<String> extensions)
  {
    // Formats are built per call: a static one would be made while FieldFormat itself initializes
    TableFormat format = new TableFormat(1, 1);
    // All three text fields may receive null; for example, the one-argument overload passes null
    // for the description and the folder.
    format.addField("<" + EO_MODE + "><S><F=N>");
    format.addField("<" + EO_EXTENSIONS_DESCR + "><S><F=N>");
    format.addField("<" + EO_FOLDER + "><S><F=N>");
    // The extensions field is made nullable explicitly, since it stays unset when no list is
    // passed.
    format.addField(FieldFormat.create(EO_EXTENSIONS, DATATABLE_FIELD).setNullable(true));
    DataTable options = new DataTable(format, true);
    DataRecord rec = options.rec();
    rec.setValue(EO_MODE, mode);
    rec.setValue(EO_EXTENSIONS_DESCR, extensionsDescription);
    rec.setValue(EO_FOLDER, folder);
    // With a null list the field is never set. An empty list still writes an empty nested table,
    // which is a different result from passing null.
    if (extensions != null)
    {
      // The nested table has a single string field, with one record per extension in list order.
      DataTable exts = new DataTable(new TableFormat().addField("<" + EO_EXTENSION + "><S>"));
      for (String ext : extensions)
      {
        exts.addRecord().setValue(EO_EXTENSION, ext);
      }
      rec.setValue(EO_EXTENSIONS, exts);
    }
    return options.encode();
  }
  
  @Override
  public char getType()
  {
    return DATA_FIELD;
  }
  
  @Override
  public Class getFieldClass()
  {
    return Data.class;
  }
  
  @Override
  public Data getNotNullDefault()
  {
    // A new Data is made on every call, so two defaults never share one block.
    return new Data();
  }
  
  @Override
  public String valueToString(Data value)
  {
    return value != null ? value.encode() : null;
  }
  
  @Override
  public Data valueFromString(String value)
  {
    return value != null ? Data.decode(value) : null;
  }
  
  @Override
  protected Data convertValue(Object value)
  {
    if (value == null || value instanceof Data)
    {
      return (Data) value;
    }
    // Raw bytes are wrapped in a new Data. Strings, by contrast, are decoded as encoded Data
    // rather than taken as content.
    if (value instanceof byte[])
    {
      return new Data((byte[]) value);
    }
    if (value instanceof String)
    {
      return valueFromString((String) value);
    }
    // Any other type, such as a Number, is rejected instead of being turned into text.
    throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to a data block");
  }
}
