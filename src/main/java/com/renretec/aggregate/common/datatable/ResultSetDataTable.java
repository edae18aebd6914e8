/*
 * Copies every row of a JDBC result set into records when constructed, with one field per column
 * taken from the metadata. When the result set is updatable, the addRecord, removeRecord and
 * setRecord overrides first position the cursor through the rows list and insert, delete or update
 * the matching database row, then change the in-memory table. A failed database call is rethrown
 * as IllegalStateException before the table or the rows list changes.
 */
package com.renretec.aggregate.common.datatable;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * A table read from a JDBC result set: a field per column, a record per row. With an updatable
 * result set, records added, removed or replaced through the table are written back to it.
 */
public class ResultSetDataTable extends DataTable
{
  private final ResultSet resultSet;
  private final boolean updatable;
  // Result-set row number (1-based) of each table record, in table order
  private final List<Integer> rows = new ArrayList<Integer>();
  
  public ResultSetDataTable(ResultSet resultSet)
  {
    super(createFormat(resultSet));
    this.resultSet = resultSet;
    boolean upd = false;
    try
    {
      // Whether changes are written back is decided once, here; a result set that cannot be
      // updated still fills the table, and later changes then stay in memory only.
      upd = resultSet.getConcurrency() == ResultSet.CONCUR_UPDATABLE;
      // A forward-only result set cannot be rewound, so reading starts wherever its cursor is; any
      // other type is moved before the first row so that every row is read.
      if (resultSet.getType() != ResultSet.TYPE_FORWARD_ONLY)
      {
        resultSet.beforeFirst();
      }
      while (resultSet.next())
      {
        DataRecord rec = new DataRecord(getFormat());
        for (int i = 0; i < getFormat().getFieldCount(); i++)
        {
          rec.setValue(i, read(resultSet, i + 1), false);
        }
        // Rows are numbered 1..n in reading order. The inherited addRecord is called directly, so
        // the rows just read are not inserted into the result set again.
        rows.add(rows.size() + 1);
        super.addRecord(getRecordCount(), rec);
      }
    }
    catch (SQLException ex)
    {
      throw new IllegalStateException("Error reading result set: " + ex.getMessage(), ex);
    }
    this.updatable = upd;
  }
  
  private static TableFormat createFormat(ResultSet rs)
  {
    try
    {
      ResultSetMetaData md = rs.getMetaData();
      TableFormat tf = new TableFormat();
      for (int i = 1; i <= md.getColumnCount(); i++)
      {
        FieldFormat ff = FieldFormat.create(md.getColumnLabel(i), typeOf(md.getColumnType(i)));
        // Only columns reported as columnNoNulls are non-nullable; columnNullableUnknown counts as
        // nullable.
        ff.setNullable(md.isNullable(i) != ResultSetMetaData.columnNoNulls);
        tf.addField(ff);
      }
      return tf;
    }
    catch (SQLException ex)
    {
      throw new IllegalStateException("Error reading result set metadata: " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Maps a java.sql.Types code to a field type; any code not listed, such as VARCHAR or CLOB,
   * gives a string field.
   */
  private static char typeOf(int sqlType)
  {
    switch (sqlType)
    {
      case Types.INTEGER:
      case Types.SMALLINT:
      case Types.TINYINT:
        return FieldFormat.INTEGER_FIELD;
      case Types.BIGINT:
        return FieldFormat.LONG_FIELD;
      case Types.REAL:
        return FieldFormat.FLOAT_FIELD;
      case Types.FLOAT:
      case Types.DOUBLE:
      case Types.DECIMAL:
      case Types.NUMERIC:
        return FieldFormat.DOUBLE_FIELD;
      case Types.BIT:
      case Types.BOOLEAN:
        return FieldFormat.BOOLEAN_FIELD;
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
        return FieldFormat.DATE_FIELD;
      case Types.BLOB:
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY:
        return FieldFormat.DATA_FIELD;
      default:
        return FieldFormat.STRING_FIELD;
    }
  }
  
  /**
   * Reads a 1-based column according to the field already made for it: dates come back as
   * java.util.Date, binary columns as Data built from the Blob or raw bytes, and anything else as
   * the driver's object.
   */
  private Object read(ResultSet rs, int column) throws SQLException
  {
    FieldFormat ff = getFormat().getField(column - 1);
    Object value;
    switch (ff.getType())
    {
      case FieldFormat.DATE_FIELD:
        Timestamp ts = rs.getTimestamp(column);
        value = ts != null ? new java.util.Date(ts.getTime()) : null;
        break;
      case FieldFormat.DATA_FIELD:
        Object raw = rs.getObject(column);
        byte[] bytes = raw instanceof Blob ? ((Blob) raw).getBytes(1, (int) ((Blob) raw).length()) : rs.getBytes(column);
        value = bytes != null ? new com.renretec.aggregate.common.data.Data(bytes) : null;
        break;
      default:
        value = rs.getObject(column);
    }
    // wasNull refers to the last getter called on the result set, so an SQL NULL gives null
    // whatever the branch produced.
    return rs.wasNull() ? null : value;
  }
  
  /**
   * Writes a record into the row the caller has positioned the cursor on. Fields the record lacks
   * are left untouched, and dates and Data are turned back into Timestamp and byte arrays.
   */
  private void write(DataRecord rec) throws SQLException
  {
    for (int i = 0; i < getFormat().getFieldCount(); i++)
    {
      FieldFormat ff = getFormat().getField(i);
      if (!rec.hasField(ff.getName()))
      {
        continue;
      }
      Object value = rec.getValue(ff.getName());
      if (value instanceof java.util.Date)
      {
        value = new Timestamp(((java.util.Date) value).getTime());
      }
      else if (value instanceof com.renretec.aggregate.common.data.Data)
      {
        value = ((com.renretec.aggregate.common.data.Data) value).getData();
      }
      resultSet.updateObject(i + 1, value);
    }
  }
  
  public ResultSet getResultSet()
  {
    return resultSet;
  }
  
  @Override
  public DataTable addRecord(int index, DataRecord record)
  {
    if (updatable)
    {
      try
      {
        resultSet.moveToInsertRow();
        write(record);
        resultSet.insertRow();
        resultSet.moveToCurrentRow();
      }
      catch (SQLException ex)
      {
        throw new IllegalStateException("Error inserting row: " + ex.getMessage(), ex);
      }
    }
    DataTable result = super.addRecord(index, record);
    // The new record gets n+1, one past the current count, which keeps the list a permutation of
    // 1..n; for example, inserting at index 0 into [1,2,3] gives [4,1,2,3].
    rows.add(index, rows.size() + 1);
    return result;
  }
  
  @Override
  public DataRecord removeRecord(int index)
  {
    if (updatable)
    {
      try
      {
        resultSet.absolute(rows.get(index));
        resultSet.deleteRow();
      }
      catch (SQLException ex)
      {
        throw new IllegalStateException("Error deleting row " + index + ": " + ex.getMessage(), ex);
      }
    }
    int row = rows.remove(index);
    // Numbers above the removed one move down by one so the list stays 1..n. For example, removing
    // index 0 of [2,1,3], which is row 2, leaves [1,2].
    for (int i = 0; i < rows.size(); i++)
    {
      if (rows.get(i) > row)
      {
        rows.set(i, rows.get(i) - 1);
      }
    }
    return super.removeRecord(index);
  }
  
  @Override
  public void setRecord(int index, DataRecord record)
  {
    if (updatable)
    {
      try
      {
        resultSet.absolute(rows.get(index));
        write(record);
        resultSet.updateRow();
      }
      catch (SQLException ex)
      {
        throw new IllegalStateException("Error updating row " + index + ": " + ex.getMessage(), ex);
      }
    }
    super.setRecord(index, record);
  }
}
