/*
 * One entry of a ChoicesConverter: a key as stored in the field, a description shown to users and
 * the value it stands for.
 */
package com.renretec.aggregate.common.datatable.converter;

/**
 * One value of a ChoicesConverter: the key stored in the field, its description and the value.
 */
public class Choice<T>
{
  private final String key;
  private final String description;
  private final T value;
  
  public Choice(String key, String description, T value)
  {
    this.key = key;
    this.description = description;
    this.value = value;
  }
  
  public String getKey()
  {
    return key;
  }
  
  public String getDescription()
  {
    return description;
  }
  
  public T getValue()
  {
    return value;
  }
}
