/*
 * Converts an enum bean property to a nullable field that stores the constant's name, and back.
 * The field format's default is the name of the value the parent bean holds at that moment.
 * Reading and writing skip records that lack the property's field.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;

import java.beans.PropertyDescriptor;
import java.util.LinkedHashSet;

/**
 * An enum property, stored as the constant's name with the constants as selection values.
 */
public class EnumerationPropertyConverter extends EssentialBeanPropertyFieldConverter
{
  public EnumerationPropertyConverter(PropertyDescriptor aPropertyDescriptor, BeanPropertiesFieldConverter ownerCompoundConverter)
  {
    super(aPropertyDescriptor, ownerCompoundConverter);
  }
  
  @Override
  public FieldFormat createFieldFormat(LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException
  {
    // The field format for the property type comes from DataTableConversion; here it is made
    // nullable so a missing constant can be stored.
    FieldFormat ff = DataTableConversion.createFieldFormat(getName(), getType());
    ff.setNullable(true);
    Object current = null;
    try
    {
      // Reads the property from the parent bean to use as the default. With no parent, there is no
      // default.
      current = getParentValue() != null ? propertyDescriptor.getReadMethod().invoke(getParentValue()) : null;
    }
    catch (Exception ex)
    {
      // Any failure while reading the property leaves the default null rather than failing the
      // format.
      current = null;
    }
    ff.setDefault(current != null ? ((Enum) current).name() : null);
    return ff;
  }
  
  public Object instantiateFrom(DataRecord source) throws AggreGateConversionException
  {
    // A record without the field gives null, not an error.
    if (!source.hasField(getName()))
    {
      return null;
    }
    return DataTableConversion.convertValueFromField(source.getValue(getName()), getType());
  }
  
  public void setFieldInFrom(DataRecord resultRecord, Object object) throws AggreGateConversionException
  {
    if (resultRecord.hasField(getName()))
    {
      // Writes the constant's name, e.g. a constant DAY becomes "DAY". A null value stays null.
      resultRecord.setValue(getName(), object != null ? ((Enum) object).name() : null);
    }
  }
}
