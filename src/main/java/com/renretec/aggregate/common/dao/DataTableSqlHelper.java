/*
 * Builds a table format from a result set's metadata and copies rows into it: either all remaining
 * rows, or one page of a scrollable result. While building the format, each step stores the
 * created field format in its FieldDescriptor. addRow then uses that format to read the column, so
 * descriptors must pass through createTableFormat before any rows are added.
 */
package com.renretec.aggregate.common.dao;

import com.renretec.aggregate.common.context.CallerController;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.SimpleDataTable;
import com.renretec.aggregate.common.datatable.TableFormat;
import com.renretec.aggregate.common.query.DataTableWrappingUtils;
import com.renretec.aggregate.common.query.FieldDescriptor;
import com.renretec.aggregate.common.query.TypeMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

/**
 * Turns SQL result sets into tables: one nullable field per column, typed after the column.
 */
public class DataTableSqlHelper
{
  public static TableFormat createTableFormat(ResultSet rs, CallerController caller) throws SQLException
  {
    return createTableFormat(DataTableWrappingUtils.extractResultSetFields(rs.getMetaData(), false), caller);
  }
  
  public static TableFormat createTableFormat(Collection<FieldDescriptor> fields, CallerController caller)
  {
    // Fields made by this overload are always editable; only the paging wrap can make them
    // read-only.
    return createTableFormat(fields, false);
  }
  
  private static TableFormat createTableFormat(Collection<FieldDescriptor> fields, boolean readOnly)
  {
    TableFormat format = new TableFormat();
    
    for (FieldDescriptor fd : fields)
    {
      FieldFormat ff = FieldFormat.create(fd.getFieldName(), TypeMapper.getFieldFormatByType(fd.getType()), fd.getColumnLabel(), null, true);
      if (readOnly)
      {
        ff.setReadonly(true);
      }
      fd.setFormat(ff);
      format.addField(ff);
    }
    
    return format;
  }
  
  /**
   * All rows of the result set from the current position on.
   */
  public static DataTable wrap(ResultSet rs, CallerController caller) throws SQLException
  {
    Collection<FieldDescriptor> fields = DataTableWrappingUtils.extractResultSetFields(rs.getMetaData(), false);
    TableFormat format = createTableFormat(fields, false);
    
    DataTable res = new SimpleDataTable(format);
    
    // next moves the cursor before each read, so a fresh result set yields all rows, and a
    // forward-only result set is enough.
    while (rs.next())
    {
      addRow(rs, fields, res);
    }
    
    return res;
  }
  
  /**
   * Up to count rows starting at the zero-based row first, from a scrollable result set, with the
   * number of rows of the whole result. With readOnly the fields cannot be edited.
   */
  public static WrapResult wrap(ResultSet rs, CallerController caller, int first, int count, boolean readOnly) throws SQLException
  {
    Collection<FieldDescriptor> fields = DataTableWrappingUtils.extractResultSetFields(rs.getMetaData(), false);
    TableFormat format = createTableFormat(fields, readOnly);
    
    DataTable res = new SimpleDataTable(format);
    
    // JDBC rows are numbered from 1, so after last the row number is the row count; an empty
    // result gives 0.
    int fullSize = rs.last() ? rs.getRow() : 0;
    
    // Example: with 25 rows, first 20 and count 10, absolute(21) lands on the 21st row. Rows 21 to
    // 25 are added until next fails, giving 5 rows with fullSize 25. With first 30 the loop is
    // skipped and the table is empty.
    if (first < fullSize && count > 0 && rs.absolute(first + 1))
    {
      int added = 0;
      // added is checked before next, so the cursor stops on the last row taken rather than moving
      // past it.
      do
      {
        addRow(rs, fields, res);
        added++;
      }
      while (added < count && rs.next());
    }
    
    return new WrapResult(res, fullSize);
  }
  
  private static void addRow(ResultSet rs, Collection<FieldDescriptor> fields, DataTable table) throws SQLException
  {
    DataRecord rec = table.addRecord();
    // Columns are numbered from 1 in the order of fields, which must match the result set's column
    // order.
    int column = 1;
    for (FieldDescriptor fd : fields)
    {
      Object value = DataTableWrappingUtils.getFieldValue(rs, column, fd.getFormat());
      // wasNull reports on the last column read, so an SQL NULL becomes null even when the getter
      // returned a default such as 0.
      if (rs.wasNull())
      {
        value = null;
      }
      rec.setValue(fd.getFieldName(), value);
      column++;
    }
  }
}
