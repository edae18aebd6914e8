/*
 * Converts one bean property whose type is handled as a nested object, delegating to the converter
 * that GenericTableConverter picks for the property type. createFieldFormat reads the property's
 * current value from the owner's bean to build both the format and its default. A failure while
 * reading the value or building the format falls back to a plain 'T' field named after the
 * property. Min and max records are both 1, so the nested table holds exactly one record unless a
 * subclass overrides them.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.beans.PropertyDescriptor;
import java.util.LinkedHashSet;

public class BeanPropertyConverter extends EssentialBeanPropertyFieldConverter
{

  public BeanPropertyConverter(PropertyDescriptor aPropertyDescriptor, BeanPropertiesFieldConverter ownerCompoundConverter)
  {
    super(aPropertyDescriptor, ownerCompoundConverter);
  }

  @Override
  public FieldFormat createFieldFormat(LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException
  {
    Object propertyValue;
    try
    {
      // Any failure, including having no parent object to invoke the getter on, leaves the value
      // null instead of aborting format creation.
      propertyValue = propertyDescriptor.getReadMethod().invoke(getParentValue());
    }
    catch (Exception ex)
    {
      propertyValue = null;
    }
    FieldFormat ff;
    try
    {
      ff = constructFieldFormat(propertyValue, ownerClasses);
    }
    catch (Exception ex)
    {
      ff = FieldFormat.create(getName(), 'T');
    }
    // A default is set only when the built format has none. When there is no parent or the
    // conversion yields null, the field is made nullable with a null default. A conversion
    // exception leaves both settings unchanged.
    if (ff.getDefaultValue() == null)
    {
      try
      {
        Object converted = null;
        if (getParentValue() != null)
        {
          converted = DataTableConversion.convertValueToField(ff, propertyValue, getType());
        }
        if (converted == null)
        {
          ff.setNullable(true);
        }
        ff.setDefault(converted);
      }
      catch (Exception ex)
      {
        // Default value may not be converted:
        // that don't matter
      }
    }
    return ff;
  }

  private FieldFormat constructFieldFormat(Object propertyValue, LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException
  {
    AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(getType(), getName(),
      propertyValue, getIncludeReadOnlyProperties(), getStopClass());
    TableFormat tableFormat = new TableFormat();
    converter.addFieldFormatTo(tableFormat, ownerClasses);
    tableFormat.setMinRecords(getMinRecords());
    tableFormat.setMaxRecords(getMaxRecords());

    // The field is looked up by property name first. If that fails and the nested format has
    // exactly one field, that field is used; otherwise the result is null.
    FieldFormat resultFieldFormat = tableFormat.getField(getName());
    if (resultFieldFormat == null && tableFormat.getFieldCount() == 1)
    {
      resultFieldFormat = tableFormat.getField(0);
    }
    return resultFieldFormat;
  }

  @Override
  public Object instantiateFrom(DataRecord source) throws AggreGateConversionException
  {
    // A record without this field yields null, and BeanPropertiesFieldConverter then skips setting
    // it when the property is primitive.
    if (!source.hasField(getName()))
    {
      return null;
    }
    AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(getType(), getName(),
      null, getIncludeReadOnlyProperties(), getStopClass());
    return converter.instantiateFrom(source);

  }

  @Override
  public void setFieldInFrom(DataRecord resultRecord, Object object) throws AggreGateConversionException
  {
    // A record without this field is left untouched.
    if (!resultRecord.hasField(getName()))
    {
      return;
    }
    
    AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(getType(), getName(),
      null, getIncludeReadOnlyProperties(), getStopClass());
    converter.setFieldInFrom(resultRecord, object);
  }

  protected int getMaxRecords()
  {
    return 1;
  }

  protected int getMinRecords()
  {
    return 1;
  }
}
