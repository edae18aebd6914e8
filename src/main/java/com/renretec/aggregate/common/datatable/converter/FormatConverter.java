package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

/**
 * Converts values of one class to field values (a table or a simple value) and back. Registered
 * with DataTableConversion, it is used for bean properties of its class.
 */
public interface FormatConverter<T>
{
  public Class getValueClass();
  
  /**
   * The format of the tables this converter produces, or null when it produces simple values.
   */
  public TableFormat getFormat();
  
  public Object convertToTable(T value);
  
  public Object convertToTable(T value, TableFormat format);
  
  /**
   * originalValue, if given, may be updated and returned instead of a new object.
   */
  public T convertToBean(Object value, T originalValue);
  
  public FieldFormat createFieldFormat(String name);
  
  public T clone(T value, boolean useConversion);
}
