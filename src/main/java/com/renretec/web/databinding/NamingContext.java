package com.renretec.web.databinding;

import java.util.Set;

/**
 * Represents interface for accessing objects by name so they can be "bound"
 * together. This interface is used for example, in Value Expression Language to
 * resolve object names (e.g. "person.address.city") into objects.
 * 
 * @see ValueExpression
 * 
 */
public interface NamingContext {
  
  /**
   * Returns the object with given name.
   * 
   * @param name
   *        the object name to return.
   * @return the object with <code>name</code> or <code>null</code> if there is
   *         no such object.
   */
  public Object getObject(String name);
  
  /**
   * Associates the specified object with given object name. If the naming
   * context previously contained an object for the object name, the old object
   * is replaced.
   * 
   * @param name
   *        the object name with which the specified object is to be associated.
   * @param value
   *        the object to be associated with <code>name</code>
   */
  public void setObject(String name, Object value);
  
  /**
   * Returns names of all objects bound into naming context.
   * 
   * @return names of all objects bound into naming context.
   */
  public Set<String> getObjectNames();
  
}
