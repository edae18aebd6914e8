/*
 * Contract for converting a whole object: build its TableFormat given the set of enclosing
 * classes, instantiate an object from a record, and convert an object into a DataTable.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.util.LinkedHashSet;

public interface AggreGateTableConverter
{
  public TableFormat createTableFormat(LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException;
  
  public Object instantiateFrom(DataRecord source) throws AggreGateConversionException;
  
  public DataTable convertToDataTable(Object object, TableFormat resultTableFormat) throws AggreGateConversionException;
}
