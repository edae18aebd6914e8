/*
 * Holds what is known about one result column: the name used to find it, the escaped field name,
 * the label, the column type, and a field format set later. Only the format can change after
 * construction. The two-argument constructor derives the field name from the label, so the label
 * "Dev$Id" gives the field "devId".
 */
package com.renretec.aggregate.common.query;

import com.renretec.aggregate.common.datatable.FieldFormat;

/**
 * A column of a query result: its name and label in the result set, the name of the table field it
 * becomes, its type and, once known, the format of that field.
 */
public class FieldDescriptor
{
  private final String columnName;
  private final String fieldName;
  private final String columnLabel;
  private final TypeMapper.Type type;
  private FieldFormat format;
  
  /**
   * A column whose field is named after its label.
   */
  public FieldDescriptor(String columnLabel, TypeMapper.Type type)
  {
    this(columnLabel, DataTableWrappingUtils.escapeColumnName(columnLabel), columnLabel, type);
  }
  
  public FieldDescriptor(String columnName, String fieldName, String columnLabel, TypeMapper.Type type)
  {
    this.columnName = columnName;
    this.fieldName = fieldName;
    this.columnLabel = columnLabel;
    this.type = type;
  }
  
  public String getColumnName()
  {
    return columnName;
  }
  
  public String getFieldName()
  {
    return fieldName;
  }
  
  public String getColumnLabel()
  {
    return columnLabel;
  }
  
  public TypeMapper.Type getType()
  {
    return type;
  }
  
  /**
   * @return the format of the field, or null while it is not known
   */
  public FieldFormat getFormat()
  {
    return format;
  }
  
  public void setFormat(FieldFormat format)
  {
    this.format = format;
  }
  
  @Override
  public String toString()
  {
    // Gives, for example, "STATUS (INTEGER)".
    return columnName + " (" + type + ")";
  }
}
