/*
 * Holds one field name and one value as a fixed pair. toString renders the pair as "field = value"
 * and prints a null value as the word null.
 */
package com.renretec.linkserver.dao;

/**
 * Additional criterion of an event query: the persistent field must equal the value.
 */
public class EqualsSelector implements Selector
{
  private final String field;
  private final Object value;
  
  public EqualsSelector(String field, Object value)
  {
    this.field = field;
    this.value = value;
  }
  
  public String getField()
  {
    return field;
  }
  
  public Object getValue()
  {
    return value;
  }
  
  @Override
  public String toString()
  {
    return field + " = " + value;
  }
}
