/*
 * Contract for converting one field between a Java value and a DataRecord: add the field's format
 * to a TableFormat, build an object from a record, and write an object into a record.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.LinkedHashSet;

public interface AggreGateFieldConverter
{
  public FieldFormat addFieldFormatTo(TableFormat rsultTableFormat, LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException;
  
  public Object instantiateFrom(DataRecord source) throws AggreGateConversionException;
  
  public void setFieldInFrom(DataRecord resultRecord, Object object) throws AggreGateConversionException;
}
