/*
 * Chooses by declared type which converter handles a named value, then forwards every call to it.
 * FormatConstructor and ListPropertyConverter also call the static getFieldConverter directly, so
 * the choice made here decides how every nested value is shaped.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.AggreGateBean;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.Date;
import java.util.LinkedHashSet;

/**
 * Picks the converter for a value by its class: simple values get a field of their own, arrays a
 * nested table of elements, other classes a nested table of their bean properties.
 */
public class GenericTableConverter implements AggreGateFieldConverter
{
  /**
   * Fixed at construction; the instance holds no other state.
   */
  private final AggreGateFieldConverter converter;
  
  public GenericTableConverter(String name, Class type, Object value, boolean includeReadOnlyProperties, Class stopType)
  {
    converter = getFieldConverter(type, name, value, includeReadOnlyProperties, stopType);
  }
  
  public static AggreGateFieldConverter getFieldConverter(Class type, String name, Object value, boolean includeReadOnlyProperties, Class stopType)
  {
    FullParameters parameters = new FullParameters(name, type, value, includeReadOnlyProperties, stopType);
    // Order matters: isSimple is tested before isArray, so an array type that the simple test
    // accepts stays a single field.
    if (isSimple(type))
    {
      return new SimpleFieldConverter(parameters);
    }
    if (type.isArray())
    {
      return new ArrayFieldConverter(parameters);
    }
    return new BeanPropertiesFieldConverter(parameters);
  }
  
  static boolean isSimple(Class type)
  {
    // Any match sends the type to SimpleFieldConverter, so a DataTable or AggreGateBean is stored
    // whole in one field instead of being split into bean properties. The format-converter lookup
    // comes last and runs only when the cheaper tests fail.
    return type.isPrimitive() || type.isEnum() || FieldFormat.getClassToTypeMap().containsKey(type) || Number.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type)
        || type == Character.class || DataTable.class.isAssignableFrom(type) || AggreGateBean.class.isAssignableFrom(type) || DataTableConversion.getFormatConverter(type) != null;
  }
  
  public FieldFormat addFieldFormatTo(TableFormat resultTableFormat, LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException
  {
    return converter.addFieldFormatTo(resultTableFormat, ownerClasses);
  }
  
  public Object instantiateFrom(DataRecord source) throws AggreGateConversionException
  {
    return converter.instantiateFrom(source);
  }
  
  public void setFieldInFrom(DataRecord resultRecord, Object object) throws AggreGateConversionException
  {
    converter.setFieldInFrom(resultRecord, object);
  }
}
