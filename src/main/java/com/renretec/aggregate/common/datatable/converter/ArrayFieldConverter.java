/*
 * Converts an array-valued property to a nested table field and back, with one record per element.
 * addFieldFormatTo builds the inner format from the component type's converter and stores an empty
 * DataTable of that format as the default of a 'T' field. setFieldInFrom later reads that default
 * back to get the inner format, so it needs a record whose format was built by addFieldFormatTo.
 * instantiateFrom reverses the process, sizing the array from the record count. Each element is
 * converted by a converter from GenericTableConverter.getFieldConverter.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.lang.reflect.Array;
import java.util.LinkedHashSet;

public class ArrayFieldConverter extends BasicFieldConverter
{

  public ArrayFieldConverter(ConverterParameters aConverterParameters)
  {
    super(aConverterParameters);
  }
  
  @Override
  protected FullParameters getParameters()
  {
    // The cast requires the constructor to have received FullParameters; any other
    // ConverterParameters fails here with ClassCastException.
    return (FullParameters) super.getParameters();
  }

  @Override
  public FieldFormat addFieldFormatTo(TableFormat resultTableFormat, LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException
  {
    AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(
      getComponentType(), getName(), null,
      getParameters().isIncludeReadOnlyProperties(), getParameters().getStopType());
    TableFormat innerTableFormat = new TableFormat();
    converter.addFieldFormatTo(innerTableFormat, ownerClasses);
    FieldFormat wrappedField = FieldFormat.create(getName(), 'T');
    // The empty table stored as the default is the only place the inner format is kept, and
    // setFieldInFrom reads it from there.
    wrappedField.setDefault(new DataTable(innerTableFormat));
    resultTableFormat.addField(wrappedField);
    return wrappedField;
  }
  
  @Override
  public void setFieldInFrom(DataRecord resultRecord, Object object) throws AggreGateConversionException
  {
    // A null or non-array object is logged and leaves the field at whatever value it already had.
    if(object == null)
    {
      // Array is null
      Log.CONVERTER.debug("ArrayPropertyConverter >> setFieldInFrom called with null as source object");
      return;
    }
    
    if(!object.getClass().isArray())
    {
      // Object is not an array
      Log.CONVERTER.info("ArrayPropertyConverter >> setFieldInFrom unable to convert: object (" + object + ") is not an array");
      return;
    }
    
    Object array = object;
    
    TableFormat format = ((DataTable) resultRecord.getFormat(getName()).getDefaultValue()).getFormat();
    DataTable table = new DataTable(format);

    for (int i = 0; i < Array.getLength(array); i++)
    {
      Object each = Array.get(array, i);
      DataRecord rec = table.addRecord();
      
      // The converter is chosen from each element's runtime class, so an element of a subclass
      // converts with its own properties. A null element falls back to the declared component
      // type.
      AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(
        each != null ? each.getClass() : getComponentType(), getName(), null,
        getParameters().isIncludeReadOnlyProperties(), getParameters().getStopType());
      
      converter.setFieldInFrom(rec, each);
    }
    
    resultRecord.setValue(getName(), table);
  }

  private String getName()
  {
    return getParameters().getName();
  }

  @Override
  public Object instantiateFrom(DataRecord source) throws AggreGateConversionException
  {
    if(source == null) return null;
    // A record without the field yields null rather than an empty array.
    if(!source.hasField(getName())) return null;

    DataTable unwrappedTable = (DataTable) source.getValue(getName());
    // Array.newInstance also handles primitive component types; for example, a table of 3 records
    // becomes an array of length 3.
    Object result = Array.newInstance(getComponentType(), unwrappedTable.getRecordCount());
    
    for (int i = 0; i < unwrappedTable.getRecordCount(); i++)
    {
      // Here the converter always comes from the declared component type, includes read-only
      // properties and stops at Object, whatever the parameters say.
      AggreGateFieldConverter converter = GenericTableConverter.getFieldConverter(
        getComponentType(), getName(), null, true, Object.class);
      Array.set(result, i, converter.instantiateFrom(unwrappedTable.getRecord(i)));
    }
    
    return result;
  }

  private Class getComponentType()
  {
    return getParameters().getType().getComponentType();
  }
  
}
