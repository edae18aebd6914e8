/*
 * Holds one object that every name resolves to, null until it is given or set. Only the name
 * "this" may be written, and it is the single name reported.
 */
package com.renretec.web.databinding;

import java.util.Collections;
import java.util.Set;

/**
 * Single-object naming context. Object name is ignored on lookup, any name
 * fits the kept object.
 * 
 */
public class SingletonNamingContext implements NamingContext {
  
  public static String THIS = "this";
  
  private Object       object;
  
  public SingletonNamingContext() {
    
  }
  
  /**
   * Rejects null here, although setObject accepts a null value.
   */
  public SingletonNamingContext(Object o) {
    if (o == null)
      throw new NullPointerException();
    
    this.object = o;
  }
  
  public Object getObject(String name) {
    return object;
  }
  
  public void setObject(String name, Object value) {
    if (!THIS.equals(name))
      throw new IllegalArgumentException("Unsupported object name '" + name + "'");
    
    this.object = value;
  }
  
  public Set<String> getObjectNames() {
    return Collections.singleton(THIS);
  }
  
}
