/*
 * Reaches fields by name through reflection; all four accessors share findField, which makes the
 * field accessible, and they wrap access failures in IllegalStateException.
 */
package com.renretec.aggregate.common.util;

import java.lang.reflect.Field;

/**
 * Reads and writes fields that a class does not expose (of chart library objects, mostly). The
 * field is looked up in the object's class and its superclasses.
 */
public class ReflectUtils
{
  /**
   * A null object throws NullPointerException, since its class starts the search.
   */
  public static Object getPrivateField(Object object, String fieldName)
  {
    try
    {
      return findField(object.getClass(), fieldName).get(object);
    }
    catch (IllegalAccessException ex)
    {
      throw new IllegalStateException("Cannot read field '" + fieldName + "' of " + object.getClass().getName() + ": " + ex.getMessage(), ex);
    }
  }
  
  public static void setPrivateField(Object object, String fieldName, Object value)
  {
    try
    {
      findField(object.getClass(), fieldName).set(object, value);
    }
    catch (IllegalAccessException ex)
    {
      throw new IllegalStateException("Cannot write field '" + fieldName + "' of " + object.getClass().getName() + ": " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Reads a field declared in the given class (a superclass of the object's, where a subclass has
   * a field of the same name).
   */
  public static Object getPrivateField(Object object, String fieldName, Class declaringClass)
  {
    try
    {
      // E.g. if B extends A and both declare x, passing A.class reads A's x and omitting the class
      // reads B's. The search starts at the given class, so a static field can be read with a null
      // object.
      return findField(declaringClass, fieldName).get(object);
    }
    catch (IllegalAccessException ex)
    {
      throw new IllegalStateException("Cannot read field '" + fieldName + "' of " + declaringClass.getName() + ": " + ex.getMessage(), ex);
    }
  }
  
  public static void setPrivateField(Object object, String fieldName, Object value, Class declaringClass)
  {
    try
    {
      findField(declaringClass, fieldName).set(object, value);
    }
    catch (IllegalAccessException ex)
    {
      throw new IllegalStateException("Cannot write field '" + fieldName + "' of " + declaringClass.getName() + ": " + ex.getMessage(), ex);
    }
  }
  
  /**
   * Walks from the class up through its superclasses, so the nearest declaration wins; interfaces
   * are not searched, and a missing field gives IllegalArgumentException naming the starting
   * class.
   */
  private static Field findField(Class clazz, String fieldName)
  {
    for (Class cur = clazz; cur != null; cur = cur.getSuperclass())
    {
      try
      {
        Field field = cur.getDeclaredField(fieldName);
        // Lets get and set pass private access checks; if the platform refuses, its unchecked
        // exception passes out unchanged.
        field.setAccessible(true);
        return field;
      }
      catch (NoSuchFieldException ex)
      {
        // Trying the superclass
      }
    }
    throw new IllegalArgumentException("Field '" + fieldName + "' not found in " + clazz.getName());
  }
}
