/*
 * Builds Hibernate mapping objects for one column at a time: a Column with nullability and length,
 * a SimpleValue of a given Hibernate type holding that column, and a named Property wrapping the
 * value. The three are returned together as a PropertyMapping, and the column is also registered
 * on the passed Table. getHibernateTypeName turns a FieldFormat's one-character type code into a
 * Hibernate type name suitable for typeName.
 */
package com.renretec.linkserver.dao;

import com.renretec.aggregate.common.datatable.FieldFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.cfg.Mappings;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;

public class MappingHelper
{
  /**
   * Code-to-type table: both 'C' and 'S' map to string, and any code not listed has no Hibernate
   * type.
   */
  private static final Map<Character, String> TYPES_MAP = new LinkedHashMap<Character, String>();

  static
  {
    TYPES_MAP.put('B', "boolean");
    TYPES_MAP.put('C', "string");
    TYPES_MAP.put('D', "date");
    TYPES_MAP.put('F', "float");
    TYPES_MAP.put('E', "double");
    TYPES_MAP.put('I', "integer");
    TYPES_MAP.put('L', "long");
    TYPES_MAP.put('S', "string");
  }

  public static PropertyMapping createPropertyMapping(Mappings mappings, Table table, String columnName, String propertyName, String typeName)
  {
    return createPropertyMapping(mappings, table, columnName, propertyName, typeName, null, null, null);
  }

  public static PropertyMapping createPropertyMapping(Mappings mappings, Table table, String columnName, String propertyName, String typeName, Boolean nullable, Integer length)
  {
    return createPropertyMapping(mappings, table, columnName, propertyName, typeName, nullable, length, null);
  }

  /**
   * Nullability comes from the FieldFormat when one is given, otherwise from the nullable
   * argument, otherwise the column is NOT NULL; e.g. ff null and nullable true give a nullable
   * column. A null length leaves the Column's own default length.
   */
  public static PropertyMapping createPropertyMapping(Mappings mappings, Table table, String columnName, String propertyName,
                                                      String typeName, Boolean nullable, Integer length, FieldFormat ff)
  {
    Column column = new Column(columnName);

    if (ff != null)
    {
      column.setNullable(ff.isNullable());
    }
    else if (nullable != null)
    {
      column.setNullable(nullable);
    }
    else
    {
      // By default column cannot be null
      
      column.setNullable(false);
    }

    if (length != null)
    {
      column.setLength(length);
    }

    SimpleValue value = new SimpleValue(mappings, table);
    value.setTypeName(typeName);
    value.addColumn(column);

    // Registers the column on the table too, so this call changes the table's column list, not
    // just the returned objects.
    table.addColumn(column);

    Property property = new Property();
    property.setName(propertyName);
    property.setValue(value);

    return new PropertyMapping(column, value, property);
  }

  /**
   * Returns null for any type code absent from TYPES_MAP, so callers must handle unmapped types.
   */
  public static String getHibernateTypeName(FieldFormat ff)
  {
    if (TYPES_MAP.containsKey(ff.getType()))
    {
      return TYPES_MAP.get(ff.getType());
    }
    else
    {
      return null;
    }
  }
}
