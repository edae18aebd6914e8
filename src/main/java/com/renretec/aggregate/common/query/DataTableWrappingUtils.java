/*
 * Converts JDBC result set metadata and values into the field names and values of data tables.
 * extractResultSetFields builds one FieldDescriptor per column: it names unnamed columns, escapes
 * labels into field names and maps SQL types through TypeMapper. getFieldValue then reads one
 * column of the current row according to the field format chosen for it, and turns SQL NULL into
 * null.
 */
package com.renretec.aggregate.common.query;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Turns the rows of a JDBC result set into records of a data table: one field for each column.
 */
public class DataTableWrappingUtils
{
  private static final String UNNAMED_COLUMN = "column";
  
  /**
   * The columns of a result set, each with the field it becomes.
   * 
   * @param uppercase true for column names in upper case, false for lower case
   */
  public static List<FieldDescriptor> extractResultSetFields(ResultSetMetaData rsmd, boolean uppercase) throws SQLException
  {
    List<FieldDescriptor> result = new LinkedList<FieldDescriptor>();
    
    // JDBC columns are numbered from 1, so i runs from 1 to the column count inclusive.
    for (int i = 1; i <= rsmd.getColumnCount(); i++)
    {
      String colName = rsmd.getColumnName(i);
      String colLabel = rsmd.getColumnLabel(i);
      
      // An unnamed column at index 3 gets "column3", or "column3_1" if a column already has that
      // name, ignoring case.
      if (colName == null || colName.length() == 0)
      {
        colName = generateUniqueName(result, i, colName);
      }
      // Locale.ENGLISH makes the case mapping the same in every default locale; in a Turkish
      // locale, for example, "i" would upper-case to a dotted capital.
      colName = uppercase ? colName.toUpperCase(Locale.ENGLISH) : colName.toLowerCase(Locale.ENGLISH);
      
      if (colLabel == null || colLabel.length() == 0)
      {
        // A column with no label uses its cased column name as the label, and its field name comes
        // from that.
        colLabel = colName;
      }
      
      result.add(new FieldDescriptor(colName, escapeColumnName(colLabel), colLabel, TypeMapper.getTypeForSqlType(rsmd.getColumnType(i))));
    }
    
    return result;
  }
  
  /**
   * A name for a column that has none: "column" and its number, made unique among the columns
   * already named.
   */
  public static String generateUniqueName(Collection<FieldDescriptor> existing, int index, String name)
  {
    // A non-empty name is kept as the base, so the column number is used only when no name is
    // given.
    String base = name != null && name.length() > 0 ? name : UNNAMED_COLUMN + index;
    String res = base;
    int suffix = 1;
    // Suffixes count up from 1 until a name is free. With "column2" and "column2_1" taken, the
    // result is "column2_2".
    while (isUsed(existing, res))
    {
      res = base + "_" + suffix++;
    }
    return res;
  }
  
  private static boolean isUsed(Collection<FieldDescriptor> existing, String name)
  {
    for (FieldDescriptor fd : existing)
    {
      // Names are compared ignoring case, because extractResultSetFields changes their case after
      // choosing them.
      if (name.equalsIgnoreCase(fd.getColumnName()))
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * A field name made of the column name: letters and digits in lower case, the letter after a '$'
   * separator in upper case instead of the separator ("DEV$STATUS" gives "devStatus"), any other
   * character an underscore, beginning with a letter or an underscore.
   */
  public static String escapeColumnName(String columnName)
  {
    if (columnName == null || columnName.length() == 0)
    {
      return "_";
    }
    StringBuilder sb = new StringBuilder(columnName.length() + 1);
    for (int i = 0; i < columnName.length(); i++)
    {
      char c = columnName.charAt(i);
      // A '$' as the last character has nothing after it, so it falls through and becomes an
      // underscore.
      if (c == '$' && i + 1 < columnName.length())
      {
        // The character after '$' is only upper-cased and skips the letter check, so "A$1" gives
        // "a1" and "A$-" gives "a-".
        sb.append(Character.toUpperCase(columnName.charAt(++i)));
        continue;
      }
      // Only ASCII letters and digits are kept, in lower case. Accented letters, spaces and
      // punctuation each become one underscore, so "Total Sum" gives "total_sum".
      sb.append(c < 128 && Character.isLetterOrDigit(c) ? Character.toLowerCase(c) : '_');
    }
    // The builder holds at least one character here, because every step appends one. A leading
    // digit gets an underscore in front: "1st" gives "_1st".
    if (Character.isDigit(sb.charAt(0)))
    {
      sb.insert(0, '_');
    }
    return sb.toString();
  }
  
  /**
   * The value of a column of the current row, as a value of the field.
   * 
   * @return null for an SQL NULL
   */
  public static Object getFieldValue(ResultSet rs, int columnIndex, FieldFormat ff) throws SQLException
  {
    Object value;
    switch (ff.getType())
    {
      case FieldFormat.INTEGER_FIELD:
        // The primitive getters return 0 or false for SQL NULL, so the wasNull check below is what
        // tells a real zero from a null.
        value = rs.getInt(columnIndex);
        break;
      case FieldFormat.LONG_FIELD:
        value = rs.getLong(columnIndex);
        break;
      case FieldFormat.FLOAT_FIELD:
        value = rs.getFloat(columnIndex);
        break;
      case FieldFormat.DOUBLE_FIELD:
        value = rs.getDouble(columnIndex);
        break;
      case FieldFormat.BOOLEAN_FIELD:
        value = rs.getBoolean(columnIndex);
        break;
      case FieldFormat.DATE_FIELD:
        Timestamp ts = rs.getTimestamp(columnIndex);
        // The timestamp becomes a plain Date with the same milliseconds.
        value = ts != null ? new Date(ts.getTime()) : null;
        break;
      case FieldFormat.DATA_FIELD:
        byte[] bytes = rs.getBytes(columnIndex);
        value = bytes != null ? new Data(null, bytes) : null;
        break;
      case FieldFormat.DATATABLE_FIELD:
        String encoded = rs.getString(columnIndex);
        // The column's text is parsed as an encoded data table.
        value = encoded != null ? new DataTable(encoded) : null;
        break;
      default:
        value = rs.getString(columnIndex);
        break;
    }
    // wasNull reports on the last column read, which is always this one, so the check covers every
    // branch.
    return rs.wasNull() ? null : value;
  }
}
