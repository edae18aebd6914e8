/*
 * Converts field values to and from nested DataTables. The table's encode method and its string
 * constructor serve for both plain and encoded text. As a result, a nested table is written inside
 * its parent in its own bracketed form.
 */
package com.renretec.aggregate.common.datatable.field;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;

/**
 * A field holding a nested table; its text form is the table's own encoding.
 */
public class DataTableFieldFormat extends FieldFormat<DataTable>
{
  public static final String OPTION_EXPAND = "expand";
  
  public DataTableFieldFormat(String name)
  {
    super(name);
  }
  
  /**
   * Options of the nested table editor: whether it opens expanded in place.
   */
  public static String encodeEditorOptions(boolean expandInPlace)
  {
    // Written as "1" or "0", forms that BooleanFieldFormat reads back.
    return expandInPlace ? "1" : "0";
  }
  
  @Override
  public char getType()
  {
    return DATATABLE_FIELD;
  }
  
  @Override
  public Class getFieldClass()
  {
    return DataTable.class;
  }
  
  @Override
  public DataTable getNotNullDefault()
  {
    return new DataTable();
  }
  
  @Override
  public String valueToString(DataTable value)
  {
    return value != null ? value.encode() : null;
  }
  
  @Override
  public DataTable valueFromString(String value)
  {
    return value != null ? new DataTable(value) : null;
  }
  
  /**
   * Nested tables keep their own brackets inside an encoded text.
   */
  @Override
  public String valueToEncodedString(Object value)
  {
    if (value == null)
    {
      // Null is left to the base class to write.
      return super.valueToEncodedString(null);
    }
    // Records and strings go through convertValue first, so a DataRecord is written as the table
    // that wrap() makes from it.
    return convertValue(value).encode();
  }
  
  @Override
  public DataTable valueFromEncodedString(String encoded)
  {
    // Both a null input and the literal "<NULL>" read back as null.
    if (encoded == null || encoded.equals("<NULL>"))
    {
      return null;
    }
    // Text without any '<' cannot be an encoded table, so it is unescaped and parsed as a plain
    // table string.
    if (encoded.indexOf('<') == -1)
    {
      // An escaped or empty text written by hand
      return valueFromString(com.renretec.aggregate.common.datatable.encoding.EncodingHelper.unescape(encoded));
    }
    return new DataTable(encoded);
  }
  
  @Override
  protected DataTable convertValue(Object value)
  {
    if (value == null || value instanceof DataTable)
    {
      return (DataTable) value;
    }
    if (value instanceof DataRecord)
    {
      // A record becomes a table through wrap(), and a string is parsed as an encoded table.
      return ((DataRecord) value).wrap();
    }
    if (value instanceof String)
    {
      return valueFromString((String) value);
    }
    throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to a data table");
  }
}
