/*
 * Holds the Column, SimpleValue and Property built together for one mapped field, so callers can
 * reach each piece after MappingHelper creates them.
 */
package com.renretec.linkserver.dao;

import org.hibernate.mapping.Column;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.SimpleValue;

public class PropertyMapping
{
  private Column column;
  private SimpleValue value;
  private Property property;

  public PropertyMapping(Column column, SimpleValue value, Property property)
  {
    this.column = column;
    this.value = value;
    this.property = property;
  }

  public Column getColumn()
  {
    return column;
  }

  public SimpleValue getValue()
  {
    return value;
  }

  public Property getProperty()
  {
    return property;
  }
}
