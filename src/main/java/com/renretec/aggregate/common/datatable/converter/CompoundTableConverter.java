/*
 * Turns an object into a one-record DataTable and back by walking the field converters from
 * getConverters in index order. Index i pairs converter i with property i through getPropertyAtIn
 * and setPropertyAtInTo, so subclasses must keep both in the same order as the list.
 * createTableFormat builds the record format, convertToDataTable fills one record of a given
 * format, and instantiateFrom creates a fresh destination object and sets each property on it from
 * the record.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.Log;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class CompoundTableConverter implements AggreGateTableConverter
{

  @Override
  public TableFormat createTableFormat(LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException
  {
    // The format is fixed to exactly one record, since minimum and maximum are both 1.
    TableFormat resultTableFormat = new TableFormat(1, 1);
    List<AggreGateFieldConverter> converters = getConverters();
    for (AggreGateFieldConverter eachConverter : converters)
    {
      // Each converter gets its own copy of the enclosing classes with this type added, so the
      // caller's set is never changed and sibling converters do not see each other's additions.
      LinkedHashSet<Class> newOwnerClasses = new LinkedHashSet<>(ownerClasses);
      newOwnerClasses.add(getType());
      FieldFormat ff = eachConverter.addFieldFormatTo(resultTableFormat, newOwnerClasses);
      // Every field is forced nullable after it is added, whatever the converter set.
      ff.setNullable(true);
    }
    return resultTableFormat;
  }

  @Override
  public Object instantiateFrom(DataRecord source) throws AggreGateConversionException
  {
    Log.CONVERTER.debug("CompoundConverter instantiates " + source + " as " + getType());
    
    Object resultObject = instantiateDestinationObject();
    
    List<AggreGateFieldConverter> converters = getConverters();
    for (int i = 0; i < converters.size(); i++)
    {
      AggreGateFieldConverter converter = converters.get(i);
      Object propertyValue = converter.instantiateFrom(source);
      setPropertyAtInTo(i, resultObject, propertyValue);
    }

    return resultObject;
  }

  @Override
  public DataTable convertToDataTable(Object object, TableFormat resultTableFormat) throws AggreGateConversionException
  {
    Log.CONVERTER.debug("CompoundConverter converts " + object + " to " + resultTableFormat);
    
    DataRecord resultRecord = new DataRecord(resultTableFormat);
    
    // A null object yields a single record that holds only the format's defaults.
    if (object == null)
    {
      return resultRecord.wrap();
    }

    for (int i = 0; i < getConverters().size(); i++)
    {
      AggreGateFieldConverter converter = getConverters().get(i);
      try
      {
        Object propertyValue = getPropertyAtIn(i, object);
        converter.setFieldInFrom(resultRecord, propertyValue);
      }
      catch (IllegalAccessException | InvocationTargetException ex)
      {
        throw new AggreGateConversionException(ex);
      }
      catch (NoSuchMethodException ex)
      {
        Log.CONVERTER.error(ex, ex);
      }
    }

    return resultRecord.wrap();
  }

  protected abstract Class getType();

  protected abstract List<AggreGateFieldConverter> getConverters() throws AggreGateConversionException;

  protected abstract Object instantiateDestinationObject() throws AggreGateConversionException;

  protected abstract Object getPropertyAtIn(int i, Object object) throws AggreGateConversionException, IllegalAccessException, InvocationTargetException, NoSuchMethodException;

  protected abstract void setPropertyAtInTo(int i, Object resultObject, Object propertyValue) throws AggreGateConversionException;
}
