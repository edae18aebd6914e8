/*
 * Maps a JavaBean type to fields through java.beans introspection. Each property descriptor found
 * between the type and the stop class gets one field converter, which getPropertyConverter chooses
 * by the property's kind. The index i passed to getPropertyAtIn and setPropertyAtInTo is a
 * position in the descriptor array that getConverters walked. Both methods introspect again on
 * every call, so they rely on Introspector returning the descriptors in the same order each time.
 * Interfaces produce no converters and therefore no fields.
 */
package com.renretec.aggregate.common.datatable.converter;

import com.renretec.aggregate.common.Log;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.beanutils.PropertyUtils;

public class BeanPropertiesFieldConverter extends JavaClassFieldConverter
{


  private static String getPropertyName(PropertyDescriptor propertyDescriptor)
  {
    return propertyDescriptor.getName();
  }

  private static Class getPropertyType(PropertyDescriptor propertyDescriptor)
  {
    return propertyDescriptor.getPropertyType();
  }

  /**
   * Introspector leaves out properties declared in stopClass and its superclasses.
   * IntrospectionException is rethrown wrapped in the converter exception type.
   */
  public static BeanInfo getBeanInfo(Class beanClass, Class stopClass) throws AggreGateConversionException
  {
    try
    {
      return Introspector.getBeanInfo(beanClass, stopClass);
    }
    catch (IntrospectionException ex)
    {
      throw new AggreGateConversionException(ex);
    }
  }

  public BeanPropertiesFieldConverter(ConverterParameters aConverterParameters)
  {
    super(aConverterParameters);
  }

  @Override
  protected List<AggreGateFieldConverter> getConverters() throws AggreGateConversionException
  {
    List<AggreGateFieldConverter> converters = new LinkedList<>();

    // For an interface type the list stays empty, so the compound format gets no fields.
    if (!getType().isInterface())
    {
      BeanInfo bi = getBeanInfo();
      for (PropertyDescriptor pd : bi.getPropertyDescriptors())
      {
        AggreGateFieldConverter converter = getPropertyConverter(pd);
        converters.add(converter);
      }
    }
    return converters;
  }

  @Override
  protected Object getPropertyAtIn(int i, Object object) throws AggreGateConversionException, IllegalAccessException, InvocationTargetException, NoSuchMethodException
  {
    BeanInfo bi = getBeanInfo();
    PropertyDescriptor pd = bi.getPropertyDescriptors()[i];
    // The property is read only when the object's class equals the converted type; for an array or
    // List, the class of its first element is compared instead. In any other case the object
    // itself is handed on as the property value.
    return objectOrCollectionClass(object) == getType() ? PropertyUtils.getProperty(object, getPropertyName(pd)) : object;
  }

  @Override
  protected void setPropertyAtInTo(int i, Object resultObject, Object propertyValue) throws AggreGateConversionException
  {
    BeanInfo bi = getBeanInfo();
    PropertyDescriptor pd = bi.getPropertyDescriptors()[i];

    // Skipping null leaves a primitive at the value the no-arg constructor gave it, for example 0
    // for an int.
    if (propertyValue == null && pd.getPropertyType().isPrimitive())
    {
      // Can't set null in primitive field:
      return;
    }
    try
    {
      PropertyUtils.setProperty(resultObject, getPropertyName(pd), propertyValue);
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

  @Override
  protected Object instantiateDestinationObject() throws AggreGateConversionException
  {
    try
    {
      // The converted type needs a public no-argument constructor. Any reflection failure here is
      // wrapped and rethrown.
      Constructor constructor = getType().getConstructor();
      return constructor.newInstance();
    }
    catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex)
    {
      throw new AggreGateConversionException(ex);
    }
  }

  private Class<? extends Object> objectOrCollectionClass(Object object)
  {
    // For arrays and Lists, the class of element 0 stands for the whole collection.
    if (object.getClass().isArray())
    {
      return (Class<? extends Object>) ((Object[]) object)[0].getClass();
    }
    if (List.class.isAssignableFrom(object.getClass()))
    {
      return (Class<? extends Object>) ((List) object).get(0).getClass();
    }
    return (Class<? extends Object>) object.getClass();
  }

  private BeanInfo getBeanInfo() throws AggreGateConversionException
  {
    return getBeanInfo(getType(), getStopClass());
  }

  private AggreGateFieldConverter getPropertyConverter(PropertyDescriptor propertyDescriptor)
  {
    Class propertyType = getPropertyType(propertyDescriptor);
    String fieldName = getPropertyName(propertyDescriptor);
    // The checks run in order and the first match wins. A null type, which Introspector reports
    // for indexed-only properties, comes first. Next is a missing getter, except for Boolean. Then
    // comes a missing setter when read-only properties are excluded. Arrays are tested before
    // Lists, then enums, and everything else becomes a BeanPropertyConverter. For example, a
    // getter-only property with read-only properties excluded yields an UnwriteableProperty.
    if (propertyType == null)
    {
      return new UndefinedPropertyConverter(fieldName);
    }
    if (propertyDescriptor.getReadMethod() == null && !propertyType.equals(Boolean.class))
    {
      return new UnreadableProperty(fieldName);
    }
    if (propertyDescriptor.getWriteMethod() == null && !getIncludeReadOnlyProperties())
    {
      return new UnwriteableProperty(fieldName);
    }
    if (propertyType.isArray())
    {
      // The array converter gets FullParameters that carry this converter's value, read-only flag
      // and stop type, and ArrayFieldConverter casts its parameters to that type.
      return new ArrayFieldConverter(new FullParameters(fieldName, propertyType, getParameters().getValue(), getParameters().isIncludeReadOnlyProperties(), getParameters().getStopType() ));
    }
    if (List.class.isAssignableFrom(propertyType))
    {
      return new ListPropertyConverter(propertyDescriptor, this);
    }
    if (propertyType.isEnum())
    {
      return new EnumerationPropertyConverter(propertyDescriptor, this);
    }
    return new BeanPropertyConverter(propertyDescriptor, this);
  }
}
