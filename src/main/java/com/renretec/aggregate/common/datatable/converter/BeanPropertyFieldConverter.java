/*
 * Base for converters of a single bean property. It keeps the property descriptor and the owning
 * BeanPropertiesFieldConverter. Name, type and setter come from the descriptor. The parent bean
 * value, its class, the read-only flag and the stop class are read from the owner on every call,
 * so they always reflect the owner's current state.
 */
package com.renretec.aggregate.common.datatable.converter;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

public abstract class BeanPropertyFieldConverter implements AggreGateFieldConverter
{

  /**
   * Protected and not final, so subclasses such as BeanPropertyConverter read the descriptor
   * directly.
   */
  protected PropertyDescriptor propertyDescriptor;
  private final BeanPropertiesFieldConverter owner;

  public BeanPropertyFieldConverter(PropertyDescriptor aPropertyDescriptor, BeanPropertiesFieldConverter ownerCompoundConverter)
  {
    this.propertyDescriptor = aPropertyDescriptor;
    this.owner = ownerCompoundConverter;
  }

  protected Class getType() throws AggreGateConversionException
  {
    return propertyDescriptor.getPropertyType();
  }

  protected String getName()
  {
    return propertyDescriptor.getName();
  }

  protected Method getWriteMethod()
  {
    return this.propertyDescriptor.getWriteMethod();
  }

  protected Object getParentValue()
  {
    return owner.getValue();
  }

  protected Class getParentValueClass()
  {
    return owner.getValueClass();
  }

  protected boolean getIncludeReadOnlyProperties()
  {
    return owner.getIncludeReadOnlyProperties();
  }

  protected Class getStopClass()
  {
    return owner.getStopClass();
  }
}
