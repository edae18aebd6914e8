/*
 * Turns a List-valued bean property into a nested table field. createFieldFormat builds the
 * element format from the declared element type, setFieldInFrom writes one record per element
 * through a converter picked per element, and instantiateFrom rebuilds an ArrayList from the
 * records. The element converter reuses the property name as its field name, so simple elements
 * land in one column named after the property.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.beans.PropertyDescriptor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A list property, stored as a nested table with one record per element; the element class comes
 * from the getter's generic type (String when unknown).
 */
public class ListPropertyConverter extends EssentialBeanPropertyFieldConverter
{
  public ListPropertyConverter(PropertyDescriptor aPropertyDescriptor, BeanPropertiesFieldConverter ownerCompoundConverter)
  {
    super(aPropertyDescriptor, ownerCompoundConverter);
  }
  
  private Class getElementType()
  {
    if (propertyDescriptor.getReadMethod() != null)
    {
      Type t = propertyDescriptor.getReadMethod().getGenericReturnType();
      if (t instanceof ParameterizedType)
      {
        Type[] args = ((ParameterizedType) t).getActualTypeArguments();
        // Only a plain class argument counts; a wildcard, a type variable or a nested generic such
        // as List<List<X>> falls back to String.
        if (args.length == 1 && args[0] instanceof Class)
        {
          return (Class) args[0];
        }
      }
    }
    return String.class;
  }
  
  private AggreGateFieldConverter getElementConverter(Object value)
  {
    // A non-null element is converted by its runtime class: an Integer in a List<Number> gets a
    // converter for Integer.
    return GenericTableConverter.getFieldConverter(value != null ? value.getClass() : getElementType(), getName(), value, getIncludeReadOnlyProperties(), getStopClass());
  }
  
  private TableFormat createElementFormat(LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException
  {
    TableFormat tf = new TableFormat();
    // No sample element is given here, only the declared element type.
    getElementConverter(null).addFieldFormatTo(tf, ownerClasses);
    return tf;
  }
  
  @Override
  public FieldFormat createFieldFormat(LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException
  {
    FieldFormat ff = FieldFormat.create(getName(), FieldFormat.DATATABLE_FIELD);
    ff.setDefault(new DataTable(createElementFormat(ownerClasses)));
    ff.setNullable(true);
    return ff;
  }
  
  public Object instantiateFrom(DataRecord source) throws AggreGateConversionException
  {
    if (!source.hasField(getName()))
    {
      return null;
    }
    DataTable table = source.getDataTable(getName());
    if (table == null)
    {
      return null;
    }
    List<Object> res = new ArrayList<Object>();
    // Every record is read with the converter of the declared element type, whatever runtime
    // classes were used on writing.
    AggreGateFieldConverter converter = getElementConverter(null);
    for (DataRecord rec : table)
    {
      res.add(converter.instantiateFrom(rec));
    }
    return res;
  }
  
  public void setFieldInFrom(DataRecord resultRecord, Object object) throws AggreGateConversionException
  {
    if (!resultRecord.hasField(getName()))
    {
      return;
    }
    if (object == null)
    {
      // Written as null whatever the field's nullable flag says; createFieldFormat makes the field
      // nullable.
      resultRecord.setValue(getName(), null);
      return;
    }
    Object def = resultRecord.getFormat(getName()).getDefaultValue();
    TableFormat format = def instanceof DataTable ? ((DataTable) def).getFormat() : createElementFormat(new LinkedHashSet<Class>());
    DataTable table = new DataTable(format);
    // The object must be a List, or the cast throws ClassCastException; records follow list order.
    for (Object each : (List) object)
    {
      // A null element uses the declared type's converter with a null value.
      getElementConverter(each).setFieldInFrom(table.addRecord(), each);
    }
    resultRecord.setValue(getName(), table);
  }
}
