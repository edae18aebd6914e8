/*
 * Maps one scalar value to one field. The field format, its default and both directions of value
 * conversion all come from DataTableConversion by declared type, which keeps stored and read types
 * symmetric. Runtime exceptions from those calls become AggreGateConversionException, so callers
 * handle one checked type.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTableConversion;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.LinkedHashSet;

/**
 * A value of a class that maps to one field type (numbers, strings, dates, enums, classes with a
 * registered format converter...), stored in a field of its own.
 */
public class SimpleFieldConverter extends BasicFieldConverter
{
  public SimpleFieldConverter(FullParameters parameters)
  {
    super(parameters);
  }
  
  @Override
  protected FullParameters getParameters()
  {
    return (FullParameters) super.getParameters();
  }
  
  public FieldFormat addFieldFormatTo(TableFormat resultTableFormat, LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException
  {
    FullParameters p = getParameters();
    FieldFormat ff;
    try
    {
      ff = DataTableConversion.createFieldFormat(p.getName(), p.getType());
      // Only a non-null sample value becomes the default; otherwise the default is whatever
      // createFieldFormat set.
      if (p.getValue() != null)
      {
        ff.setDefault(DataTableConversion.convertValueToField(ff, p.getValue(), p.getType()));
      }
    }
    catch (RuntimeException ex)
    {
      throw new AggreGateConversionException(ex);
    }
    // An existing field of that name is kept, and the new format is only returned.
    if (!resultTableFormat.hasField(ff.getName()))
    {
      resultTableFormat.addField(ff);
    }
    return ff;
  }
  
  public Object instantiateFrom(DataRecord source) throws AggreGateConversionException
  {
    String name = getParameters().getName();
    // A null record, or a record without the field, gives null rather than the type's default.
    if (source == null || !source.hasField(name))
    {
      return null;
    }
    try
    {
      return DataTableConversion.convertValueFromField(source.getValue(name), getParameters().getType());
    }
    catch (RuntimeException ex)
    {
      throw new AggreGateConversionException(ex);
    }
  }
  
  public void setFieldInFrom(DataRecord resultRecord, Object object) throws AggreGateConversionException
  {
    String name = getParameters().getName();
    if (!resultRecord.hasField(name))
    {
      return;
    }
    try
    {
      // The record's own field format drives the conversion; a null object is passed on as it is.
      resultRecord.setValue(name, DataTableConversion.convertValueToField(resultRecord.getFormat(name), object, getParameters().getType()));
    }
    catch (RuntimeException ex)
    {
      throw new AggreGateConversionException(ex);
    }
  }
}
