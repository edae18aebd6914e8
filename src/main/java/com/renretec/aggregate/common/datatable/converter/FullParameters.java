/*
 * Immutable bundle handed to each field converter, so one constructor argument carries all it
 * needs; converters only read it through the getters.
 */
package com.renretec.aggregate.common.datatable.converter;

/**
 * Everything a converter of one named value needs: field name, declared type, current value (may
 * be null), whether read-only properties are taken, and the class where bean introspection stops.
 */
public class FullParameters implements ConverterParameters
{
  private final String name;
  private final Class type;
  /**
   * Null when there is no sample object; SimpleFieldConverter then sets no field default.
   */
  private final Object value;
  private final boolean includeReadOnlyProperties;
  /**
   * May be null; JavaClassFieldConverter then uses Object.
   */
  private final Class stopType;
  
  public FullParameters(String name, Class type, Object value, boolean includeReadOnlyProperties, Class stopType)
  {
    this.name = name;
    this.type = type;
    this.value = value;
    this.includeReadOnlyProperties = includeReadOnlyProperties;
    this.stopType = stopType;
  }
  
  public String getName()
  {
    return name;
  }
  
  public Class getType()
  {
    return type;
  }
  
  public Object getValue()
  {
    return value;
  }
  
  public boolean isIncludeReadOnlyProperties()
  {
    return includeReadOnlyProperties;
  }
  
  public Class getStopType()
  {
    return stopType;
  }
}
