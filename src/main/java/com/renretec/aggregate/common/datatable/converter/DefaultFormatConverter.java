/*
 * Converts a bean to and from a table through its properties that share names with the format's
 * fields. Writing a table uses the given format, or the converter's own if none is given. Reading
 * fills an existing bean when one is given and the table has records. Otherwise it hands over to
 * the converter registered for the value class, or builds a new bean from the table.
 * DataTableExceptions become IllegalStateExceptions.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Converts a bean through its properties named like the fields of the format.
 */
public class DefaultFormatConverter<T> extends AbstractFormatConverter<T>
{
  public DefaultFormatConverter(Class valueClass, TableFormat format)
  {
    super(valueClass, format);
  }
  
  @Override
  public Object convertToTable(T value, TableFormat format)
  {
    try
    {
      // A null format falls back to the one given at construction.
      return DataTableConversion.beanToTable(value, format != null ? format : getFormat(), true);
    }
    catch (DataTableException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
  
  @Override
  public T convertToBean(Object value, T originalValue)
  {
    if (value == null)
    {
      return null;
    }
    try
    {
      // A non-null value must be a DataTable; anything else fails with a ClassCastException.
      DataTable table = (DataTable) value;
      // Reuses the caller's bean and fills it from the first record. An empty table skips this, so
      // a new bean is built instead.
      if (originalValue != null && table.getRecordCount() > 0)
      {
        DataTableConversion.populateBeanFromRecord(originalValue, table.rec(), table.getFormat(), true);
        return originalValue;
      }
      // the converter registered for the class builds it, also one with no no-argument constructor
      FormatConverter registered = DataTableConversion.getFormatConverter(getValueClass());
      // The check registered != this keeps the call from coming back to this converter. The class
      // check makes sure the registered converter builds the same class.
      if (registered != null && registered != this && registered.getValueClass() == getValueClass())
      {
        return (T) registered.convertToBean(table, null);
      }
      return (T) DataTableConversion.beanFromTable(table, getValueClass(), table.getFormat(), true);
    }
    catch (DataTableException ex)
    {
      throw new IllegalStateException(ex.getMessage(), ex);
    }
  }
}
