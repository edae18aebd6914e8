/*
 * Keeps the properties in a map, in the order they were put in.
 */
package com.renretec.aggregate.common.util;

import com.renretec.aggregate.common.datatable.DataTable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of a context's properties (variables) by name, as a properties file (.prs) holds them.
 */
public class PersistentProperties
{
  private final Map<String, DataTable> properties = new LinkedHashMap<String, DataTable>();
  
  /**
   * Returns the live map, so changes made through it change this object.
   */
  public Map<String, DataTable> getProperties()
  {
    return properties;
  }
  
  public DataTable getProperty(String name)
  {
    // Gives null for an unknown name.
    return properties.get(name);
  }
}
