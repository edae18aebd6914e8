/*
 * Base of bean property converters that build their own field format. addFieldFormatTo calls the
 * subclass's createFieldFormat and adjusts the result so it carries the property's name. It adds
 * that format to the table format unless a field of the name is already there.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.datatable.FieldFormat;
import com.renretec.aggregate.common.datatable.TableFormat;

import java.beans.PropertyDescriptor;
import java.util.LinkedHashSet;

/**
 * A bean property converter that builds its field format itself and adds it to the table format.
 */
public abstract class EssentialBeanPropertyFieldConverter extends BeanPropertyFieldConverter
{
  public EssentialBeanPropertyFieldConverter(PropertyDescriptor aPropertyDescriptor, BeanPropertiesFieldConverter ownerCompoundConverter)
  {
    super(aPropertyDescriptor, ownerCompoundConverter);
  }
  
  public abstract FieldFormat createFieldFormat(LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException;
  
  public FieldFormat addFieldFormatTo(TableFormat resultTableFormat, LinkedHashSet<Class> ownerClasses) throws AggreGateConversionException
  {
    FieldFormat ff = createFieldFormat(ownerClasses);
    // When the subclass returns no format, a table field of the property's name is used.
    if (ff == null)
    {
      ff = FieldFormat.create(getName(), FieldFormat.DATATABLE_FIELD);
    }
    if (!ff.getName().equals(getName()))
    {
      // Renames a clone, so the format returned by createFieldFormat is left unchanged.
      ff = ff.clone();
      ff.setName(getName());
    }
    // An existing field of that name is kept. The format is still returned even when it was not
    // added.
    if (!resultTableFormat.hasField(ff.getName()))
    {
      resultTableFormat.addField(ff);
    }
    return ff;
  }
}
