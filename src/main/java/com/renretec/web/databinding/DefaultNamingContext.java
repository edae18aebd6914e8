/*
 * Stores named objects in insertion order; a missing name and a name bound to null both read back
 * as null, and names are returned as the map's live key view.
 */
package com.renretec.web.databinding;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * @see NamingContext
 * 
 */
public class DefaultNamingContext implements NamingContext {
  
  private LinkedHashMap<String, Object> objects = new LinkedHashMap<String, Object>();
  
  public DefaultNamingContext() {
  
  }
  
  public Object getObject(String name) {
    return objects.get(name);
  }
  
  public void setObject(String name, Object value) {
    objects.put(name, value);
  }
  
  public Set<String> getObjectNames() {
    return objects.keySet();
  }
  
}
