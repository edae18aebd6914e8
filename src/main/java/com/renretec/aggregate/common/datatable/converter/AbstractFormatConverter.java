/*
 * Base of the converters between a value of type T and its stored form. That stored form is a
 * table of the converter's format, or a simple value when the format is null. Subclasses implement
 * the two conversions, and the one-argument overloads fill in the converter's own format or a null
 * original. Static helpers build "nullable" formats, whose hidden "isNull" flag lets a null value
 * be stored as a table. They also fill a one-record table from a bean.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.binding.Binding;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.DataTableException;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.ArrayList;

/**
 * Base of format converters: a value class and, for values stored as tables, the table format.
 */
public abstract class AbstractFormatConverter<T> implements FormatConverter<T>
{
  public static final String FIELD_IS_NULL = "isNull";
  /**
   * Same string as FIELD_IS_NULL.
   */
  public static final String VF_IS_NULL = FIELD_IS_NULL;
  
  private final Class valueClass;
  /**
   * Null means values are stored as simple values, so createFieldFormat gives a string field.
   */
  private final TableFormat format;
  
  public AbstractFormatConverter(Class valueClass)
  {
    this(valueClass, null);
  }
  
  public AbstractFormatConverter(Class valueClass, TableFormat format)
  {
    this.valueClass = valueClass;
    this.format = format;
  }
  
  /**
   * A copy of the format with a leading "isNull" flag, so that a null value can be stored.
   */
  public static TableFormat deriveNullable(TableFormat format)
  {
    // Works on a clone, so the caller's format is left unchanged.
    TableFormat res = format.clone();
    // Inserted at index 0, so the flag comes before every existing field.
    res.addField(FieldFormat.create(FIELD_IS_NULL, FieldFormat.BOOLEAN_FIELD, "Null").setHidden(true), 0);
    return res;
  }
  
  /**
   * Drops a field from a (nullable) format, with the bindings that target or read it.
   */
  public static void removeFiledFromNullableFormat(TableFormat format, String field)
  {
    format.removeField(field);
    // A binding expression refers to the field as "{name}"; any expression containing that text is
    // dropped.
    String ref = "{" + field + "}";
    // Iterates over a copy, because removeBinding changes the format's binding list during the
    // loop.
    for (Binding binding : new ArrayList<Binding>(format.getBindings()))
    {
      String target = binding.getTarget() != null ? binding.getTarget().getField() : null;
      String expression = binding.getExpression() != null ? binding.getExpression().getText() : null;
      if (field.equals(target) || (expression != null && expression.contains(ref)))
      {
        format.removeBinding(binding);
      }
    }
  }
  
  /**
   * Appends a field to a nullable format, after the "isNull" flag and the fields already there.
   */
  public static void addFiledToNullableFormat(TableFormat format, FieldFormat field)
  {
    // A plain append: the flag was put first by deriveNullable, so the new field lands after it
    // and the existing fields.
    format.addField(field);
  }
  
  /**
   * A one-record table of the format, its fields filled from the bean properties of the same
   * names. A property that cannot be converted keeps the field default. In a nullable format a
   * null bean sets the "isNull" flag.
   */
  public static DataTable simpleToTable(Object bean, TableFormat format)
  {
    DataTable table;
    try
    {
      // A null bean gets a fresh table of the format, so the fields keep their defaults.
      table = bean != null ? DataTableConversion.beanToTable(bean, format, true, true) : new DataTable(format, true);
    }
    catch (DataTableException ex)
    {
      // The checked DataTableException is rethrown unchecked, keeping it as the cause.
      throw new IllegalArgumentException(ex.getMessage(), ex);
    }
    // Only a nullable format has the flag. A null bean sets it to true; any other bean sets it to
    // false.
    if (format.hasField(FIELD_IS_NULL))
    {
      table.rec().setValue(FIELD_IS_NULL, bean == null);
    }
    return table;
  }
  
  public Class getValueClass()
  {
    return valueClass;
  }
  
  public TableFormat getFormat()
  {
    return format;
  }
  
  public Object convertToTable(T value)
  {
    return convertToTable(value, format);
  }
  
  public abstract Object convertToTable(T value, TableFormat format);
  
  public abstract T convertToBean(Object value, T originalValue);
  
  public T convertToBean(Object value)
  {
    return convertToBean(value, null);
  }
  
  /**
   * A table field holding one table of this converter's format, or a string field when values are
   * simple.
   */
  public FieldFormat createFieldFormat(String name)
  {
    if (format == null)
    {
      return FieldFormat.create(name, FieldFormat.STRING_FIELD);
    }
    FieldFormat ff = FieldFormat.create(name, FieldFormat.DATATABLE_FIELD);
    // The default is a table of this converter's format, so a new field holds an empty value of
    // the right shape.
    ff.setDefault(new DataTable(format, true));
    return ff;
  }
  
  public FieldFormat createFieldFormat(String name, String description)
  {
    FieldFormat ff = createFieldFormat(name);
    ff.setDescription(description);
    return ff;
  }
  
  public FieldFormat createFieldFormat(String name, String description, Object defaultValue)
  {
    FieldFormat ff = createFieldFormat(name, description);
    ff.setDefault(defaultValue);
    return ff;
  }
  
  /**
   * With useConversion the copy is made by converting to a table and back.
   */
  public T clone(T value, boolean useConversion)
  {
    // A null value, or a request without conversion, returns the same reference and no copy.
    if (value == null || !useConversion)
    {
      return value;
    }
    // The round trip uses the converter's own format and no original, so the result is a newly
    // built bean.
    return convertToBean(convertToTable(value), null);
  }
}
